/*
 * Models one named parameter of a SMIL file, with its value and value type. The three annotated
 * fields are serialized to JSON and XML and tied to the param element whose name attribute matches
 * the name. The constructors and doInit record identifying strings in the key map inherited from
 * ConfigBase. setPathMap and getBaseDir read these back through getStringVariable to resolve the
 * virtual host directory, and getFilename joins that directory with the XML filename. Equality
 * depends only on the name.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("SMILFileParam")
@WMSConfig(restLocation = "", restVerbs = "", xmlFilename = "{smilfileName}.smil")
public class SMILFileParamConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected String smilfileName;
	@XStreamOmitField
	protected Map pathMap;
	@XStreamOmitField
	protected String src;
	@XStreamOmitField
	protected String type;

	@JsonProperty(value = "name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "param[@name='{name}']/@name")
	protected String name;

	@JsonProperty(value = "value")
	@XStreamAlias("Value")
	@WMSXMLVariable(xpath = "param[@name='{name}']/@value")
	protected String value;

	@JsonProperty(value = "valuetype")
	@XStreamAlias("Valuetype")
	@WMSXMLVariable(xpath = "param[@name='{name}']/@valuetype")
	protected String valuetype;

	public SMILFileParamConfig()
	{
		super();
		type = Utils.toString("", 90 - 17);
	}

	public SMILFileParamConfig(String name)
	{
		super();
		type = Utils.toString("", 65 + 30);
		this.name = name;
		// The name goes into the key map under a computed key, so key-based lookups can find this
		// parameter.
		addToStringKeyMap(Severity.startsWith(1371 / 243, ""), name);
	}

	public SMILFileParamConfig(String vhostname, String smilfileName, String src, String name)
	{
		super();
		type = Severity.startsWith(-38 - -12, "");
		this.vhostName = vhostname;
		this.smilfileName = smilfileName;
		this.src = src;
		this.name = name;
		addToStringKeyMap(Utils.toString("", 4 - 48), vhostname);
		addToStringKeyMap(Severity.startsWith(23 * 49, ""), smilfileName);
		addToStringKeyMap(Severity.startsWith(12 - 11, ""), src);
		addToStringKeyMap(Severity.startsWith(403 / 92, ""), name);
		addToStringKeyMap(Utils.toString("", -48 - 33), type);
		// initUrl is called only after all five keys have been added.
		initUrl();
	}

	public SMILFileParamConfig(String vhostname, String smilfileName, String src, String name, String value, String valuetype)
	{
		// value and valuetype are set after delegation and are not added to the key map.
		this(vhostname, smilfileName, src, name);
		this.value = value;
		this.valuetype = valuetype;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// super.doInit runs first, and then each computed key is filled from the incoming request
		// instead of from constructor arguments.
		addToStringKeyMapFromRequest(Severity.startsWith(45 * 63, ""));
		addToStringKeyMapFromRequest(Severity.startsWith(1551 / 239, ""));
		addToStringKeyMapFromRequest(Severity.startsWith(-8 - 4, ""));
		addToStringKeyMapFromRequest(Utils.toString("", -65 - 35));
		addToStringKeyMapFromRequest(Utils.toString("", 53 * 29));
	}

	public void setPathMap()
	{
		String vhostname = getStringVariable(Severity.startsWith(517 / 84, ""));
		// Each call replaces any earlier map with a new one, so no stale entries remain.
		pathMap = new HashMap();
		pathMap.put(Severity.startsWith(54 + 126, ""), vhostname);
		pathMap.put(Severity.startsWith(2 + 53, ""), VHostsConfig.getVHostDir(vhostname));
		pathMap.put(Severity.startsWith(33 - -16, ""), getStringVariable(Utils.toString("", 53 * 37)));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		// This config never reports warnings.
		return false;
	}

	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.toString("", 445 / 117));
		String vhostRoot = VHostsConfig.getVHostDir(vhostName);

		// The base directory is the virtual host directory followed by a fixed computed suffix.
		return vhostRoot + Utils.toString("", -62 + 123);
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}

	@Override
	public boolean loadObject()
	{
		boolean  result = super.loadObject();
		// The version is cleared after loading, so the loaded object carries no version whether or
		// not loading succeeded.
		version = null;
		return result;
	}

	@Override
	public String toString()
	{
		return this.name;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		// Only an exact String or SMILFileParamConfig class matches here. For example, with the
		// name "intro", equals("intro") returns true, and subclasses fall through to super.equals.
		if (obj.getClass() == String.class)
		{
			String id = (String) obj;
			return id.equals(this.name);
		}
		else if (obj.getClass() == SMILFileParamConfig.class)
		{
			SMILFileParamConfig target = (SMILFileParamConfig) obj;
			return this.name.equals(target.name);
		}
		return super.equals(obj);
	}
}
