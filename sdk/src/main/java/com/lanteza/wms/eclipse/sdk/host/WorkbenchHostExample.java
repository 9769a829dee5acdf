/*
 * THE HOST'S PART, not the plug-in's: a short example that stands in for the Eclipse workbench the
 * SDK plug-in (004) runs in. The workbench is not rebuilt; this class starts an Equinox OSGi
 * framework with the platform's bundles from the class path, installs the plug-in (the classes
 * folder of this module, with its META-INF/MANIFEST.MF) as a bundle, runs a workbench with an
 * empty advisor on an X display (Xvfb) and opens the plug-in's four wizards as the workbench's New
 * dialog does, through the new-wizard registry by the ids of the plug-in's plugin.xml, each in a
 * JFace WizardDialog: the project wizard, then the module class, HTTP provider and server listener
 * wizards on that project. It types the names it was given and presses Finish.
 */
package com.lanteza.wms.eclipse.sdk.host;

import com.lanteza.wms.eclipse.sdk.NewProjectWizardComposite1;
import com.lanteza.wms.eclipse.sdk.NewProjectWizardComposite2;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.wiring.FrameworkWiring;

public class WorkbenchHostExample
{
	/** The wizards' ids in the plug-in's plugin.xml, in the order the host opens them. */
	static final String[] WIZARDS = { "com.lanteza.wms.eclipse.sdk.NewProjectWizard", "com.lanteza.wms.eclipse.sdk.NewClassWizard",
			"com.lanteza.wms.eclipse.sdk.NewHTTPProviderWizard", "com.lanteza.wms.eclipse.sdk.NewServerListenerWizard" };

	/**
	 * Usage: WorkbenchHostExample projectName workDir [showMillis [className httpProviderName
	 * serverListenerName]]. workDir gets the workspace, the framework's configuration and a server
	 * folder with lib/wms-bootstrap.jar for the wizard's server location field. showMillis keeps
	 * each filled-in wizard on screen before Finish. The classes go to the package
	 * com.example.<projectname>; their names default to the project name followed by Module,
	 * HTTPProvider and Listener. Prints the files each wizard made in the project.
	 */
	public static void main(String[] args) throws Exception
	{
		// Optional arguments go by count. A third sets showMillis; only six set the class names,
		// so with four or five the names fall back to the defaults. For example, "Demo" gives
		// DemoModule, DemoHTTPProvider and DemoListener.
		long showMillis = args.length > 2 ? Long.parseLong(args[2]) : 0;
		String[] names = args.length > 5 ? new String[] { args[0], args[3], args[4], args[5] } : new String[] { args[0], args[0] + "Module", args[0] + "HTTPProvider", args[0] + "Listener" };
		// The plug-in and all platform bundles are taken from this process's own class path.
		Map<String, List<String>> files = run(System.getProperty("java.class.path"), names, new File(args[1]), showMillis);
		for (Map.Entry<String, List<String>> made : files.entrySet())
		{
			// Only the last segment of the wizard id is printed, e.g. NewClassWizard.
			System.out.println(made.getKey().substring(made.getKey().lastIndexOf('.') + 1) + " made " + made.getValue().size() + " files in " + args[0] + ":");
			for (String file : made.getValue())
				System.out.println("  " + file);
		}
		System.exit(0);
	}

	/**
	 * Starts the framework with every OSGi bundle named on classPath (the first of each symbolic
	 * name), runs the wizards inside it and shuts the framework down. names: the project's, then the
	 * module class', the HTTP provider's and the server listener's. Returns the project's files each
	 * wizard made, by wizard id, leaving out derived ones (what the Java builder writes).
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, List<String>> run(String classPath, String[] names, File workDir, long showMillis) throws Exception
	{
		File serverHome = new File(workDir, "server");
		new File(serverHome, "lib").mkdirs();
		// The file is empty. createNewFile leaves an existing one alone, so a second run in the
		// same workDir works.
		new File(serverHome, "lib/wms-bootstrap.jar").createNewFile();

		Map<String, String> props = new HashMap<String, String>();
		// Every framework area lies under workDir, so a run writes nowhere else.
		props.put("osgi.instance.area", new File(workDir, "workspace").toURI().toString());
		props.put("osgi.configuration.area", new File(workDir, "configuration").toURI().toString());
		props.put("osgi.user.area", new File(workDir, "user").toURI().toString());
		props.put("osgi.install.area", workDir.toURI().toString());
		// The framework starts without launching an application; this host runs the workbench
		// itself.
		props.put("eclipse.ignoreApp", "true");
		// The framework stays up after startup returns, until shutdown below.
		props.put("osgi.noShutdown", "true");
		// The configuration area is wiped, so bundles cached by an earlier run are not reused.
		props.put("osgi.clean", "true");
		EclipseStarter.setInitialProperties(props);
		// -consoleLog copies the platform log to the console.
		BundleContext context = EclipseStarter.startup(new String[] { "-consoleLog" }, null);
		try
		{
			Bundle plugin = null;
			Map<String, String> bundles = new LinkedHashMap<String, String>();
			for (String entry : classPath.split(File.pathSeparator))
			{
				// Entries without a bundle manifest, and the jxpath jar whatever its manifest
				// says, go through wrap. wrap returns null for jars not in WRAPPED, and those are
				// skipped. org.eclipse.osgi is the running framework and is not installed again.
				// The first entry of each symbolic name wins, so class path order picks between
				// versions.
				String name = symbolicName(new File(entry));
				if (name == null || name.equals("org.apache.commons.jxpath"))
					entry = wrap(new File(entry), new File(workDir, "wrapped"));
				name = entry == null ? null : symbolicName(new File(entry));
				if (name != null && !name.equals("org.eclipse.osgi") && !bundles.containsKey(name))
					bundles.put(name, entry);
			}
			List<Bundle> installed = new ArrayList<Bundle>();
			for (Map.Entry<String, String> bundle : bundles.entrySet())
			{
				// "reference:" installs the file or folder in place instead of copying it into the
				// configuration area.
				Bundle b = context.installBundle("reference:" + new File(bundle.getValue()).toURI());
				installed.add(b);
				if (bundle.getKey().equals("com.lanteza.wms.eclipse.sdk"))
					plugin = b;
			}
			// Resolved together so bundles that need each other wire in one pass. The boolean
			// result is ignored; failures leave a bundle INSTALLED and are only printed.
			context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(installed);
			for (Bundle b : installed)
			{
				if (b.getState() == Bundle.INSTALLED)
					System.err.println("not resolved: " + b.getSymbolicName() + " " + b.getVersion());
			}
			for (Bundle b : installed)
			{
				// Fragments cannot be started, and starting an unresolved bundle would throw.
				if (b.getHeaders().get("Fragment-Host") != null || b.getState() == Bundle.INSTALLED)
					continue;
				String name = b.getSymbolicName();
				// These four start at once. Others that declare an activation policy start lazily
				// on first class load; the rest stay resolved and unstarted.
				if (name.equals("org.apache.felix.scr") || name.equals("org.eclipse.equinox.event") || name.equals("org.eclipse.core.runtime") || name.equals("org.eclipse.equinox.common"))
					b.start();
				else if (b.getHeaders().get("Bundle-ActivationPolicy") != null)
					b.start(Bundle.START_ACTIVATION_POLICY);
			}
			if (plugin == null)
				throw new IllegalStateException("the plug-in's classes folder is not on the class path");
			// Loaded through the plug-in's bundle, so InsideWorkbench links against the Eclipse
			// classes as that bundle is wired. A direct call would use the application class
			// loader's copies, which are different classes, hence the reflective call.
			Class<?> inside = plugin.loadClass(InsideWorkbench.class.getName());
			return (Map<String, List<String>>) inside.getMethod("run", String[].class, String.class, long.class).invoke(null, names, serverHome.getPath(), showMillis);
		}
		finally
		{
			// In finally, so the framework also shuts down when a wizard fails.
			EclipseStarter.shutdown();
		}
	}

	/**
	 * Plain jars the platform's bundles require under a bundle name, as the Eclipse product ships
	 * them re-packed: file name prefix, then bundle name (the jxpath jar's own manifest imports
	 * servlet and JDOM packages that nothing here serves).
	 */
	private static final String[][] WRAPPED = {
		{ "commonmark-ext-gfm-tables-", "org.commonmark-gfm-tables" },
		{ "commonmark-", "org.commonmark" },
		{ "xml-apis-ext-", "org.w3c.css.sac" },
		{ "commons-jxpath-", "org.apache.commons.jxpath" },
		{ "batik-css-", "org.apache.batik.css" },
		{ "batik-util-", "org.apache.batik.util" },
		{ "batik-i18n-", "org.apache.batik.i18n" },
		{ "batik-constants-", "org.apache.batik.constants" },
		{ "batik-shared-resources-", "org.apache.batik.shared.resources" },
		{ "xmlgraphics-commons-", "org.apache.xmlgraphics" },
	};

	/**
	 * Re-packs one of the WRAPPED jars as a bundle that exports all its packages at the jar's
	 * version; returns the new jar's path, or null for any other jar.
	 */
	private static String wrap(File jar, File folder) throws IOException
	{
		String fileName = jar.getName();
		// The first matching prefix wins. Longer prefixes such as "commonmark-ext-gfm-tables-"
		// must therefore stay before "commonmark-" in WRAPPED.
		for (String[] wrapped : WRAPPED)
		{
			if (!fileName.startsWith(wrapped[0]) || !fileName.endsWith(".jar"))
				continue;
			// The version comes from the file name, always with three parts. For example, "1.3.04"
			// gives 1.3.4 and "1.14" gives 1.14.0. A non-numeric part among the first three throws
			// NumberFormatException.
			String[] parts = fileName.substring(wrapped[0].length(), fileName.length() - 4).split("[.-]");
			String version = Integer.parseInt(parts[0]) + "." + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0) + "." + (parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
			java.util.Set<String> packages = new java.util.TreeSet<String>();
			folder.mkdirs();
			// Named symbolicName_version.jar. A later run overwrites it.
			File out = new File(folder, wrapped[1] + "_" + version + ".jar");
			try (JarFile in = new JarFile(jar); java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(out)))
			{
				java.util.Enumeration<java.util.jar.JarEntry> entries = in.entries();
				while (entries.hasMoreElements())
				{
					java.util.jar.JarEntry entry = entries.nextElement();
					String name = entry.getName();
					// The jar's own META-INF (manifest, signature files) is dropped; a new
					// manifest is written at the end. Directory entries are not needed in the
					// copy.
					if (name.startsWith("META-INF/") || entry.isDirectory())
						continue;
					// Classes in the default package have no package to export.
					if (name.endsWith(".class") && name.indexOf('/') > 0)
						packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
					zip.putNextEntry(new java.util.zip.ZipEntry(name));
					in.getInputStream(entry).transferTo(zip);
					zip.closeEntry();
				}
				StringBuilder exports = new StringBuilder();
				for (String pkg : packages)
					exports.append(exports.length() > 0 ? "," : "").append(pkg).append(";version=\"").append(version).append("\"");
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
				manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
				manifest.getMainAttributes().putValue("Bundle-SymbolicName", wrapped[1]);
				manifest.getMainAttributes().putValue("Bundle-Version", version);
				// A jar with no packaged classes gets no Export-Package header rather than an
				// empty one.
				if (exports.length() > 0)
					manifest.getMainAttributes().putValue("Export-Package", exports.toString());
				// Lets the wrapped classes load whatever they reference, from any bundle that
				// exports it, when first used. Nothing is imported up front, so unmet imports such
				// as jxpath's servlet and JDOM ones cannot stop resolution.
				manifest.getMainAttributes().putValue("DynamicImport-Package", "*");
				// Written after the classes. JarFile finds it by name; JarInputStream, which looks
				// only at the first entries, would not.
				zip.putNextEntry(new java.util.zip.ZipEntry("META-INF/MANIFEST.MF"));
				manifest.write(zip);
				zip.closeEntry();
			}
			return out.getPath();
		}
		return null;
	}

	/**
	 * Returns Bundle-SymbolicName without its directives: "a.b; singleton:=true" gives "a.b".
	 * Returns null for a missing path, no manifest, or no such header.
	 */
	private static String symbolicName(File entry) throws IOException
	{
		Manifest manifest = null;
		if (entry.isDirectory())
		{
			File file = new File(entry, "META-INF/MANIFEST.MF");
			if (file.isFile())
			{
				try (java.io.InputStream in = new java.io.FileInputStream(file))
				{
					manifest = new Manifest(in);
				}
			}
		}
		else if (entry.isFile())
		{
			try (JarFile jar = new JarFile(entry))
			{
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
		return name == null ? null : name.split(";")[0].trim();
	}

	/**
	 * Loaded by the plug-in's bundle: runs the workbench, opens the wizards once it is up, and
	 * closes the workbench after the last Finish.
	 */
	public static class InsideWorkbench
	{
		/**
		 * Blocks until the workbench closes. The wizards run on the UI thread; a failure there is
		 * kept in failure[0] and rethrown after cleanup.
		 */
		public static Map<String, List<String>> run(final String[] names, final String serverHome, final long showMillis) throws Exception
		{
			final Map<String, List<String>> files = new LinkedHashMap<String, List<String>>();
			final Exception[] failure = new Exception[1];
			// The workbench reads its start arguments from the application context service that
			// the platform's application launcher registers; this host launches none, so it
			// registers one with no arguments.
			final Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put(IApplicationContext.APPLICATION_ARGS, new String[0]);
			// Every method but getArguments returns null. A method with a primitive result would
			// therefore throw if the workbench called it.
			IApplicationContext applicationContext = (IApplicationContext) Proxy.newProxyInstance(IApplicationContext.class.getClassLoader(), new Class<?>[] { IApplicationContext.class },
					(proxy, method, methodArgs) -> method.getName().equals("getArguments") ? arguments : null);
			// Registered under the plug-in's bundle, and unregistered once the workbench is gone.
			ServiceRegistration<IApplicationContext> registration = FrameworkUtil.getBundle(InsideWorkbench.class).getBundleContext().registerService(IApplicationContext.class, applicationContext, null);
			final Display display = PlatformUI.createDisplay();
			try
			{
				// Runs the event loop and returns only when the workbench closes.
				PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor()
				{
					public String getInitialWindowPerspectiveId()
					{
						// the Java perspective: its editor area takes the class each wizard opens
						return "org.eclipse.jdt.ui.JavaPerspective";
					}

					public void postStartup()
					{
						// Deferred to the event loop, so the wizards open after startup has
						// finished.
						display.asyncExec(new Runnable()
						{
							public void run()
							{
								try
								{
									IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(names[0]);
									for (int i = 0; i < WIZARDS.length; i++)
									{
										// A wizard's files are those in the project after it that
										// were not there before. The project wizard starts from an
										// empty list because the project does not exist yet.
										List<String> before = list(project);
										openAndFinish(display, WIZARDS[i], project, names[i], serverHome, showMillis);
										List<String> made = list(project);
										made.removeAll(before);
										files.put(WIZARDS[i], made);
									}
								}
								catch (Exception e)
								{
									failure[0] = e;
								}
								finally
								{
									// In finally, so createAndRunWorkbench returns even after a
									// failure.
									PlatformUI.getWorkbench().close();
								}
							}
						});
					}
				});
			}
			finally
			{
				// The display is disposed before a failure is rethrown.
				display.dispose();
				registration.unregister();
			}
			if (failure[0] != null)
				throw failure[0];
			return files;
		}

		/**
		 * Opens the wizard the workbench's New dialog offers under the id, on the project (when it
		 * exists), fills in the name and presses Finish.
		 */
		static void openAndFinish(Display display, String wizardId, IProject project, String name, String serverHome, long showMillis) throws CoreException
		{
			// An id missing from the plug-in's plugin.xml gives null here and a
			// NullPointerException.
			IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(wizardId).createWizard();
			// The project wizard comes first, before the project exists, and gets an empty
			// selection. The class wizards get the Java project so that their source folder
			// defaults to it.
			wizard.init(PlatformUI.getWorkbench(), project.exists() ? new StructuredSelection(JavaCore.create(project)) : StructuredSelection.EMPTY);
			Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			HostWizardDialog dialog = new HostWizardDialog(parent, wizard);
			// Non-blocking, so control returns here to fill in the fields and press Finish.
			dialog.setBlockOnOpen(false);
			dialog.open();

			// Project "Demo" gives com.example.demo.
			String packageName = "com.example." + project.getName().toLowerCase();
			// The class wizards open on a JDT type page. The project wizard's pages carry the
			// plug-in's composites as their controls.
			if (dialog.getCurrentPage() instanceof NewTypeWizardPage)
			{
				NewTypeWizardPage page = (NewTypeWizardPage) dialog.getCurrentPage();
				page.setPackageFragment(page.getPackageFragmentRoot().getPackageFragment(packageName), true);
				page.setTypeName(name, true);
			}
			else
			{
				NewProjectWizardComposite1 fields = (NewProjectWizardComposite1) dialog.getCurrentPage().getControl();
				fields.getTextWMSLocation().setText(serverHome);
				fields.getTextProjectName().setText(name);
				// The second page's control is used before that page is shown.
				NewProjectWizardComposite2 classFields = (NewProjectWizardComposite2) wizard.getPages()[1].getControl();
				classFields.getTextPackage().setText(packageName);
				classFields.getTextClassName().setText(name);
			}
			// Text set from code; updateButtons re-reads the wizard's state so the Finish button
			// matches the new values.
			dialog.updateButtons();

			// A showMillis of 0 skips this loop.
			long end = System.currentTimeMillis() + showMillis;
			while (System.currentTimeMillis() < end)
			{
				// The 50 ms timer wakes display.sleep, so the deadline is noticed within about 50
				// ms even when no other events come.
				if (!display.readAndDispatch())
					display.timerExec(50, new Runnable() { public void run() { } });
				if (!display.readAndDispatch())
					display.sleep();
			}
			// Printed before Finish, which is pressed whatever this says.
			System.out.println(wizardId + ": finish enabled: " + wizard.canFinish());
			dialog.pressFinish();
			// the jobs Finish leaves on the display, such as opening the new class in an editor
			while (display.readAndDispatch())
				;
		}

		/**
		 * Project-relative paths of all non-derived files. Empty while the project does not exist.
		 */
		static List<String> list(IProject project) throws CoreException
		{
			List<String> files = new ArrayList<String>();
			if (project.exists())
			{
				project.accept((IResource r) -> {
					if (r.getType() == IResource.FILE)
						files.add(r.getProjectRelativePath().toString());
					return true;
				}, IResource.DEPTH_INFINITE, IContainer.EXCLUDE_DERIVED);
			}
			return files;
		}
	}

	/** Lets the host press the dialog's Finish button. */
	static class HostWizardDialog extends WizardDialog
	{
		HostWizardDialog(Shell parentShell, IWizard wizard)
		{
			super(parentShell, wizard);
		}

		/**
		 * finishPressed is protected in WizardDialog. It runs the wizard's performFinish and
		 * closes the dialog when that returns true.
		 */
		void pressFinish()
		{
			finishPressed();
		}
	}
}
