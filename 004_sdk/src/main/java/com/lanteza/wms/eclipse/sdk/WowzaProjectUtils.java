/*
 * Locates a local server installation and turns a workspace project into a Java project that
 * builds and runs against it. It creates the project with its natures, source and output folders,
 * and a classpath drawn from the install's lib jars, and it can raise the project's compiler
 * compliance. It writes Java source files and build.xml from templates bundled with the plugin:
 * indexTemplate splits a template into named sections, templateReplace and classFileStrReplace
 * fill the [%%id%%] placeholders, and each generator joins package, imports and body sections into
 * one file. The other creators take the project returned by createProject and write into it, so
 * that method runs first. The project, file and launch creators catch exceptions and log them to
 * the resources plugin log instead of throwing, so a caller sees failure only as a null file or a
 * partly configured project.
 */
package com.lanteza.wms.eclipse.sdk;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.core.LaunchConfiguration;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.ClasspathEntry;
import org.eclipse.jdt.internal.core.manipulation.StubUtility;
import org.eclipse.jdt.internal.corext.util.CodeFormatterUtil;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.PreferenceConstants;
import org.eclipse.ui.externaltools.internal.model.BuilderUtils;
import org.osgi.framework.Bundle;

/**
 * Holds static helpers only and no fields, so calls share nothing except the workspace, the
 * preference store and the launch manager they write to.
 */
public class WowzaProjectUtils
{

	/**
	 * Returns the first existing directory, checking the WMSAPP_HOME environment variable before
	 * four fixed locations. If none of them exists but WMSAPP_HOME was set, that path is returned
	 * unchecked; with neither, the result is null. Example: WMSAPP_HOME=/opt/x, with no /opt/x and
	 * none of the fixed locations present, returns File(/opt/x).
	 */
	public static File findWowzaMediaServerAppPath()
	{
		File path = null;
		String appHome = System.getenv("WMSAPP_HOME");
		if (appHome != null)
		{
			path = new File(appHome);
			if (path.exists() && path.isDirectory())
				return path;
		}
		
		// The fixed locations are tried in this order, so an install under /usr/local wins over
		// one under /Library when both exist.
		path = new File("/usr/local/WowzaMediaServer");
		if (path.exists() && path.isDirectory())
			return path;

		path = new File("/usr/local/WowzaMediaServerPro");
		if (path.exists() && path.isDirectory())
			return path;

		path = new File("/Library/WowzaMediaServer");
		if (path.exists() && path.isDirectory())
			return path;

		path = new File("/Library/WowzaMediaServerPro");
		if (path.exists() && path.isDirectory())
			return path;
		
		// This fallback comes last, so a configured but missing path is still handed back for the
		// caller to check, rather than null.
		if (appHome != null) {
			path = new File(appHome);
			return path;
		}
		
		
		return null;
	}
	
	/**
	 * Creates and opens the project, then makes it a Java project with folders, classpath and
	 * output location. The order matters: the project must exist and be open before folders are
	 * made under it and before its classpath is set. On any exception the error is logged and the
	 * handle is still returned, which may point to a project that is only partly set up or was
	 * never created.
	 */
	public static IProject createProject(IProgressMonitor monitor, WowzaProjectDescription wowzaProjectDescription, WowzaClassDescription classDescription)
	{
		IProject project = null;
		try
		{
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			project = root.getProject(wowzaProjectDescription.getProjectName());
			IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
			
			// The location URI is left unset for the default case, so the workspace places the
			// project in its own directory; only a custom location is given explicitly.
			if (!wowzaProjectDescription.isProjectLocationUseDefault())
			{
				File locationFile = new File(wowzaProjectDescription.getProjectLocationPath());
				URI projectURI = locationFile.toURI();
				description.setLocationURI(projectURI);
			}
					
			// Sets two natures: the plugin's own nature id and the Java nature. The Java builder
			// is the only builder here; createAntBuildScript later appends an Ant builder after
			// it.
			description.setNatureIds(new String[] { "com.lanteza.wms.eclipse.sdk.WowzaMediaServerProNature", JavaCore.NATURE_ID });

			ICommand commandDefault = description.newCommand();
			commandDefault.setBuilderName(JavaCore.BUILDER_ID);
			
			description.setBuildSpec(new ICommand[] { commandDefault });
			
			project.create(description, monitor);
			project.open(monitor);

			// set up the source and output paths
			IPath projectPath = project.getFullPath();

			// Source and output paths are relative to the project; for example, project 'Mod' with
			// source path 'src' gives the workspace path /Mod/src.
			IPath srcPath = projectPath.append(wowzaProjectDescription.getProjectSrcPath());
			IFolder srcFolder = root.getFolder(srcPath);

			IPath outPath = projectPath.append(wowzaProjectDescription.getProjectOutputPath());
			IFolder outFolder = root.getFolder(outPath);

			// The folders must exist before the classpath refers to them. createFolderHelper also
			// creates any missing parents, so a nested path such as 'java/src' works.
			createFolderHelper(srcFolder, monitor);
			createFolderHelper(outFolder, monitor);
			
			IJavaProject javaProject = JavaCore.create(project);

            List classpathEntries = new ArrayList();
			
			// Sources compile into outPath specifically, with no exclusion patterns.
			IClasspathEntry srcEntry = JavaCore.newSourceEntry(srcPath, ClasspathEntry.EXCLUDE_NONE, outPath);
			classpathEntries.add(srcEntry);
			
			// The JRE entries follow the source entry, so the final classpath order is source,
			// then JRE, then the install's jars.
			IClasspathEntry[] jreEntries = getDefaultClasspathEntry();
            for (int i = 0; i < jreEntries.length; i++)
            {
            	classpathEntries.add(jreEntries[i]);
            }
            
            // The install's lib folder supplies the library jars. Its documentation/serverapi
            // folder is the javadoc location, held as a file URI string because that is what the
            // javadoc_location attribute stores.
            File wmsLibPath = new File(wowzaProjectDescription.getWowzaLocationPath()+"/lib");
            File wmsJavadocPath = new File(wowzaProjectDescription.getWowzaLocationPath()+"/documentation/serverapi");
            URI wmsJavadocURI = URIUtil.toURI(wowzaProjectDescription.getWowzaLocationPath()+"/documentation/serverapi");
            IPath wmsJavadocPathURL = new Path(wmsJavadocURI.toString());

            
            // If the lib folder is absent, the project gets only the source and JRE entries.
            if (wmsLibPath.exists() && wmsLibPath.isDirectory())
            {
            	File[] files = wmsLibPath.listFiles();
            	for (int i = 0; i < files.length; i++)
            	{
            		File jarFile = files[i];
            		String fileName = jarFile.getName();
            		if (jarFile.isDirectory())
            			continue;
            	
            		// only process jar and zip files
            		if (fileName.substring(fileName.length()-4).equals(".jar")
            				|| fileName.substring(fileName.length()-4).equals(".zip"))
            		{
                		// Each jar or zip becomes a library entry by absolute filesystem path,
                		// with no source attachment and no access rules.
                		IPath filePath = new Path(jarFile.getPath());
                		List cpAttrs = new ArrayList();
                    	
            			// Only names starting with 'wms-' get the javadoc attribute:
            			// 'wms-server.jar' links to the API docs and 'other.jar' does not.
            			// URLDecoder turns escapes such as %20 in the URI text back into spaces.
            			if (fileName.substring(0, 4).equals("wms-"))
                		{
                			IClasspathAttribute cpAttr = JavaCore.newClasspathAttribute("javadoc_location", URLDecoder.decode(wmsJavadocURI.toString(), "UTF-8"));
                			cpAttrs.add(cpAttr);
                		}                		
                		
                		IClasspathEntry jarEntry = JavaCore.newLibraryEntry(filePath, null, null, new IAccessRule[0], (IClasspathAttribute[]) cpAttrs.toArray(new IClasspathAttribute[cpAttrs.size()]), false);
                    	classpathEntries.add(jarEntry);
            		}
            	}
            }
            
			// setRawClasspath replaces the project's classpath with exactly this list. The output
			// location is then set to match the source entry's output folder.
			IClasspathEntry[] newClasspath = (IClasspathEntry[]) classpathEntries.toArray(new IClasspathEntry[classpathEntries.size()]);
			javaProject.setRawClasspath(newClasspath, monitor);
			javaProject.setOutputLocation(outPath, monitor);

		}
		catch (Exception e)
		{
			// The error is logged, and the handle is still returned to the caller.
			ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "WowzaProjectUtils: createProject", e));
		}
		
		return project;
	}

	/**
	 * Raises the project's Java compliance to level but never lowers it. The current value is
	 * looked up in project scope, then instance scope, then default scope. Example: a current
	 * '1.5' with level 1.6 writes 1.6 to the project, while a current '1.7' with level 1.6 changes
	 * nothing.
	 */
	public static void setProjectCompilerCompliance(IProject project, double level)
	{
		IScopeContext[] lookupOrder = { 
				new ProjectScope(project), // highest priority
				new InstanceScope(), 
				new DefaultScope()         // lowest priority
		};
		
		// get the current compliance level
		String complianceStr = findProperyValue(lookupOrder, "org.eclipse.jdt.core", "org.eclipse.jdt.core.compiler.compliance");
		// Zero stands for unknown, so a missing or unparsable value such as '1.8.0' triggers the
		// update for any positive level.
		double complianceVal = 0;
		if (complianceStr != null)
		{
			try
			{
				complianceVal = Double.parseDouble(complianceStr);
			}
			catch (Exception e)
			{
			}
		}
		
		// if our level is > the current level, set the project level
		if (complianceVal < level)
		{
	        // Writes go only to project scope, so instance and default preferences are left
	        // unchanged.
	        IScopeContext context = new ProjectScope(project);
	        IEclipsePreferences preNode = null;
	
	        // Stores a JDT UI project preference next to the compiler settings. flush persists it
	        // to the project's settings, and a failed flush is ignored.
	        preNode = context.getNode("org.eclipse.jdt.ui");
	        if (preNode != null)
	        {
	            preNode.put("internal.default.compliance","default");
	            try { preNode.flush(); } catch (Exception e) {}
	        }
	        preNode = context.getNode("org.eclipse.jdt.core");
	        if (preNode != null)
	        {
	            // Compliance, source and target platform all get the same text; for example, level
	            // 1.6 is written as "1.6". Using 'assert' or 'enum' as identifiers is made an
	            // error.
	            preNode.put("org.eclipse.jdt.core.compiler.compliance", ""+level);
	            preNode.put("org.eclipse.jdt.core.compiler.source", ""+level);
	            preNode.put("org.eclipse.jdt.core.compiler.codegen.targetPlatform", ""+level);
	            preNode.put("org.eclipse.jdt.core.compiler.problem.assertIdentifier", "error");
	            preNode.put("org.eclipse.jdt.core.compiler.problem.enumIdentifier", "error");
	            try { preNode.flush(); } catch (Exception e) {}
	        }
		}
	}

	/**
	 * Returns the first non-null value for key under the qualifier node, scanning contexts in
	 * array order so that earlier scopes override later ones. The result is null if no scope
	 * defines the key or the array is empty.
	 */
	public static String findProperyValue(IScopeContext[] contexts, String qualifier, String key)
	{
		String ret = null;

		for (int i = 0; i < contexts.length; i++)
		{
			IEclipsePreferences preNode = contexts[i].getNode(qualifier);
			if (preNode != null)
			{
				String val = preNode.get(key, null);
				if (val != null)
				{
					ret = val;
					break;
				}
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Fills the package, method and class placeholders of one template section. A null section,
	 * which is what the map gives for a name missing from the template, throws a
	 * NullPointerException in templateReplace, and the calling generators catch and log it.
	 */
	public static String classFileStrReplace(String sectionStr, WowzaClassDescription classDescription)
	{
		sectionStr = templateReplace(sectionStr, "package.name", classDescription.getPackageName());
		sectionStr = templateReplace(sectionStr, "method.name", classDescription.getCustomFunctionName());
		sectionStr = templateReplace(sectionStr, "class.name", classDescription.getClassName());
		return sectionStr;
	}

	/**
	 * Generates a module class from the moduleGeneric template. The header is the package section
	 * plus one import per template line. The body is the class start, each event section the
	 * description selects, and the class end. Only the body goes through the code formatter, and
	 * the header is prepended unformatted. If the file already exists, create fails without force,
	 * the error is logged and null is returned.
	 */
	public static IFile createClassFile(IProject project, IProgressMonitor monitor, WowzaProjectDescription wowzaProjectDescription, WowzaClassDescription classDescription)
	{
		IFile ret = null;
		try
		{
			IJavaProject javaProject = JavaCore.create(project);
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IPath projectPath = project.getFullPath();

			IPath srcPath = projectPath.append(wowzaProjectDescription.getProjectSrcPath());
			
	        Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
	        // The $nl$ segment lets FileLocator pick a locale-specific copy of the template inside
	        // the plugin bundle.
	        URL url = FileLocator.find(bundle, new Path("$nl$/templates/moduleGeneric.java.tmpl"), null);
	        Map moduleTmplMap = indexTemplate(url);
	        
			StringBuffer headBuffer = new StringBuffer();
			StringBuffer footBuffer = new StringBuffer();
			StringBuffer bodyBuffer = new StringBuffer();

			headBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.package"), classDescription)+"\n");
			String importStr = classFileStrReplace((String)moduleTmplMap.get("section.imports"), classDescription);
			// Each line of the imports section becomes one statement: 'java.util.*' becomes
			// 'import java.util.*;'. The trailing newline that indexTemplate adds leaves no empty
			// last element, so the section should hold one import per line with no blank lines.
			String imports[] = importStr.split("[\n]");
			for(int i=0; i<imports.length; i++)
			{
				headBuffer.append("import "+imports[i] +";\n");
			}
			headBuffer.append("\n");

			bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.classStart"), classDescription)+"\n");
	
			// The order of these checks fixes the method order in the generated class: the custom
			// action method first, then the application, connection, stream, HTTP, RTP and call
			// event sections.
			if (classDescription.isEventMethodCustomFunction())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.actionMethod"), classDescription)+"\n");
			}
			
			// add applications methods
			if (classDescription.isEventMethodOnAppStart())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onAppStart"), classDescription)+"\n");
			}
			if (classDescription.isEventMethodOnAppStop())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onAppStop"), classDescription)+"\n");
			}

			if (classDescription.isEventMethodOnConnect())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onConnect"), classDescription)+"\n");
			}
			if (classDescription.isEventMethodOnConnectAccept())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onConnectAccept"), classDescription)+"\n");
			}
			if (classDescription.isEventMethodOnConnectReject())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onConnectReject"), classDescription)+"\n");
			}
			if (classDescription.isEventMethodOnDisconnect())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onDisconnect"), classDescription)+"\n");
			}

			if (classDescription.isEventMethodOnStreamCreate())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onStreamCreate"), classDescription)+"\n");
			}
			if (classDescription.isEventMethodOnStreamDestroy())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onStreamDestroy"), classDescription)+"\n");
			}

			if (classDescription.isEventMethodOnHTTPSessionCreate())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPSessionCreate"), classDescription)+"\n");
			}
			if (classDescription.isEventMethodOnHTTPSessionDestroy())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPSessionDestroy"), classDescription)+"\n");
			}

			if (classDescription.isEventMethodOnHTTPCupertinoStreamingSessionCreate())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPCupertinoStreamingSessionCreate"), classDescription)+"\n");
			}
			if (classDescription.isEventMethodOnHTTPCupertinoStreamingSessionDestroy())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPCupertinoStreamingSessionDestroy"), classDescription)+"\n");
			}

			if (classDescription.isEventMethodOnHTTPSmoothStreamingSessionCreate())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPSmoothStreamingSessionCreate"), classDescription)+"\n");
			}
			if (classDescription.isEventMethodOnHTTPSmoothStreamingSessionDestroy())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onHTTPSmoothStreamingSessionDestroy"), classDescription)+"\n");
			}

			if (classDescription.isEventMethodOnRTPSessionCreate())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onRTPSessionCreate"), classDescription)+"\n");
			}
			if (classDescription.isEventMethodOnRTPSessionDestroy())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onRTPSessionDestroy"), classDescription)+"\n");
			}

			if (classDescription.isEventMethodOnCall())
			{
				bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.event.onCall"), classDescription)+"\n");
			}

			// The class end is appended with no trailing newline, so the body ends exactly as the
			// template's section does.
			bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.classEnd"), classDescription));
			
			
			
			// Package 'com.example.mod' maps to the folder src/com/example/mod, which is created
			// together with any missing parents.
			String packagePath = classDescription.getPackageName().replace('.', '/');
			IPath buildPath = srcPath.append(packagePath);
			IFolder buildFolder = root.getFolder(buildPath);
			
			createFolderHelper(buildFolder, monitor);
			
			// The resulting path is the source folder, then the package directories, then
			// <ClassName>.java.
			buildPath = buildPath.append("/"+classDescription.getClassName()+".java");
			IFile buildFile = root.getFile(buildPath);

			
			int indent = 0;
			// The body is formatted with the project's own line delimiter and formatter settings,
			// starting at indent 0.
			String lineDelimiter = StubUtility.getLineDelimiterUsed(javaProject);
			String formattedContent = CodeFormatterUtil.format(4, bodyBuffer.toString(), indent, lineDelimiter, javaProject);
			formattedContent = headBuffer.toString()+formattedContent+footBuffer.toString(); 
			
			
			// getBytes encodes with the platform default charset.
			buildFile.create(new ByteArrayInputStream(formattedContent.getBytes()), false, monitor);
			ret = buildFile;
		}
		catch (Exception e)
		{
			ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "WowzaProjectUtils: createAntBuildScript", e));				
		}
		
		return ret;
	}

	/**
	 * Builds a source file the same way as createClassFile, but from the httpproviderGeneric
	 * template. The body has one fixed section, onHTTPRequest, between class start and class end,
	 * and the description's event selections are not consulted.
	 */
	public static IFile createHTTPProviderFile(IProject project, IProgressMonitor monitor, WowzaProjectDescription wowzaProjectDescription, WowzaClassDescription classDescription)
	{
		IFile ret = null;
		try
		{
			IJavaProject javaProject = JavaCore.create(project);
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IPath projectPath = project.getFullPath();

			IPath srcPath = projectPath.append(wowzaProjectDescription.getProjectSrcPath());
			
	        Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
	        URL url = FileLocator.find(bundle, new Path("$nl$/templates/httpproviderGeneric.java.tmpl"), null);
	        Map moduleTmplMap = indexTemplate(url);
	        
			StringBuffer headBuffer = new StringBuffer();
			StringBuffer footBuffer = new StringBuffer();
			StringBuffer bodyBuffer = new StringBuffer();

			headBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.package"), classDescription)+"\n");
			String importStr = classFileStrReplace((String)moduleTmplMap.get("section.imports"), classDescription);
			String imports[] = importStr.split("[\n]");
			for(int i=0; i<imports.length; i++)
			{
				headBuffer.append("import "+imports[i] +";\n");
			}
			headBuffer.append("\n");

			bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.classStart"), classDescription)+"\n");
	
			bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.onHTTPRequest"), classDescription)+"\n");

			bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.classEnd"), classDescription));
			
			
			
			String packagePath = classDescription.getPackageName().replace('.', '/');
			IPath buildPath = srcPath.append(packagePath);
			IFolder buildFolder = root.getFolder(buildPath);
			
			createFolderHelper(buildFolder, monitor);
			
			buildPath = buildPath.append("/"+classDescription.getClassName()+".java");
			IFile buildFile = root.getFile(buildPath);

			
			int indent = 0;
			String lineDelimiter = StubUtility.getLineDelimiterUsed(javaProject);
			String formattedContent = CodeFormatterUtil.format(4, bodyBuffer.toString(), indent, lineDelimiter, javaProject);
			formattedContent = headBuffer.toString()+formattedContent+footBuffer.toString(); 
			
			
			buildFile.create(new ByteArrayInputStream(formattedContent.getBytes()), false, monitor);
			ret = buildFile;
		}
		catch (Exception e)
		{
			ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "WowzaProjectUtils: createAntBuildScript", e));				
		}
		
		return ret;
	}

	/**
	 * Builds a source file the same way, from the servernotifyGeneric template. The body always
	 * contains all four server lifecycle sections, in the order create, init, shutdown start,
	 * shutdown complete.
	 */
	public static IFile createServerListenerFile(IProject project, IProgressMonitor monitor, WowzaProjectDescription wowzaProjectDescription, WowzaClassDescription classDescription)
	{
		IFile ret = null;
		try
		{
			IJavaProject javaProject = JavaCore.create(project);
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IPath projectPath = project.getFullPath();

			IPath srcPath = projectPath.append(wowzaProjectDescription.getProjectSrcPath());
			
	        Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
	        URL url = FileLocator.find(bundle, new Path("$nl$/templates/servernotifyGeneric.java.tmpl"), null);
	        Map moduleTmplMap = indexTemplate(url);
	        
			StringBuffer headBuffer = new StringBuffer();
			StringBuffer footBuffer = new StringBuffer();
			StringBuffer bodyBuffer = new StringBuffer();

			headBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.package"), classDescription)+"\n");
			String importStr = classFileStrReplace((String)moduleTmplMap.get("section.imports"), classDescription);
			String imports[] = importStr.split("[\n]");
			for(int i=0; i<imports.length; i++)
			{
				headBuffer.append("import "+imports[i] +";\n");
			}
			headBuffer.append("\n");

			bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.classStart"), classDescription)+"\n");
	
			bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.onServerCreate"), classDescription)+"\n");
			bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.onServerInit"), classDescription)+"\n");
			bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.onServerShutdownStart"), classDescription)+"\n");
			bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.onServerShutdownComplete"), classDescription)+"\n");

			bodyBuffer.append(classFileStrReplace((String)moduleTmplMap.get("section.classEnd"), classDescription));
			
			
			
			String packagePath = classDescription.getPackageName().replace('.', '/');
			IPath buildPath = srcPath.append(packagePath);
			IFolder buildFolder = root.getFolder(buildPath);
			
			createFolderHelper(buildFolder, monitor);
			
			buildPath = buildPath.append("/"+classDescription.getClassName()+".java");
			IFile buildFile = root.getFile(buildPath);

			
			int indent = 0;
			String lineDelimiter = StubUtility.getLineDelimiterUsed(javaProject);
			String formattedContent = CodeFormatterUtil.format(4, bodyBuffer.toString(), indent, lineDelimiter, javaProject);
			formattedContent = headBuffer.toString()+formattedContent+footBuffer.toString(); 
			
			
			buildFile.create(new ByteArrayInputStream(formattedContent.getBytes()), false, monitor);
			ret = buildFile;
		}
		catch (Exception e)
		{
			ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "WowzaProjectUtils: createAntBuildScript", e));				
		}
		
		return ret;
	}

	
	/**
	 * Writes build.xml at the project root from the build template and registers an Ant builder
	 * that runs it. The body section gets the project name, a jar name made of the project name
	 * plus .jar, the output folder and the install's lib folder with backslashes turned into
	 * slashes. The builder is saved as a launch configuration named 'JAR Builder' and appended
	 * last to the build spec, so it runs after the Java builder that createProject added.
	 */
	public static IFile createAntBuildScript(IProject project, IProgressMonitor monitor, WowzaProjectDescription wowzaProjectDescription)
	{
		IFile ret = null;
		try
		{
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IPath projectPath = project.getFullPath();

	        Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
	        URL url = FileLocator.find(bundle,new Path("$nl$/templates/build.xml.tmpl"), null);
	        Map buildTmplMap = indexTemplate(url);

	        String buildBody = (String)buildTmplMap.get("section.body");
	        // templateReplace does a regex replacement, so a '$' or '\' in the project name is
	        // interpreted rather than copied literally.
	        buildBody = templateReplace(buildBody, "module.name", wowzaProjectDescription.getProjectName());
	        buildBody = templateReplace(buildBody, "jar.file", wowzaProjectDescription.getProjectName()+".jar");
	        buildBody = templateReplace(buildBody, "out.dir", wowzaProjectDescription.getProjectOutputPath());
	        buildBody = templateReplace(buildBody, "wowza.lib.dir", wowzaProjectDescription.getWowzaLocationPath().replace('\\', '/')+"/lib");
	        
	        String buildName = "build.xml";
			IPath buildPath = projectPath.append(buildName);
			IFile buildFile = root.getFile(buildPath);
			buildFile.create(new ByteArrayInputStream(buildBody.getBytes()), false, monitor);
		
	        IProjectDescription description = project.getDescription();
			ICommand[] commands = description.getBuildSpec();
			// The array gets one extra slot at the end, and copying into it keeps the existing
			// builders in their order.
			ICommand[] newCommands = new ICommand[commands.length + 1];
			System.arraycopy(commands, 0, newCommands, 0, commands.length);
	
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationType type = manager.getLaunchConfigurationType("org.eclipse.ant.AntBuilderLaunchConfigurationType");
		
			// getBuilderFolder is called with true, so the project's builder folder is created if
			// missing and the configuration is stored inside the project.
			ILaunchConfigurationWorkingCopy launchConfig = type.newInstance(BuilderUtils.getBuilderFolder(project, true), "JAR Builder");
			launchConfig.setAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", new Boolean(false).booleanValue());
			launchConfig.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, new Boolean(true).booleanValue());
			// The builder runs on full, incremental and auto builds.
			launchConfig.setAttribute("org.eclipse.ui.externaltools.ATTR_RUN_BUILD_KINDS","full,incremental,auto,");
			List mappedTypes = new ArrayList();
			// This list and the path list below each hold one entry, and together they map the
			// configuration to build.xml.
			mappedTypes.add("1");
			launchConfig.setAttribute(LaunchConfiguration.ATTR_MAPPED_RESOURCE_TYPES, mappedTypes);
			launchConfig.setAttribute("org.eclipse.ant.ui.ATTR_TARGETS_UPDATED", new Boolean(true).booleanValue());
			// ${workspace_loc:/Name} is an Eclipse string variable resolved at launch to the
			// project's filesystem location, so Ant runs in the project directory even when the
			// project lives outside the workspace.
			launchConfig.setAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY", "${workspace_loc:/"+wowzaProjectDescription.getProjectName()+"}");
			launchConfig.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, new Boolean(true).booleanValue());
			launchConfig.setAttribute("org.eclipse.ui.externaltools.ATTR_TRIGGERS_CONFIGURED", new Boolean(true).booleanValue());
			launchConfig.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH_PROVIDER, "org.eclipse.ant.ui.AntClasspathProvider");
			launchConfig.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, wowzaProjectDescription.getProjectName());
			
			List mappedResourcePaths = new ArrayList();
			mappedResourcePaths.add("/"+wowzaProjectDescription.getProjectName()+"/"+buildName);
			launchConfig.setAttribute(LaunchConfiguration.ATTR_MAPPED_RESOURCE_PATHS, mappedResourcePaths);
			
			launchConfig.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", "${workspace_loc:/"+wowzaProjectDescription.getProjectName()+"/"+buildName+"}");
			
			// doSave persists the working copy and returns the saved configuration, which becomes
			// the new command. The new build spec takes effect only once setDescription is called.
			ILaunchConfiguration config = launchConfig.doSave();
			newCommands[newCommands.length - 1] = BuilderUtils.commandFromLaunchConfig(project, config);
			description.setBuildSpec(newCommands);
			project.setDescription(description, null);

			ret = buildFile;
		}
		catch (Exception e)
		{
			ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "WowzaProjectUtils: createAntBuildScript", e));				
		}
		
		return ret;
	}
	
	/**
	 * Saves a Java application launch configuration, named with a fixed prefix plus the project
	 * name, that starts the bootstrap class with the argument 'start'. An existing configuration
	 * with that name, matched ignoring case, is deleted first so the new one replaces it. A
	 * failure while listing or deleting is swallowed, and creation goes on.
	 */
	public static void createJavaRunner(IProject project, IProgressMonitor monitor, WowzaProjectDescription wowzaProjectDescription)
	{
		try
		{
			IJavaProject javaProject = JavaCore.create(project);
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IPath projectPath = project.getFullPath();
			

			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationType type = manager.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);

			String newConfigName = "WowzaMediaServer_"+wowzaProjectDescription.getProjectName();
			
			// remove an existing run configuration with the same name
			boolean configFound = false;
			try
			{
				ILaunchConfiguration[] configurations = manager.getLaunchConfigurations(type);
				// The loop breaks after the first match, so only one configuration with the name
				// is removed.
				for (int i = 0; i < configurations.length; i++)
				{
					ILaunchConfiguration configuration = configurations[i];
					String configName = configuration.getName();
					ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "configName: "+configName, null));				
					if (newConfigName.equalsIgnoreCase(configName))
					{
						configuration.delete();
						break;
					}
				}
			}
			catch (CoreException e)
			{
			}
			
			if (!configFound)
			{
				ILaunchConfigurationWorkingCopy launchConfig = type.newInstance(null, newConfigName);
				// The default classpath is turned off, so the launch uses only the explicit list
				// built below and not the project's build path.
				launchConfig.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, new Boolean(false).booleanValue());
				launchConfig.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "com.lanteza.wms.bootstrap.Bootstrap");
				launchConfig.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "start");
				
				List classPathEntries = new ArrayList();

				// Classpath entries are stored as mementos: the project's JRE entry when one is
				// found, then the install's bin/wms-bootstrap.jar.
				IRuntimeClasspathEntry runtimeEntry = JavaRuntime.computeJREEntry(javaProject);
				if (runtimeEntry != null)
				{
					classPathEntries.add(runtimeEntry.getMemento());
				}

				IPath bootstrapJarPath = new Path(wowzaProjectDescription.getWowzaLocationPath().replace("\\", "/")+"/bin/wms-bootstrap.jar");
				IRuntimeClasspathEntry bootstrapEntry = JavaRuntime.newArchiveRuntimeClasspathEntry(bootstrapJarPath);
				if (bootstrapEntry != null)
				{
					classPathEntries.add(bootstrapEntry.getMemento());
				}
				
				launchConfig.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, classPathEntries);
				launchConfig.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, wowzaProjectDescription.getProjectName());
				// VM arguments are separated by newlines: a 768 MB maximum heap, the install path
				// as both server home and config home (slashes normalized and quoted so that
				// spaces survive), and remote JMX enabled.
				launchConfig.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "-Xmx768M\n-Dcom.lanteza.wms.ServerHome=\""+wowzaProjectDescription.getWowzaLocationPath().replace("\\", "/")+"\"\n-Dcom.lanteza.wms.ConfigHome=\""+wowzaProjectDescription.getWowzaLocationPath().replace("\\", "/")+"\"\n-Dcom.sun.management.jmxremote=true");

				// Listing both launch groups makes the configuration appear among the Run and
				// Debug favorites.
				List favoriteGroups = new ArrayList();
				favoriteGroups.add("org.eclipse.debug.ui.launchGroup.run");
				favoriteGroups.add("org.eclipse.debug.ui.launchGroup.debug");

				launchConfig.setAttribute("org.eclipse.debug.ui.favoriteGroups", favoriteGroups);
				launchConfig.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, new Boolean(true).booleanValue());
				
				launchConfig.doSave();
			}
		}
		catch (Exception e)
		{
			ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "WowzaProjectUtils: createJavaRunner", e));				
		}
		
	}
	
	/**
	 * Returns the JRE library entries that the JDT UI preferences configure for new Java projects.
	 */
	private static IClasspathEntry[] getDefaultClasspathEntry()
	{
		IClasspathEntry[] defaultJRELibrary = PreferenceConstants.getDefaultJRELibrary();
		String compliance = null;
		IPath jreContainerPath = new Path(JavaRuntime.JRE_CONTAINER);
		if (compliance != null && defaultJRELibrary.length <= 1 && jreContainerPath.isPrefixOf(defaultJRELibrary[0].getPath()))
		{
			return defaultJRELibrary;
		}
		return defaultJRELibrary;
	}

	/**
	 * Creates the folder if it is missing, first recursing upward to create missing parent
	 * folders: /P/a/b/c with only /P present creates a, then b, then c. Recursion stops at the
	 * project, whose existence is not checked here. Errors are logged and not thrown, so callers
	 * continue even when creation failed.
	 */
	private static void createFolderHelper(IFolder folder, IProgressMonitor monitor)
	{
		try
		{
			if (!folder.exists())
			{
				IContainer parent = folder.getParent();
				if (parent instanceof IFolder && !((IFolder) parent).exists())
				{
					// recursively create folder parents
					createFolderHelper((IFolder) parent, monitor);
				}
				// With force set to false, creation fails if the filesystem is out of sync. The
				// second argument set to true makes the folder local.
				folder.create(false, true, monitor);
			}
		}
		catch (Exception e)
		{
			ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "WowzaProjectUtils: createFolderHelper", e));
		}
	}

	/**
	 * Replaces every [%%id%%] marker; for example, id 'class.name' replaces '[%%class.name%%]'.
	 * inId goes into the regex unescaped, so its dots match any character. replaceStr is a regex
	 * replacement in which '$' and '\' are interpreted. A null inStr or replaceStr throws a
	 * NullPointerException.
	 */
	public static String templateReplace(String inStr, String inId, String replaceStr)
	{
		return inStr.replaceAll("\\[%%"+inId+"%%\\]", replaceStr);
	}

	/**
	 * Parses a template into a map from section name to text. A line containing [<<name>>] opens a
	 * section and [<<end>>] closes it, storing the lines in between, each ending in '\n'. Example:
	 * the lines '[<<section.body>>]', 'a', 'b', '[<<end>>]' yield section.body -> "a\nb\n". A
	 * repeated name overwrites the earlier section, and a section never closed is dropped. A null
	 * url or a read error is logged, and the sections completed so far are returned.
	 */
	public static Map indexTemplate(URL url)
	{
		Map ret = new HashMap();
		
		try
		{
		    // The reader decodes with the platform default charset.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

			if (reader != null)
			{
				String blockContent="";
				String blockName="";
				
				Pattern pattern = Pattern.compile("\\[<<(.*)>>\\]");
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					Matcher matcher = pattern.matcher(line);
					// A line without a marker yields an empty name and is handled as content. Any
					// text around a marker on the same line is discarded.
					String actionName = matcher.find() ? matcher.group(1) : "";
					if (actionName.equals("end"))
					{
						ret.put(blockName, blockContent);
						blockContent="";
						blockName="";
					}
					else if(actionName.length() > 0)
					{
						// An opening marker before an end discards the content of the section that
						// was open.
						blockContent="";
						blockName=actionName;
					}
					else
					{
						if (blockName.length() > 0)
						{
							// Content is kept only while a section is open, so lines outside
							// sections are ignored.
							blockContent += line+"\n";
						}
					}
				}
				reader.close();
			}
		}
		catch (Exception e)
		{
			ResourcesPlugin.getPlugin().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "WowzaProjectUtils: indexTemplate", e));				
		}

		return ret;
	}
}
