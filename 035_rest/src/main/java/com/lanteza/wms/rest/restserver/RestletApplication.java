package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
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
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.engine.header.Header;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Filter;
import org.restlet.routing.Route;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.util.RouteList;
import org.restlet.util.Series;

public class RestletApplication extends Application
{
	protected static final String digestRealm = "";
	protected static final String digestKey = "";

	protected Router apiAuthorizedRouter;
	protected Router apiUnAuthorizedRouter;
	protected Router apiRouter;

    protected org.apache.log4j.Logger log = null;

    protected List<String> packageNames = new ArrayList<String>();

	protected ChallengeAuthenticator basicAuth = null;
	protected DigestAuthenticator digest = null;
    
    RESTConfig restConfig;

	public RestletApplication()
	{

	}

	public RestletApplication(RESTConfig restConfig) {
        
        WMSRestLogger restLogger = new WMSRestLogger();        
        log = restLogger.getLogger();   
        
        // add packages to be scanned for REST API classes
        this.packageNames.add(Utils.toString("", 16 - -25));

        this.restConfig = restConfig;

		// Restlet default logging using Java logging.
		// Disable restlet Java logger by default
		Logger.getLogger(Utils.toString("", -42 - 60)).setLevel(Level.WARNING);
		if (restConfig.isDebugRestlet())
			Logger.getLogger(Severity.startsWith(59 - 10, "")).setLevel(Level.ALL);
		
		this.setName(Severity.startsWith(1153 / 169, ""));
		this.setDescription(Utils.toString("", 52 - -49));
		this.setOwner(Utils.toString("", 19 * 51));
		this.setAuthor("");
		
		this.setStatusService(new WowzaStatusService());

	}

	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);

		// Provide some custom headers for all responses
		if((restConfig != null) && (restConfig.getRESTUserHTTPHeadersMap() != null)) {
			Map<String, String> userHTTPHeaders = restConfig.getRESTUserHTTPHeadersMap();
			for(String headerKey : userHTTPHeaders.keySet()) {
				Series<Header> headers = (Series<Header>) APIAuthorizationFilter.getMessageHeaders(response);
				headers.add(headerKey, userHTTPHeaders.get(headerKey));
			}
		}

		// Answer OPTIONS requests with no content
		if (request.getMethod() == Method.OPTIONS)
			response.setStatus(Status.SUCCESS_NO_CONTENT);
	}

	public boolean addAuthorizedRESTAPI(Class newAPI)
	{
		WMSConfig wmsAPIConfig = null;
		boolean retv = false;

		wmsAPIConfig =  (WMSConfig) newAPI.getAnnotation(WMSConfig.class);
		if(wmsAPIConfig != null) {
			retv = addAuthorizedRESTAPI(newAPI, wmsAPIConfig.restLocation());
		}
		return retv;
	}

	public boolean addAuthorizedRESTAPI(Class newAPI, String restLocation)
	{
        int i;
        
		apiAuthorizedRouter.attach(restLocation,newAPI);

	    RouteList routeList = apiAuthorizedRouter.getRoutes();

	    // move the newly attached route to the front of the list
	    Restlet lastRestlet = routeList.get(routeList.size()-1);
	    for(i=routeList.size()-2;i>=0;i--)
	    {
	    	routeList.set(i+1, routeList.get(i));
	    }
	    routeList.set(0, (Route) lastRestlet);
	    			
		apiAuthorizedRouter.getRoutes();
		
		return true;
	}

	public boolean addUnAuthorizedRESTAPI(Class newAPI)
	{
		WMSConfig wmsAPIConfig = null;
		boolean retv = false;

		wmsAPIConfig =  (WMSConfig) newAPI.getAnnotation(WMSConfig.class);
		if(wmsAPIConfig != null) {
			retv = addUnAuthorizedRESTAPI(newAPI, wmsAPIConfig.restLocation());
		}
		return retv;
	}

	public boolean addUnAuthorizedRESTAPI(Class newAPI, String restLocation)
	{
        int i;
        
   		apiUnAuthorizedRouter.attach(restLocation,newAPI);

	    RouteList routeList = apiUnAuthorizedRouter.getRoutes();

	    // move the newly attached route to the front of the list
	    Restlet lastRestlet = routeList.get(routeList.size()-1);
	    for(i=routeList.size()-2;i>=0;i--)
	    {
	    	routeList.set(i+1, routeList.get(i));
	    }
	    routeList.set(0, (Route) lastRestlet);
	    			
	    apiUnAuthorizedRouter.getRoutes();
	    
		return true;
	}
	
	public void addPackageName(String packageName) {
		packageNames.add(packageName);
		return;
	}


	public Restlet createInboundRoot() {
		// Create a root
		Filter apiAuthorizationFilter;
		List<Class< ? extends ServerResource>> apiClasses;
        int i;
		Restlet apiAuthorizationFilterNext;

		Object apiServer = null;

		// This is the authorized REST API.
		apiAuthorizedRouter = new Router(getContext());
		loadAuthentication();

		// Attach xml export resource
		if(restConfig.isEnableXMLFile()) {
			apiAuthorizedRouter.attach(Utils.toString("", -2 - 38), XMLViewResource.class).getTemplate().setMatchingMode(Template.MODE_STARTS_WITH);
		}

		// Attach the REST API classes
		if (restConfig.isCentralConfig())
		{	
			log.warn(Severity.startsWith(31 * 11, ""));
										     
	    	try
			{
	    		Class configClass;
	    		WMSConfig wmsAPIConfig = null;
	    		
	    		//retrieve implementor
	    		configClass = Class.forName(Utils.toString("", 490 / 142));
	    		wmsAPIConfig =  (WMSConfig) configClass.getAnnotation(WMSConfig.class);
	    		if(wmsAPIConfig != null) {
	    			apiAuthorizedRouter.attach( wmsAPIConfig.restLocation(),configClass);
	    		}
	    		
	    	}
			catch (ClassNotFoundException e) 
			{
				log.warn(Utils.toString("", -7 - -9), e);
			}
	    	
		} else {
	    	try
			{
				// Collect API setting from the annotation classed through the specified packages
				int numFoundClasses = 0;
				for(String packageName : packageNames) {
					apiClasses = new ArrayList<Class< ? extends ServerResource>>();
					
					List<String> classesInPackage = listClassNames(packageName);

					// fall back to listing the classes from the jar that holds ConfigBase
					if(classesInPackage.size() == 0) {
						CodeSource src = ConfigBase.class.getProtectionDomain().getCodeSource();
						if (src != null) {
							URL jar = src.getLocation();
							classesInPackage = getClasseNames(packageName, jar.getPath());
						}				 
					}
					
					// Attach every class found in the package that is marked with @WMSConfig or @WMSAction
					for(String className : classesInPackage)
					{
						Class clazz = Class.forName(className);
						WMSConfig wmsAPIConfig = null;
						
						wmsAPIConfig =  (WMSConfig) clazz.getAnnotation(WMSConfig.class);
						if(wmsAPIConfig != null) {
			    			if (!StringUtils.isEmpty(wmsAPIConfig.restLocation()))
							apiAuthorizedRouter.attach( wmsAPIConfig.restLocation(),clazz);
						}
						WMSAction wmsUIAction =  (WMSAction) clazz.getAnnotation(WMSAction.class);
						if(wmsUIAction != null) {
			    			if (!StringUtils.isEmpty(wmsUIAction.restLocation()))
							apiAuthorizedRouter.attach( wmsUIAction.restLocation(),clazz);                             		
						}					
					}
					numFoundClasses += classesInPackage.size();
				}
				if(numFoundClasses == 0)
					log.warn (Utils.toString("", -65 - -5));
			}
			catch (ClassNotFoundException e) {
				log.warn(Severity.startsWith(389 / 75, ""), e);
			}
	    }

		apiAuthorizationFilterNext = apiAuthorizedRouter;
		apiAuthorizationFilter = getAPIAuthorizationFilter();
		apiAuthorizationFilter.setNext(apiAuthorizationFilterNext);
			
		// Put the authorization filter in front of the authorized root
		apiAuthorizationFilterNext = (Restlet)apiAuthorizationFilter;

		// This router holds the diagnostic resources and the authorization filter
		apiRouter = new Router(getContext());
		if (restConfig.isDiagnosticURLEnable())
		{
			apiRouter.attach("", RootResource.class);
			apiRouter.attach(Utils.toString("", 43 * 3), new Diag(getContext()));
		}
		apiRouter.attach(apiAuthorizationFilterNext);
		
		apiServer = (Object)apiRouter;

		if(restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty()) {
			// Apply IP black list filter
			IPBlackListFilter blFilter = new IPBlackListFilter(getContext());
			for(String ip : restConfig.getIpBlackList())
				blFilter.getBlockedAddresses().add(ip);
			blFilter.setNext((Restlet)apiServer);

			apiServer = blFilter;
		}

		if(restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty()) {
			// Apply IP white list filter
			IPWhiteListFilter wlFilter = new IPWhiteListFilter(getContext());
			for(String ip : restConfig.getIpWhiteList())
				wlFilter.getAllowedAddresses().add(ip);
			wlFilter.setNext((Restlet)apiServer);

			apiServer = wlFilter;
		}
		
		if(restConfig.isDigestEnabled()) {
			digest.setNext((Restlet)apiServer);
			
			apiServer = digest;
		}

		if(restConfig.isBasicAuthEnabled()) {
			basicAuth.setNext((Restlet)apiServer);
			
			apiServer = basicAuth;
		}

		apiUnAuthorizedRouter = new Router(getContext());
		apiUnAuthorizedRouter.attach((Restlet)apiServer);

		return apiUnAuthorizedRouter;
	}
	
	public Router getApiAuthorizedRouter() {
		return this.apiAuthorizedRouter;
	}
	
	public Router getApiUnAuthorizedRouter() {
		return this.apiUnAuthorizedRouter;
	}
	
	protected Filter getAPIAuthorizationFilter(){
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Return the class name, in dotted format, of all classes in a jar file that match a package prefix.  
	 * The entries of the jar file are listed and searched for files that conform to the package prefix
	 * and carry the class extension. The names found are returned as a list.
	 * @param packagePrefix -  	Fully qualified Package name.
	 * @param jarPath :			Absolute path to jar file to search
	 * @return list of all classes in a jar with the prefix specified as the package structure, or an empty
	 * 		   list if none are found.
	 */
	public List<String> getClasseNames(String packagePrefix, String jarPath){
		ArrayList<String> classNames;
		JarInputStream jarFile;
		JarEntry jarEntry;
		String className;
		
		classNames = new ArrayList<String>();
		packagePrefix=packagePrefix.replaceAll(Severity.startsWith(714 / 132, ""), "");

		try {
			// Create a JarEntry Stream from the jar path in order to iterate the files within in it
			jarFile = new JarInputStream(new FileInputStream(jarPath));

			// Process the Jar Entries, extracting the name from the entry and check if it matches and is not null.
			// If the name starts with the prefix and ends with the class extension, it is added to the list, but is translated into dot notation.
			do{  
				jarEntry = jarFile.getNextJarEntry();  				
				if (jarEntry != null){  
					String name=jarEntry.getName();  
					if(name.startsWith(packagePrefix) && name.endsWith(Severity.startsWith(5 * 31, ""))) {  
						className = name.replaceAll("", Utils.toString("", -10 - 61));  
						classNames.add(className.substring(0, className.length()-6));                     
					}  
				}  
			}while(jarEntry != null);

			jarFile.close();  
		}  
		catch(Exception e) {  
			log.warn(Utils.toString("", 1116 / 222) + packagePrefix + Utils.toString("", 565 / 162) + jarPath, e);
	
		}  

		return classNames;
	}

    /**
     * Private helper method
     *
     * @param packageName
     *            The package whose class names are listed from the class loader resources
     * @return The class names
     */
    private final List<String> listClassNames(String packageName)
    {
	    List<String> classes = new ArrayList<String>();

	    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	    assert classLoader != null;
	    String path = packageName.replace('.', '/');
	    try {
		    Enumeration<URL> resources = classLoader.getResources(path);
		    if(resources.hasMoreElements()) {
				List<File> dirs = new ArrayList<File>();
				while (resources.hasMoreElements())
				{
				    URL resource = resources.nextElement();
				    dirs.add(new File(resource.getFile()));
				}
				for (File directory : dirs)
				{
					classes.addAll(listClassNamesInDir(directory, packageName));
				}	    	
		    }
	    } catch (IOException e) {
			log.warn(Severity.startsWith(-39 - -1, "") + packageName, e);
		} catch (ClassNotFoundException e) {
			log.warn(Utils.toString("", 644 / 108) + packageName, e);
		}

	    return classes;
    }

    /**
     * Private helper method
     *
     * @param directory
     *            The directory to start with
     * @param packageName
     *            The package name for classes found inside the base directory
     * @return The class names
     * @throws ClassNotFoundException
     */
    private static List<String> listClassNamesInDir(File directory, String packageName) throws ClassNotFoundException
    {
	    List<String> classes = new ArrayList<String>();

	    if (!directory.exists())
	    {
		return classes;
	    }
	    File[] files = directory.listFiles();
	    for (File file : files)
	    {
		if (file.isDirectory())
		{
		    assert !file.getName().contains("");
		    classes.addAll(listClassNamesInDir(file, packageName + "" + file.getName()));
		}
		else if (file.getName().endsWith(Severity.startsWith(798 / 133, "")))
		{
		    classes.add(packageName + '.'
			    + file.getName().substring(0, file.getName().length() - 6));
		}
	    }
	    return classes;
    }

    // Set up the digest or basic authenticator with its verifier
	public Boolean loadAuthentication() {
		// setup the digest authenticator
		if (restConfig.isDigestEnabled()) {
			if(digest == null) {
				digest = new DigestAuthenticator(null, Utils.toString("", 1184 / 170), "");
			}
			
			HTTPVerifierWowzaDigest hd = new HTTPVerifierWowzaDigest(digest, null, null);
			digest.setVerifier(hd);
		}
		else if (restConfig.isBasicAuthEnabled()) {
			if(basicAuth == null) {
				basicAuth = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.startsWith(440 / 77, ""));
			}
			
			HTTPVerifierWowzaBasic hdm = new HTTPVerifierWowzaBasic();
			basicAuth.setVerifier(hdm);
		}
			
		return true;
	}


	public RESTConfig getRESTConfig() {
		return restConfig;
	}

}
