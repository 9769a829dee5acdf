/*
 * THE HOST'S PART, not the plug-in's: a short example that stands in for the Eclipse workbench the
 * SDK plug-in (004) runs in. The workbench is not rebuilt; this class starts an Equinox OSGi
 * framework with the platform's bundles from the class path, installs the plug-in (the classes
 * folder of this module, with its META-INF/MANIFEST.MF) as a bundle, runs a workbench with an
 * empty advisor on an X display (Xvfb), opens the plug-in's NewProjectWizard in a JFace
 * WizardDialog, types the project name it was given and presses Finish.
 */
package com.lanteza.wms.eclipse.sdk.host;

import com.lanteza.wms.eclipse.sdk.NewProjectWizard;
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

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.wiring.FrameworkWiring;

public class WorkbenchHostExample
{
	/**
	 * Usage: WorkbenchHostExample projectName workDir [showMillis]. workDir gets the workspace, the
	 * framework's configuration and a server folder with lib/wms-bootstrap.jar for the wizard's
	 * server location field. showMillis keeps the filled-in wizard on screen before Finish.
	 * Prints the files of the project the wizard made.
	 */
	public static void main(String[] args) throws Exception
	{
		long showMillis = args.length > 2 ? Long.parseLong(args[2]) : 0;
		List<String> files = run(System.getProperty("java.class.path"), args[0], new File(args[1]), showMillis);
		System.out.println("project " + args[0] + " created with " + files.size() + " files:");
		for (String file : files)
			System.out.println("  " + file);
		System.exit(0);
	}

	/**
	 * Starts the framework with every OSGi bundle named on classPath (the first of each symbolic
	 * name), runs the wizard inside it and shuts the framework down. Returns the project's files.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> run(String classPath, String projectName, File workDir, long showMillis) throws Exception
	{
		File serverHome = new File(workDir, "server");
		new File(serverHome, "lib").mkdirs();
		new File(serverHome, "lib/wms-bootstrap.jar").createNewFile();

		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.instance.area", new File(workDir, "workspace").toURI().toString());
		props.put("osgi.configuration.area", new File(workDir, "configuration").toURI().toString());
		props.put("osgi.user.area", new File(workDir, "user").toURI().toString());
		props.put("osgi.install.area", workDir.toURI().toString());
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.noShutdown", "true");
		props.put("osgi.clean", "true");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[] { "-consoleLog" }, null);
		try
		{
			Bundle plugin = null;
			Map<String, String> bundles = new LinkedHashMap<String, String>();
			for (String entry : classPath.split(File.pathSeparator))
			{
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
				Bundle b = context.installBundle("reference:" + new File(bundle.getValue()).toURI());
				installed.add(b);
				if (bundle.getKey().equals("com.lanteza.wms.eclipse.sdk"))
					plugin = b;
			}
			context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(installed);
			for (Bundle b : installed)
			{
				if (b.getState() == Bundle.INSTALLED)
					System.err.println("not resolved: " + b.getSymbolicName() + " " + b.getVersion());
			}
			for (Bundle b : installed)
			{
				if (b.getHeaders().get("Fragment-Host") != null || b.getState() == Bundle.INSTALLED)
					continue;
				String name = b.getSymbolicName();
				if (name.equals("org.apache.felix.scr") || name.equals("org.eclipse.equinox.event") || name.equals("org.eclipse.core.runtime") || name.equals("org.eclipse.equinox.common"))
					b.start();
				else if (b.getHeaders().get("Bundle-ActivationPolicy") != null)
					b.start(Bundle.START_ACTIVATION_POLICY);
			}
			if (plugin == null)
				throw new IllegalStateException("the plug-in's classes folder is not on the class path");
			Class<?> inside = plugin.loadClass(InsideWorkbench.class.getName());
			return (List<String>) inside.getMethod("run", String.class, String.class, long.class).invoke(null, projectName, serverHome.getPath(), showMillis);
		}
		finally
		{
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
		for (String[] wrapped : WRAPPED)
		{
			if (!fileName.startsWith(wrapped[0]) || !fileName.endsWith(".jar"))
				continue;
			String[] parts = fileName.substring(wrapped[0].length(), fileName.length() - 4).split("[.-]");
			String version = Integer.parseInt(parts[0]) + "." + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0) + "." + (parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
			java.util.Set<String> packages = new java.util.TreeSet<String>();
			folder.mkdirs();
			File out = new File(folder, wrapped[1] + "_" + version + ".jar");
			try (JarFile in = new JarFile(jar); java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(out)))
			{
				java.util.Enumeration<java.util.jar.JarEntry> entries = in.entries();
				while (entries.hasMoreElements())
				{
					java.util.jar.JarEntry entry = entries.nextElement();
					String name = entry.getName();
					if (name.startsWith("META-INF/") || entry.isDirectory())
						continue;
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
				if (exports.length() > 0)
					manifest.getMainAttributes().putValue("Export-Package", exports.toString());
				manifest.getMainAttributes().putValue("DynamicImport-Package", "*");
				zip.putNextEntry(new java.util.zip.ZipEntry("META-INF/MANIFEST.MF"));
				manifest.write(zip);
				zip.closeEntry();
			}
			return out.getPath();
		}
		return null;
	}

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
	 * Loaded by the plug-in's bundle: runs the workbench, opens the wizard once it is up, and
	 * closes the workbench after Finish.
	 */
	public static class InsideWorkbench
	{
		public static List<String> run(final String projectName, final String serverHome, final long showMillis) throws Exception
		{
			final List<String> files = new ArrayList<String>();
			final Exception[] failure = new Exception[1];
			// The workbench reads its start arguments from the application context service that
			// the platform's application launcher registers; this host launches none, so it
			// registers one with no arguments.
			final Map<String, Object> arguments = new HashMap<String, Object>();
			arguments.put(IApplicationContext.APPLICATION_ARGS, new String[0]);
			IApplicationContext applicationContext = (IApplicationContext) Proxy.newProxyInstance(IApplicationContext.class.getClassLoader(), new Class<?>[] { IApplicationContext.class },
					(proxy, method, methodArgs) -> method.getName().equals("getArguments") ? arguments : null);
			ServiceRegistration<IApplicationContext> registration = FrameworkUtil.getBundle(InsideWorkbench.class).getBundleContext().registerService(IApplicationContext.class, applicationContext, null);
			final Display display = PlatformUI.createDisplay();
			try
			{
				PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor()
				{
					public String getInitialWindowPerspectiveId()
					{
						return null;
					}

					public void postStartup()
					{
						display.asyncExec(new Runnable()
						{
							public void run()
							{
								try
								{
									openAndFinish(display, projectName, serverHome, showMillis);
									IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
									if (project.exists())
										list(project, files);
								}
								catch (Exception e)
								{
									failure[0] = e;
								}
								finally
								{
									PlatformUI.getWorkbench().close();
								}
							}
						});
					}
				});
			}
			finally
			{
				display.dispose();
				registration.unregister();
			}
			if (failure[0] != null)
				throw failure[0];
			return files;
		}

		static void openAndFinish(Display display, String projectName, String serverHome, long showMillis)
		{
			NewProjectWizard wizard = new NewProjectWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			HostWizardDialog dialog = new HostWizardDialog(parent, wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();

			NewProjectWizardComposite1 fields = (NewProjectWizardComposite1) dialog.getCurrentPage().getControl();
			fields.getTextWMSLocation().setText(serverHome);
			fields.getTextProjectName().setText(projectName);
			NewProjectWizardComposite2 classFields = (NewProjectWizardComposite2) wizard.getPages()[1].getControl();
			classFields.getTextPackage().setText("com.example." + projectName.toLowerCase());
			classFields.getTextClassName().setText(projectName);
			dialog.updateButtons();

			long end = System.currentTimeMillis() + showMillis;
			while (System.currentTimeMillis() < end)
			{
				if (!display.readAndDispatch())
					display.timerExec(50, new Runnable() { public void run() { } });
				if (!display.readAndDispatch())
					display.sleep();
			}
			System.out.println("wizard page: " + dialog.getCurrentPage().getName() + ", finish enabled: " + wizard.canFinish());
			dialog.pressFinish();
		}

		static void list(IResource resource, List<String> files) throws CoreException
		{
			resource.accept(r -> {
				if (r.getType() == IResource.FILE)
					files.add(r.getProjectRelativePath().toString());
				return true;
			});
		}
	}

	/** Lets the host press the dialog's Finish button. */
	static class HostWizardDialog extends WizardDialog
	{
		HostWizardDialog(Shell parentShell, IWizard wizard)
		{
			super(parentShell, wizard);
		}

		void pressFinish()
		{
			finishPressed();
		}
	}
}
