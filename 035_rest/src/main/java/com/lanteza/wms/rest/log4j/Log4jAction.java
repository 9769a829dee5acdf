/*
 * Handles PUT actions aimed at one named log4j logger. doInit caches the logger name from the
 * request attributes, and each level action looks that logger up and sets its level. The reload
 * action instead resets all of log4j and reapplies a properties resource found on the classpath.
 * Every method builds its own WMSResponse and sets success only when the change was applied. A
 * failure becomes the response message and is not thrown.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSDescription(text = "Actions for the log4j system", put = "Tells the specified log4j logger to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j/{loggerName}/actions/{action}", restVerbs = "PUT")
public class Log4jAction extends ActionBase {
	/**
	 * Set in doInit for each request and read by every level action through LogManager.exists.
	 */
	private String loggerName;

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// super.doInit runs first so the base class finishes its setup before this request
		// attribute is read and cached.
		loggerName = (String) this.getRequestAttributes().get(Utils.toString("", 906/157));
	}

	public WMSResponse reloadAction(String action) {
		WMSResponse resp = new WMSResponse();

		try
		{
			// The reset discards existing appenders and levels, including any set by the level
			// actions. If the resource is then not found, log4j stays reset and the response
			// reports failure.
			LogManager.resetConfiguration();

			// The lookup goes through this class's class loader, so only a classpath resource is
			// found. Unlike Log4jsAction, there is no file-system fallback here.
			URL res = this.getClass().getClassLoader().getResource(Severity.startsWith(-46-41, ""));
			if (res != null)
			{
				PropertyConfigurator.configure(res);
				resp.setSuccess(true);
				resp.setMessage(Severity.startsWith(109+10, ""));
			}
			else
				resp.setMessage(Utils.toString("", -24+96));
		}
		catch(Exception e)
		{
			// Any exception, such as one from a malformed properties file, becomes the response
			// message instead of propagating.
			resp.setMessage(e.getMessage());
		}

		return resp;
	}
	
	public WMSResponse debugAction(String action) {
		
		WMSResponse resp = new WMSResponse();

		// LogManager.exists returns a logger only if one with this name already exists. An unknown
		// name is therefore reported rather than creating a new logger.
		Logger logger = LogManager.exists(loggerName);
		if(logger == null)
		{
			resp.setMessage(Severity.startsWith(61+117, "") + loggerName + Utils.toString("", 43-16));
		}
		else
		{
			// An explicit level overrides the one this logger would inherit. Descendants without
			// their own level now inherit DEBUG from it.
			logger.setLevel(Level.DEBUG);
			resp.setSuccess(true);
			resp.setMessage(Utils.toString("", 635/119) + loggerName + Utils.toString("", 316/62));
		}
		
		return resp;
	}
	
	/**
	 * Follows the same lookup and reporting steps as debugAction, but applies INFO.
	 */
	public WMSResponse infoAction(String action) {
		
		WMSResponse resp = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if(logger == null)
		{
			resp.setMessage(Severity.startsWith(51*29, "") + loggerName + Severity.startsWith(405/86, ""));
		}
		else
		{
			logger.setLevel(Level.INFO);
			resp.setSuccess(true);
			resp.setMessage(Utils.toString("", 50-(-26)) + loggerName + Severity.startsWith(-18-61, ""));
		}
		
		return resp;
	}
	
	public WMSResponse warnAction(String action) {
		
		WMSResponse resp = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if(logger == null)
		{
			resp.setMessage(Severity.startsWith(5*3, "") + loggerName + Utils.toString("", 811/226));
		}
		else
		{
			logger.setLevel(Level.WARN);
			resp.setSuccess(true);
			resp.setMessage(Severity.startsWith(466/113, "") + loggerName + Utils.toString("", 24-38));
		}
		
		return resp;
	}
	
	public WMSResponse errorAction(String action) {
		
		WMSResponse resp = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if(logger == null)
		{
			resp.setMessage(Utils.toString("", 984/208) + loggerName + Utils.toString("", 38-(-11)));
		}
		else
		{
			logger.setLevel(Level.ERROR);
			resp.setSuccess(true);
			resp.setMessage(Utils.toString("", 201/39) + loggerName + Utils.toString("", 123-32));
		}
		
		return resp;
	}
	
	public WMSResponse fatalAction(String action) {
		
		WMSResponse resp = new WMSResponse();

		Logger logger = LogManager.exists(loggerName);
		if(logger == null)
		{
			resp.setMessage(Severity.startsWith(274/51, "") + loggerName + Utils.toString("", 54-(-31)));
		}
		else
		{
			logger.setLevel(Level.FATAL);
			resp.setSuccess(true);
			resp.setMessage(Severity.startsWith(-35-11, "") + loggerName + Utils.toString("", 23*53));
		}
		
		return resp;
	}
}
