package com.lanteza.wms.bootstrap;

import java.io.File;
import java.util.Locale;

import com.lanteza.wms.server.Server;

/**
 * Start-up settings of the server: where it is installed, where its configuration lives,
 * how it runs and where its native libraries are. Every value is read from a system property
 * (-Dname=value) or, when that is not set, from the environment variable named in brackets:
 * <ul>
 * <li><code>com.lanteza.wms.ServerHome</code> (LANTEZA_WMS_SERVER_HOME): install directory,
 * default the current directory. getServerHome(1).</li>
 * <li><code>com.lanteza.wms.ConfigHome</code> (LANTEZA_WMS_CONFIG_HOME): directory holding
 * <code>conf/</code> (Server.xml, VHosts.xml, log4j.properties) and the log and content
 * folders, default the server home. getServerHome(2).</li>
 * <li><code>com.lanteza.wms.ConfigURL</code> (LANTEZA_WMS_CONFIG_URL): URL of a central
 * configuration service; when set, isServerURLConfig() is true. Default none.</li>
 * <li><code>com.lanteza.wms.RunMode</code> (LANTEZA_WMS_RUN_MODE): <code>standalone</code>
 * (default) or <code>service</code>.</li>
 * <li><code>com.lanteza.wms.NativeLibPath</code> (LANTEZA_WMS_NATIVE_LIB_PATH): directory of the
 * native libraries, default <code>&lt;server home&gt;/lib-native/&lt;os&gt;&lt;arch&gt;/</code>.</li>
 * <li><code>com.lanteza.wms.TuningHeapSize</code> and
 * <code>com.lanteza.wms.TuningGarbageCollector</code>: see BootstrapTuningConfig.</li>
 * </ul>
 * The configuration files are read from <code>&lt;config home&gt;/conf/</code>; the getters of
 * their URLs return null when the file is missing.
 */
public class Bootstrap
{
	public static final String PROP_SERVERHOME = "com.lanteza.wms.ServerHome";
	public static final String PROP_CONFIGHOME = "com.lanteza.wms.ConfigHome";
	public static final String PROP_CONFIGURL = "com.lanteza.wms.ConfigURL";
	public static final String PROP_RUNMODE = "com.lanteza.wms.RunMode";
	public static final String PROP_NATIVELIBPATH = "com.lanteza.wms.NativeLibPath";
	public static final String PROP_TUNINGHEAPSIZE = "com.lanteza.wms.TuningHeapSize";
	public static final String PROP_TUNINGGARBAGECOLLECTOR = "com.lanteza.wms.TuningGarbageCollector";

	public static final int HOME_SERVER = 1;
	public static final int HOME_CONFIG = 2;

	public static final String RUNMODE_STANDALONE = "standalone";
	public static final String RUNMODE_SERVICE = "service";

	public static final String CONFIG_DIR = "conf";
	public static final String SERVER_XML = "Server.xml";
	public static final String VHOSTS_XML = "VHosts.xml";
	public static final String SERVER_LOG4J_PROPERTIES = "log4j.properties";

	/**
	 * With the argument <code>start</code> (the SDK's run configuration passes it) starts the
	 * server: Server.main.
	 */
	public static void main(String[] args)
	{
		// Any other first argument, or none, returns without starting anything.
		if (args.length > 0 && args[0].equals("start"))
			Server.main(args);
	}

	/**
	 * Returns a system property, else the environment variable, else null. Empty values count
	 * as not set.
	 */
	static String getSetting(String propName, String envName)
	{
		// A blank system property falls through to the environment, so -Dname= does not hide the
		// environment value.
		String value = System.getProperty(propName);
		if (value == null || value.trim().length() == 0)
			value = System.getenv(envName);
		if (value == null || value.trim().length() == 0)
			return null;
		// Trimmed, so surrounding spaces in either source never reach paths or comparisons.
		return value.trim();
	}

	/**
	 * Returns a home directory as an absolute path: 1 the server (install) home, 2 the
	 * configuration home. Other values return the server home.
	 */
	public static String getServerHome(int homeType)
	{
		String serverHome = getSetting(PROP_SERVERHOME, "LANTEZA_WMS_SERVER_HOME");
		// Without a setting the server home is the working directory the Java VM started in, so
		// launching from another directory moves it.
		if (serverHome == null)
			serverHome = System.getProperty("user.dir");
		String home = serverHome;
		// HOME_SERVER and every other value skip this; an unset config home stays the server home.
		if (homeType == HOME_CONFIG)
		{
			String configHome = getSetting(PROP_CONFIGHOME, "LANTEZA_WMS_CONFIG_HOME");
			if (configHome != null)
				home = configHome;
		}
		// Relative settings resolve against the working directory, so a config home of conf2
		// becomes conf2 under the directory the server was started in.
		return new File(home).getAbsolutePath();
	}

	/**
	 * Returns the URL of the central configuration service, or null when the configuration is
	 * read from files.
	 */
	public static String getConfigURL()
	{
		return getSetting(PROP_CONFIGURL, "LANTEZA_WMS_CONFIG_URL");
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	/**
	 * Returns the file URL of a file in &lt;config home&gt;/conf/, or null when it does not exist.
	 */
	public static String getConfigFileURL(String fileName)
	{
		// The settings are reread on every call, so a changed property takes effect on the next
		// call. Example: config home /srv/wms gives /srv/wms/conf/Server.xml.
		File file = new File(getServerHome(HOME_CONFIG) + File.separator + CONFIG_DIR + File.separator + fileName);
		// A directory with the file's name also fails isFile and returns null.
		if (!file.isFile())
			return null;
		// toURI gives a file: URL with characters escaped, for example a space becomes %20.
		return file.toURI().toString();
	}

	public static String getServerXMLURL()
	{
		return getConfigFileURL(SERVER_XML);
	}

	public static String getVHostsXMLURL()
	{
		return getConfigFileURL(VHOSTS_XML);
	}

	public static String getServerLog4jPropertiesURL()
	{
		return getConfigFileURL(SERVER_LOG4J_PROPERTIES);
	}

	public static boolean isRunModeService()
	{
		String runMode = getSetting(PROP_RUNMODE, "LANTEZA_WMS_RUN_MODE");
		// Only service, in any case, selects service mode; unset or any other value means
		// standalone.
		return runMode != null && runMode.equalsIgnoreCase(RUNMODE_SERVICE);
	}

	/**
	 * Returns the operating system name used for native libraries: win, osx, linux or the
	 * lower-case os.name without spaces.
	 */
	public static String getNativeOS()
	{
		String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		if (osName.startsWith("windows"))
			return "win";
		if (osName.startsWith("mac"))
			return "osx";
		if (osName.startsWith("linux"))
			return "linux";
		// Other systems keep their lower-cased name without spaces, for example SunOS gives sunos.
		return osName.replace(" ", "");
	}

	/**
	 * Returns the architecture used for native libraries: 64 or 32.
	 */
	public static String getNativeArchitecture()
	{
		// sun.arch.data.model is not set by every Java VM, and only 64 or 32 are taken from it.
		String dataModel = System.getProperty("sun.arch.data.model");
		if (dataModel != null && (dataModel.equals("64") || dataModel.equals("32")))
			return dataModel;
		// Any os.arch containing 64, such as amd64 or aarch64, counts as 64; everything else
		// counts as 32.
		return System.getProperty("os.arch", "").indexOf("64") >= 0 ? "64" : "32";
	}

	public static boolean isNativeWindows()
	{
		return getNativeOS().equals("win");
	}

	/**
	 * Returns the directory of the native libraries, ending with the file separator.
	 */
	public static String getNativeLibPath()
	{
		String path = getSetting(PROP_NATIVELIBPATH, "LANTEZA_WMS_NATIVE_LIB_PATH");
		if (path == null)
			path = getServerHome(HOME_SERVER) + File.separator + "lib-native" + File.separator + getNativeOS() + getNativeArchitecture();
		// The trailing separator lets callers append a library file name directly.
		if (!path.endsWith(File.separator))
			path += File.separator;
		return path;
	}

	/**
	 * Returns the tuning settings (heap size and garbage collector).
	 */
	public static BootstrapTuningConfig getTuningConfig()
	{
		BootstrapTuningConfig tuningConfig = new BootstrapTuningConfig();
		// Unlike getSetting, the tuning values come only from system properties, with no
		// environment fallback; blank values keep default.
		String heapSize = System.getProperty(PROP_TUNINGHEAPSIZE);
		if (heapSize != null && heapSize.trim().length() > 0)
			tuningConfig.setHeapSize(heapSize.trim());
		String garbageCollector = System.getProperty(PROP_TUNINGGARBAGECOLLECTOR);
		if (garbageCollector != null && garbageCollector.trim().length() > 0)
			tuningConfig.setGarbageCollector(garbageCollector.trim());
		return tuningConfig;
	}
}
