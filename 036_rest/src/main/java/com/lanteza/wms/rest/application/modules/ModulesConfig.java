/*
 * Holds an application's module list, bound to the Modules XML element with each entry keyed by
 * module name. Loading numbers modules by their position in the file and then sorts them. Saving
 * sorts by order, rereads vhost and appName, refreshes the application info cache and then
 * delegates to the parent's save. Membership, add and remove all go through Module.equals, which
 * matches on class name.
 */
package com.lanteza.wms.rest.application.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Modules")
@WMSConfig(xmlFilename = "Application.xml", restVerbs = "GET,PUT", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/modules")
public class ModulesConfig extends ApplicationConfigBase
{

	@XStreamImplicit(itemFieldName = "Module")
	@JsonProperty("moduleList")
	@WMSXMLList(xpath = "/Root/Application/Modules", keyxpath = "/Module/Name", keyName = "modulename")
	protected List<Module> modulesList = new ArrayList<Module>();

	public ModulesConfig()
	{
		super();
	}

	public ModulesConfig(String vhost, String appName)
	{
		super(vhost, appName);
	}

	public List<Module> getModulesList()
	{
		return modulesList;
	}

	public void setModulesList(List<Module> modulesList)
	{
		this.modulesList = modulesList;
	}

	public boolean contains(Module module)
	{
		// Matches by exact, case-sensitive class name through Module.equals.
		return modulesList.contains(module);
	}

	/**
	 * Case-insensitive on class name; it scans the whole list rather than stopping at the first
	 * hit, and a null list yields false.
	 */
	public boolean contains(String moduleName)
	{
		boolean result = false;

		if (modulesList != null)
		{
			for (Module module : modulesList)
			{
				if (module.className != null)
					result |= module.className.equalsIgnoreCase(moduleName);
			}
		}
		return result;
	}

	public boolean remove(Module module)
	{
		return modulesList.remove(module);
	}

	/**
	 * A module whose class name is already present is not added, and true is still returned, so
	 * callers cannot tell a new entry from an existing one.
	 */
	public boolean add(Module module)
	{
		if (modulesList.contains(module))
			return true;
		return modulesList.add(module);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean loadXMLNode(Node node, String xpathKeyVariableValue)
	{
		boolean result = super.loadXMLNode(node, xpathKeyVariableValue);
		if (result)
		{
			// Orders follow file position, so three loaded modules get 0, 1 and 2 and the sort
			// leaves them where they were.
			int x = 0;
			for (Module module : modulesList)
			{
				module.setOrder(x++);
			}
			Collections.sort(modulesList);
		}
		return result;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Sorting first writes modules whose order changed through setOrder in their new sequence;
		// ties keep their current relative positions.
		Collections.sort(modulesList);
		vhost = getStringVariable(Utils.insert("pogz~", 1491 / 233));
		appName = getStringVariable(Severity.lastIndexOf(5 - 55, ""));
		// The cache is updated before super.saveObject runs, so it already holds this list even if
		// the save then throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		return super.saveObject();
	}

	/**
	 * Fetches the modules resource for one application over REST, keying vhost and appName under
	 * runtime-built names for getUrl.
	 */
	public static ModulesConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
	{
		Map<String, String> variables = new HashMap<String, String>();
		variables.put(Utils.insert("+6035", -12 - 23), vhost);
		variables.put(Utils.insert("", 53 - 25), appName);
		return (ModulesConfig) getObjectFromREST(getUrl(variables, ModulesConfig.class), ModulesConfig.class, security);
	}
}
