/*
 * Starts the host example in a child JVM against the workbench bundles and checks what its four
 * wizards leave on disk. startDisplay runs before each test: it either reuses the DISPLAY from the
 * environment or starts Xvfb, and keeps the display name that the test passes to the child.
 * stopDisplay stops only an Xvfb it started and deletes the temporary work directory. The test
 * first reads the child's merged output for each wizard's file list, then the project files and
 * launch configuration it wrote, and last compiles the generated sources.
 */
package com.lanteza.wms.eclipse.sdk.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the host's part (WorkbenchHostExample) in its own JVM on an X display: a private Xvfb
 * unless DISPLAY is set. The plug-in's four wizards, taken from the workbench's new-wizard registry,
 * must make a Java project with the plug-in's nature, its source and output folders, the server's
 * bootstrap jar on the class path, the build script and a run configuration, and in it a module
 * class, an HTTP provider and a server listener that compile against the server's classes.
 */
public class WorkbenchHostExampleTest
{
	/**
	 * Null when an existing DISPLAY is reused, so stopDisplay only stops a server this test
	 * started.
	 */
	private Process xvfb;
	private String display;
	private File workDir;

	@Before
	public void startDisplay() throws Exception
	{
		// Created before the DISPLAY check so that the early return below still leaves stopDisplay
		// a directory to walk.
		workDir = Files.createTempDirectory("sdkhost").toFile();
		display = System.getenv("DISPLAY");
		if (display != null && display.length() > 0)
			return;
		// Xvfb picks a free display number and writes it to its standard output.
		xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1280x1024x24").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(xvfb.getInputStream(), StandardCharsets.US_ASCII));
		// readLine blocks until Xvfb has written the number; a reported 5 becomes ":5".
		display = ":" + in.readLine().trim();
	}

	@After
	public void stopDisplay() throws Exception
	{
		if (xvfb != null)
		{
			xvfb.destroy();
			// Waits up to 5 s for the server to exit after the termination request.
			xvfb.waitFor(5, TimeUnit.SECONDS);
		}
		try (Stream<Path> walk = Files.walk(workDir.toPath()))
		{
			// Reverse path order deletes each entry before its parent directory, e.g.
			// workspace/DemoModule/.project before workspace/DemoModule, since File.delete cannot
			// remove a non-empty directory.
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void theFourWizardsMakeTheProjectAndItsClasses() throws Exception
	{
		List<String> classPath = new ArrayList<String>();
		classPath.add(new File("target/classes").getAbsolutePath());
		// The child's class path is the module's compiled classes, the location EclipseStarter was
		// loaded from, and every file under target/platform.
		classPath.add(new File(EclipseStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		File[] platform = new File("target/platform").listFiles();
		// Fewer than 101 entries means the workbench bundles are not in target/platform.
		assertTrue("target/platform holds the workbench's bundles", platform != null && platform.length > 100);
		for (File jar : platform)
			classPath.add(jar.getPath());

		// Uses the java binary of the running JVM; the example gets the project name DemoModule
		// and the work directory, under which it makes its workspace.
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", String.join(File.pathSeparator, classPath),
				WorkbenchHostExample.class.getName(), "DemoModule", workDir.getPath());
		builder.environment().put("DISPLAY", display);
		builder.redirectErrorStream(true);
		File log = new File(workDir, "example.log");
		// Standard error is merged into the log so each failure message below can show the child's
		// whole output.
		builder.redirectOutput(log);
		Process example = builder.start();
		if (!example.waitFor(60, TimeUnit.SECONDS))
		{
			// Kills a hung child before failing so it does not outlive the test.
			example.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
			throw new AssertionError("the example did not finish in 60 s:\n" + Files.readString(log.toPath()));
		}
		String output = Files.readString(log.toPath());
		assertEquals(output, 0, example.exitValue());
		// Counts the occurrences as the number of split pieces minus one; one is expected per
		// wizard.
		assertEquals(output, 4, output.split("finish enabled: true").length - 1);
		String dir = "  src/com/example/demomodule/";
		// Each wizard's file list must appear verbatim, in this order and with two-space indents.
		assertTrue(output, output.contains("NewProjectWizard made 5 files in DemoModule:\n  .classpath\n  .project\n  .settings/org.eclipse.core.resources.prefs\n  build.xml\n" + dir + "DemoModule.java\n"));
		assertTrue(output, output.contains("NewClassWizard made 1 files in DemoModule:\n" + dir + "DemoModuleModule.java\n"));
		assertTrue(output, output.contains("NewHTTPProviderWizard made 1 files in DemoModule:\n" + dir + "DemoModuleHTTPProvider.java\n"));
		assertTrue(output, output.contains("NewServerListenerWizard made 1 files in DemoModule:\n" + dir + "DemoModuleListener.java\n"));

		File project = new File(workDir, "workspace/DemoModule");
		String description = Files.readString(new File(project, ".project").toPath());
		assertTrue(description, description.contains("<nature>com.lanteza.wms.eclipse.sdk.WowzaMediaServerProNature</nature>"));
		assertTrue(description, description.contains("<nature>org.eclipse.jdt.core.javanature</nature>"));
		String classpath = Files.readString(new File(project, ".classpath").toPath());
		assertTrue(classpath, classpath.contains("<classpathentry kind=\"src\" output=\"bin\" path=\"src\"/>"));
		assertTrue(classpath, classpath.contains("server/lib/wms-bootstrap.jar"));
		String build = Files.readString(new File(project, "build.xml").toPath());
		assertTrue(build, build.contains("<jar jarfile=\"DemoModule.jar\" basedir=\"bin\"/>"));
		// Reads the first file in the debug plug-in's launch configuration folder in the workspace
		// metadata.
		File[] launches = new File(workDir, "workspace/.metadata/.plugins/org.eclipse.debug.core/.launches").listFiles();
		String launch = Files.readString(launches[0].toPath());
		assertTrue(launch, launch.contains("com.lanteza.wms.bootstrap.Bootstrap") && launch.contains("-Dcom.lanteza.wms.ServerHome=") && launch.contains("-Dcom.lanteza.wms.ConfigHome="));

		File[] sources = new File(project, "src/com/example/demomodule").listFiles();
		// The project wizard's DemoModule.java plus one class from each of the other three
		// wizards.
		assertEquals(4, sources.length);
		// Compiles with the test's own class path, which holds the server classes, into
		// workDir/javac so stopDisplay removes the output.
		List<String> javac = new ArrayList<String>(List.of("-d", new File(workDir, "javac").getPath(), "-cp", System.getProperty("java.class.path")));
		for (File source : sources)
			javac.add(source.getPath());
		// The compiler returns 0 only when there are no errors; the null streams send its messages
		// to the standard streams.
		assertEquals("the generated classes compile against the server's", 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));
	}
}
