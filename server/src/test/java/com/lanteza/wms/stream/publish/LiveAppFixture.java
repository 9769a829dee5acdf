package com.lanteza.wms.stream.publish;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The default vhost and the "live" application instance for the stream jobs (publishing, media
 * casters, push publishing), created as VHostSingleton and VHost.getApplication create them, without
 * binding host ports: Server.startVHost cannot be used, its vhost listener Server.onNewVHost reads the
 * licence values only the licence check in Server.startServer sets (Server$ConnectionNotifier).
 * <p>
 * Settings the program cannot read at run time because their element names are hidden texts are
 * handed in as the program's loaders make them: the stream types "live" and "default" (as
 * StreamUtils.loadConfigFile makes StreamItems). The application folder is made with
 * VHost.createApplication (its path joins the vhost home and the name with a hidden separator, so it
 * is a sibling of the temporary home; {@link #stop()} removes both).
 */
public class LiveAppFixture
{
	public static final String VHOST_NAME = "_defaultVHost_";
	public static final String APP_NAME = "live";

	private File home;
	private String oldServerHome;
	private String oldConfigHome;
	private VHost vhost;
	private IApplicationInstance appInstance;

	public static LiveAppFixture create() throws Exception
	{
		LiveAppFixture f = new LiveAppFixture();
		f.home = Files.createTempDirectory("wms-rtp").toFile();
		f.oldServerHome = System.getProperty(Bootstrap.PROP_SERVERHOME);
		f.oldConfigHome = System.getProperty(Bootstrap.PROP_CONFIGHOME);
		new File(f.home, "conf").mkdirs();
		new File(f.home, "content").mkdirs();
		System.setProperty(Bootstrap.PROP_SERVERHOME, f.home.getAbsolutePath());
		System.setProperty(Bootstrap.PROP_CONFIGHOME, f.home.getAbsolutePath());
		VHostSingleton.setServer(null);
		f.vhost = (VHost)VHostSingleton.getInstance(VHOST_NAME, true);
		VHostSingleton.init(VHOST_NAME, f.home.getAbsolutePath());
		StreamItem live = new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay");
		f.vhost.getStreamTypes().getStreamDefs().put(live.getName(), live);
		f.vhost.createApplication(APP_NAME, "Live", null);
		f.appInstance = f.vhost.getApplication(APP_NAME).getAppInstance("_definst_");
		return f;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public File getHome()
	{
		return home;
	}

	public void stop()
	{
		try
		{
			if (vhost != null)
			{
				VHostSingleton.shutdown(VHOST_NAME);
				VHostSingleton.remove(VHOST_NAME);
			}
		}
		finally
		{
			if (vhost != null)
				delete(new File(Application.getApplicationPath(vhost, APP_NAME)));
			delete(home);
			restore(Bootstrap.PROP_SERVERHOME, oldServerHome);
			restore(Bootstrap.PROP_CONFIGHOME, oldConfigHome);
		}
	}

	private static void restore(String name, String value)
	{
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}

	private static void delete(File dir)
	{
		if (dir == null || !dir.exists())
			return;
		try (Stream<Path> walk = Files.walk(dir.toPath()))
		{
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		catch (Exception e)
		{
		}
	}
}
