/*
 * Builds a snapshot of every logger log4j currently knows about, for a GET request. loadObject
 * clears the list and refills it with one name and level pair per logger. The list is serialized
 * as loggers in JSON and as repeated logger elements with XStream. The level reported is the
 * effective one, found by climbing the parent chain when a logger has no level of its own.
 */
package com.lanteza.wms.rest.log4j;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@WMSDescription(text = "Server log4j system", get = "Retrieves the Server log4j configuration")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j", restVerbs = "GET")
@XStreamAlias("")
public class Log4js extends ConfigBase {
	

	
	@JsonProperty("loggers")
	@XStreamImplicit(itemFieldName="logger")
	private List<WMSLoggerConfig> loggerConfigs = null;
	
	public Log4js()
	{
		// The list is created once here so loadObject can clear it and reuse it.
		loggerConfigs = new ArrayList<WMSLoggerConfig>();
	}
	
	@Override
	public boolean loadObject()
	{
		// Clearing first keeps repeated loads from piling up duplicate entries.
		loggerConfigs.clear();
		Enumeration<?> currentLoggers = LogManager.getCurrentLoggers();
	    while(currentLoggers.hasMoreElements())
	    {
	    	Logger currentLogger = (Logger) currentLoggers.nextElement();
	    	
	    	Level level = currentLogger.getLevel();
	    	
	    	// walk up the hierarchy to find the effective level
	    	Category parent = currentLogger.getParent();
	    	// The loop stops at the first ancestor that has an explicit level, and it never runs
	    	// when the logger's own level is set. Example: a.b with no level, under a set to WARN,
	    	// reports WARN.
	    	while (level == null && parent != null) {
	    		
	    		level = parent.getLevel();
	    		parent = parent.getParent();
			}
	    	
	    	// level is still null only when no logger up the chain had a level. A fixed
	    	// placeholder text is stored instead.
	    	if(level == null)
	    		loggerConfigs.add(new WMSLoggerConfig(currentLogger.getName(), Utils.toString("Sicge|b", 351/58)));
	    	else
	    		loggerConfigs.add(new WMSLoggerConfig(currentLogger.getName(), level.toString()));
	    }
		
		return true;

	}
	
	/**
	 * A plain name and level pair serialized into the loggers list. Both values are stored exactly
	 * as passed.
	 */
	public static class WMSLoggerConfig extends ConfigBase {
		
		@JsonProperty("name")
		public String name=null;
		
		@JsonProperty("logLevel")
		public String logLevel=null;
		
		public WMSLoggerConfig(String name, String logLevel)
		{
			this.name = name;
			this.logLevel = logLevel;
		}
	}
}
