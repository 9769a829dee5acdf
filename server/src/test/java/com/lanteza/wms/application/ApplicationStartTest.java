package com.lanteza.wms.application;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.testsupport.TestServer;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * Job: an application instance is created from the shipped application settings on first request.
 */
public class ApplicationStartTest
{
	private TestServer ts;
	private File appDir;

	@After
	public void tearDown()
	{
		if (ts != null)
			ts.stop();
		// delete removes only the empty application folder, not parents that mkdirs may have made.
		if (appDir != null)
			appDir.delete();
	}

	@Test(timeout = 20000)
	public void firstRequestCreatesApplicationInstance() throws Exception
	{
		ts = TestServer.create();
		IVHost vhost = ts.startVHost();
		// the folder the vhost looks for (its name is built with a hidden path part, see report)
		appDir = new File(Application.getApplicationPath(vhost, TestServer.APP_NAME));
		// The folder must exist before getApplication is called.
		appDir.mkdirs();
		IApplication app = vhost.getApplication(TestServer.APP_NAME);
		assertNotNull(app);
		IApplicationInstance appInstance = app.getAppInstance("_definst_");
		assertNotNull(appInstance);
		// A second request gets the same instance, not a new one.
		assertSame(appInstance, app.getAppInstance("_definst_"));
	}
}
