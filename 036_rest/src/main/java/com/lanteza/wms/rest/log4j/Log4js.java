/*
 * Builds a snapshot of each logger that log4j currently knows, paired with its effective level, so
 * it can be serialized as a list of name and level pairs. loadObject clears and refills the list
 * on every call, so repeated loads do not pile up entries.
 */
package com.lanteza.wms.rest.log4j;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSAction(restLocation="", restVerbs="GET")
@XStreamAlias("loggers")
public class Log4js extends ConfigBase
{
	@JsonProperty("loggers")
	@XStreamImplicit(itemFieldName="logger")
	private List<WMSLoggerConfig> loggerConfigs = null;

	public Log4js()
	{
		loggerConfigs = new ArrayList<WMSLoggerConfig>();
	}
	
	@Override
	public boolean loadObject()
	{
		loggerConfigs.clear();

		Enumeration<Logger> loggers = LogManager.getCurrentLoggers();
		while(loggers.hasMoreElements())
		{
			Logger logger = loggers.nextElement();
			Level logLevel = logger.getLevel();
			Category loggerCategoryParent = logger.getParent();
			// A logger without its own level takes the first non-null level found by walking up
			// its parents; for example, if logger a.b has no level and its parent a is set to
			// WARN, WARN is reported.
			while(logLevel == null && loggerCategoryParent != null)
			{
				logLevel = loggerCategoryParent.getLevel();
				loggerCategoryParent = loggerCategoryParent.getParent();
			}
			
			if(logLevel == null)
			{
				// Used when no level was found anywhere in the parent chain.
				loggerConfigs.add(new WMSLoggerConfig(logger.getName(), Severity.lastIndexOf(118 + 93, "")));
			}
			else
			{
				loggerConfigs.add(new WMSLoggerConfig(logger.getName(), logLevel.toString()));
			}
		}
		
        return true;
	}

	/**
	 * Holds one logger's name and level as strings, serialized under the JSON names name and
	 * logLevel.
	 */
	public static class WMSLoggerConfig extends ConfigBase
	{
		@JsonProperty("name") 
		public String name;
		
		@JsonProperty("logLevel")
		public String logLevel;
		
		public WMSLoggerConfig(String name, String logLevel)
		{
			this.name = name;
			this.logLevel = logLevel;
		}
	}
}
