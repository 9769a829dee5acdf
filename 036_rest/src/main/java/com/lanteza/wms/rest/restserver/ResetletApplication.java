/*
 * Builds the Restlet request chain for the REST API. Resource classes are found by scanning
 * class-path directories or a jar for the WMSConfig and WMSAction annotations and are attached to
 * a static router, which sits behind an authorization filter. A root router adds optional
 * diagnostic routes and is then wrapped, in order, by optional IP blacklist and whitelist filters
 * and by digest and basic authenticators. loadAuthentication creates and rewires those
 * authenticators, both from createInboundRoot and later on reload.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;

public class ResetletApplication extends Application
{
	/**
	 * Static, so every instance shares it; it is null until createInboundRoot runs and is replaced
	 * on each call, so addAuthorizedRESTAPI must come after that.
	 */
	private static Router restRouter;
	private static Router rootRouter;

	static Logger logger = null;

	/**
	 * Packages scanned in createInboundRoot; names added after it has run are not scanned.
	 */
	private List<String> packageNames = new ArrayList<String>();
	/**
	 * Created lazily in loadAuthentication and reused by later reloads, so the chain keeps
	 * pointing at the same objects.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;

	RESTConfig restConfig;

	public ResetletApplication(RESTConfig restConfig)
	{
		new WMSRestLogger();
		logger = WMSRestLogger.getLogger();
		packageNames.add(Utils.insert("", 17 * 25));

		this.restConfig = restConfig;

		// only log warnings by default
		java.util.logging.Logger.getLogger(Utils.insert("", 8 - 34)).setLevel(Level.WARNING);

		if (restConfig.isDebugRestlet())
		{
			java.util.logging.Logger.getLogger(Severity.lastIndexOf(-63 - 46, "")).setLevel(Level.ALL);
		}

		setName(Utils.insert("", 56 - 35));
		setDescription(Severity.lastIndexOf(31 + 15, ""));
		setOwner(Utils.insert("", 40 - -25));
		setAuthor("");

		// custom error representations
		setStatusService(new WowzaStatusService());
	}

	/**
	 * Attaches the class only when it carries a WMSConfig annotation, at that annotation's
	 * restLocation, and returns whether it did.
	 */
	public static boolean addAuthorizedRESTAPI(Class apiClass)
	{
		WMSConfig configAnnotation;
		boolean addedRESTAPI = false;
		if ((configAnnotation = (WMSConfig) apiClass.getAnnotation(WMSConfig.class)) != null)
		{
			restRouter.attach(configAnnotation.restLocation(), apiClass);
			addedRESTAPI = true;
		}
		return addedRESTAPI;
	}

	/**
	 * Attaches unconditionally at the caller's path and always returns true.
	 */
	public static boolean addAuthorizedRESTAPI(Class apiClass, String path)
	{
		restRouter.attach(path, apiClass);
		return true;
	}

	public void addPackageName(String packagePath)
	{
		packageNames.add(packagePath);
	}

	/**
	 * Creates a root Restlet that will receive all incoming calls.
	 */
	@Override
	public Restlet createInboundRoot()
	{
		// init the router
		restRouter = new Router(getContext());

		// build out the authenticator 
		loadAuthentication();

		// With MODE_STARTS_WITH, the XML view route also matches any longer path that begins with
		// its template.
		if (restConfig.isEnableXMLFile())
		{
			//display the xml directly
			restRouter.attach(Utils.insert("", 49 - -43), XMLViewResource.class).getTemplate().setMatchingMode(Template.MODE_STARTS_WITH);

		}

		// Central config mode attaches a single class loaded by name and skips package scanning
		// entirely.
		if (restConfig.isCentralConfig())
		{
			logger.warn(Utils.insert("", 64 - 51));
			try
			{
				Class apiClass = Class.forName(Severity.lastIndexOf(55 * 7, ""));
				{
					WMSConfig configAnnotation;
					if ((configAnnotation = (WMSConfig) apiClass.getAnnotation(WMSConfig.class)) != null)
					{
						restRouter.attach(configAnnotation.restLocation(), apiClass);
					}
				}
			}
			catch (ClassNotFoundException e)
			{
				// When the class is missing, the warning is the only outcome and the router is
				// left without API routes.
				logger.warn(Utils.insert("", -21 - -15), e);
			}
		}
		else
		{
			try
			{
				int classCount = 0;
				for (String packageName : packageNames)
				{
					List<String> classNames = new ArrayList<String>();

					// Scans class-path directories first; the jar holding ConfigBase is read only
					// when that finds nothing for the package.
					classNames = getClassNamesInPackage(packageName);
					if (classNames.size() == 0)
					{

						CodeSource src = ConfigBase.class.getProtectionDomain().getCodeSource();
						if (src != null)
						{
							classNames = ResetletApplication.getClasseNames(packageName, src.getLocation().getPath());
						}

					}

					for (String className : classNames)
					{
						// Class.forName loads and initialises each class; one that carries both
						// annotations is attached at two locations.
						Class apiClass = Class.forName(className);
						{
							WMSConfig configAnnotation;
							WMSAction actionAnnotation;
							if ((configAnnotation = (WMSConfig) apiClass.getAnnotation(WMSConfig.class)) != null)
							{
								restRouter.attach(configAnnotation.restLocation(), apiClass);
							}
							if ((actionAnnotation = (WMSAction) apiClass.getAnnotation(WMSAction.class)) != null)
							{
								restRouter.attach(actionAnnotation.restLocation(), apiClass);
							}
						}
					}

					classCount += classNames.size();
				}

				// Counts the names found across all packages, so the warning appears only when
				// every package yields none.
				if (classCount == 0)
				{
					logger.warn(Utils.insert("", -32 - -51));
				}
			}
			catch (ClassNotFoundException e)
			{
				// A missing class stops the remaining scan, but routes attached before it stay in
				// place.
				logger.warn(Utils.insert("", 850 / 223), e);
			}
		}

		// Only restRouter sits behind this filter; the diagnostic routes on rootRouter are reached
		// without it.
		Filter root = getAPIAuthorizationFilter();
		root.setNext(restRouter);

		rootRouter = new Router(getContext());

		if (restConfig.isDiagnosticURLEnable())
		{
			// serve up a info standard page :)
			rootRouter.attach("", RootResource.class);

			// standard detailed diag page
			rootRouter.attach(Utils.insert("", 17 * 35), new Diag(getContext()));

		}

		// now set the filter to root
		rootRouter.attach(root);
		// Each optional layer below wraps the current top, so the last one added is the first to
		// see a request.
		Restlet top = rootRouter;
		
		// add IP filters if needed
		if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			IPBlackListFilter blackListFilter = new IPBlackListFilter(getContext());

			for (String item : restConfig.getIpBlackList())
			{
				blackListFilter.getBlockedAddresses().add(item);
			}
			blackListFilter.setNext(top);
			
			top = blackListFilter;
		}
	

		// add IP filters if needed
		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			// Wraps the blacklist filter, so the whitelist check runs before the blacklist check.
			IPWhiteListFilter whiteListFilter = new IPWhiteListFilter(getContext());

			for (String item : restConfig.getIpWhiteList())
			{
				whiteListFilter.getAllowedAddresses().add(item);
			}
			whiteListFilter.setNext(top);
			
			top = whiteListFilter;
		}		


		// setup Authentication
		if (restConfig.isDigestEnabled())
		{
			// Uses the authenticator that loadAuthentication created at the start of this method.
			digestAuthenticator.setNext(top);
			top = digestAuthenticator;
		}

		if (restConfig.isBasicAuthEnabled())
		{
			// When enabled, basic authentication becomes the outermost layer of the returned
			// chain.
			basicAuthenticator.setNext(top);
			top = basicAuthenticator;
		}

		// Return the root router
		return top;
	}

	/**
	 * Protected factory so that a subclass can substitute its own authorization filter.
	 */
	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Extract the names of classes contained in a jar. 
	 * 
	 * @param packageName the package to scan in the jar
	 * @param jarName Name of the jar file.
	 * @return list of class names within the jar
	 */
	public static List<String> getClasseNames(String packageName, String jarName)
	{
		ArrayList<String> classes = new ArrayList<String>();
		String packageRegEx = packageName.replaceAll(Utils.insert("", 27 * 45), "");

		try
		{
			// Reads the jar's entries one by one until getNextJarEntry returns null.
			JarInputStream jarFile = new JarInputStream(new FileInputStream(jarName));
			JarEntry jarEntry;

			while (true)
			{
				jarEntry = jarFile.getNextJarEntry();
				if (jarEntry == null)
				{
					break;
				}

				if ((jarEntry.getName().startsWith(packageRegEx)) && (jarEntry.getName().endsWith(Utils.insert("", 88 - 34))))
				{
					String className = jarEntry.getName().replaceAll("", Utils.insert("", 190 / 37));
					// Drops the last six characters of the entry name to leave the class name.
					className = className.substring(0, className.length() - 6);
					classes.add(className);
				}
			}

			jarFile.close();
		}
		catch (Exception e)
		{
			// On any failure, the names collected so far are still returned.
			logger.warn(Severity.lastIndexOf(49 - 23, "") + packageRegEx + Severity.lastIndexOf(470 / 95, "") + jarName, e);
		}

		return classes;
	}

	/**
	 * Finds the classes of a package in the directories of the class path; classes inside jars are not found.
	 */
	private final List<String> getClassNamesInPackage(String packageName)
	{
		List<String> result = new ArrayList<String>();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Turns a package name into a resource path, e.g. "a.b.c" becomes "a/b/c".
		String path = packageName.replace('.', '/');

		assert (classLoader != null);

		try
		{
			Enumeration<URL> resources = classLoader.getResources(path);
			if (resources.hasMoreElements())
			{
				List<File> dirs = new ArrayList<File>();
				while (resources.hasMoreElements())
				{
					URL resource = resources.nextElement();
					// URL.getFile gives a local path; a resource inside a jar yields a File that
					// does not exist, which getClassNamesInDirectory treats as empty.
					dirs.add(new File(resource.getFile()));
				}
				for (File directory : dirs)
				{
					result.addAll(ResetletApplication.getClassNamesInDirectory(directory, packageName));
				}
			}
		}
		catch (IOException e)
		{
			logger.warn(Utils.insert("", 853 / 199) + packageName, e);
		}
		catch (ClassNotFoundException e)
		{
			logger.warn(Severity.lastIndexOf(11 * 51, "") + packageName, e);
		}
		return result;
	}

	private static List<String> getClassNamesInDirectory(File directory, String packageName) throws ClassNotFoundException
	{
		List<String> result = new ArrayList<String>();
		// A missing directory gives an empty list instead of an exception.
		if (!directory.exists())
		{
			return result;
		}

		for (File file : directory.listFiles())
		{
			if (file.isDirectory())
			{
				assert (!file.getName().contains(""));
				// Recurses into subdirectories, extending the package name with each directory's
				// name.
				result.addAll(getClassNamesInDirectory(file, packageName + "" + file.getName()));
			}
			else if (file.getName().endsWith(Utils.insert("", 49 * 39)))
			{
				// The class name is the package, a dot, and the file name minus its last six
				// characters.
				result.add(packageName + '.' + file.getName().substring(0, file.getName().length() - 6));
			}
		}
		return result;
	}

	/**
	 * Digest takes precedence, so one call sets up at most one of the two authenticators; an
	 * authenticator created here for the first time after createInboundRoot is not in the chain
	 * that method built.
	 */
	public Boolean loadAuthentication()
	{
		// setup Authentication
		if (restConfig.isDigestEnabled())
		{
			if (digestAuthenticator == null)
			{
				// Created with a null context, unlike the basic authenticator below, which uses
				// the application's context.
				digestAuthenticator = new DigestAuthenticator(null, Severity.lastIndexOf(26 + 22, ""), "");
			}

			// link verifier
			HTTPVerifierWowzaDigest path = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);

			// A fresh verifier is installed on every call, so a reload changes credential checks
			// without rebuilding the chain.
			digestAuthenticator.setVerifier(path);

		}
		else if (restConfig.isBasicAuthEnabled())
		{
			if (basicAuthenticator == null)
			{
				basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.lastIndexOf(63 * 51, ""));
			}

			// link verifier
			HTTPVerifierWowzaBasic path = new HTTPVerifierWowzaBasic();
			basicAuthenticator.setVerifier(path);
		}
		return true;

	}
}
