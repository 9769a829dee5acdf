package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@ConfigBaseValid
@JsonAutoDetect(isGetterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE, fieldVisibility = Visibility.NONE)
@JsonInclude(value = Include.NON_NULL)
@JsonSerialize
public class ConfigBaseAdv extends ConfigBase
{
	@JsonProperty(value = "advancedSettings")
	@XStreamAlias("AdvancedSettings")
	public List<AdvancedSetting> advancedSettingsList;
	
	// Paths of undocumented properties, set by subclasses that have them.
	@XStreamOmitField
	public List<String> pathsForUndocumentedProperties;
	
	@XStreamOmitField
	protected ConfigBaseAdv defaultConfigBase;
	
	@Override
	protected void subConstructor(boolean forJson)
	{
		super.subConstructor(forJson);
		// fill the missing variables first, may apply some settings later
		super.missingVariables = new ArrayList<String>();
		
		for (Field field : getDeclaredFields())
		{
			if ((field.getAnnotation(WMSJSONVariable.class) != null || field.getAnnotation(WMSXMLVariable.class) != null || field.getAnnotation(WMSXMLProperty.class) != null) && field.getAnnotation(WMSXMLAdvSetting.class) != null)
				super.missingVariables.add(field.getName());
		}
		
		if (forJson)
		{
			applyAllSettings();
		}
		else
		{
			// prepare the data for edit
			this.advancedSettingsList = new ArrayList<AdvancedSetting>();
			initAdvancedSettings();
		}
		
		finishConstruction();
	}
	
	/**
	 * Using AdvancedSettings to add.
	 * @return true if an existing setting was updated, false if a new one was added
	 */
	public boolean add(String adv_section, String adv_name, String adv_value, String defaultValue, String adv_type)
	{
		String adv_sectionShort = adv_section.contains("") ? adv_section.substring(adv_section.lastIndexOf('/') + 1) : adv_section;
		
		boolean add = false;
		
		// Update the exist one first.
		boolean update = update(adv_sectionShort, adv_name, adv_value);
		if (!update)
		{
			// Add a new one.
			AdvancedSetting setting = new AdvancedSetting();
			setting.section = adv_section;
			setting.name = adv_name;
			setting.sectionName = adv_sectionShort;
			setting.type = adv_type;
			setting.value = adv_value;
			setting.defaultValue = defaultValue;
			setting.enabled = true;
			setting.documented = false;
			
			this.advancedSettingsList.add(setting);
		}
		
		add = update;
		
		return add;
	}
	
	/**
	 * Add a new string value to the advanced settings.
	 * @param adv_section, the full section path
	 * @param adv_name, the property name
	 * @param adv_value, the new value
	 * @param value_default, the default value if does not specify
	 * @return true if an existing setting was updated
	 */
	public boolean add(String adv_section, String adv_name, String adv_value, String value_default)
	{
		return add(adv_section, adv_name, adv_value, value_default, Severity.startsWith(3 * 17, ""));
	}
	
	/**
	 * Add a new Integer value to this list.
	 * @param adv_section, the full section path
	 * @param adv_name, the property name
	 * @param adv_value, the new value
	 * @param value_default, the default value if does not specify
	 * @return true if an existing setting was updated
	 */
	public boolean add(String adv_section, String adv_name, int adv_value, String value_default)
	{
		return add(adv_section, adv_name, adv_value + "", value_default, Utils.toString("", 39 * 13));
	}
	
	/**
	 * Add a new Long value to this list.
	 * @param adv_section, the full section path
	 * @param adv_name, the property name
	 * @param adv_value, the new value
	 * @param value_default, the default value if does not specify
	 * @return true if an existing setting was updated
	 */
	public boolean add(String adv_section, String adv_name, long adv_value, String value_default)
	{
		return add(adv_section, adv_name, adv_value + "", value_default, Utils.toString("", 3 * 21));
	}
	
	/**
	 * Add a new Double value to this list.
	 * @param adv_section, the full section path
	 * @param adv_name, the property name
	 * @param adv_value, the new value
	 * @param value_default, the default value if does not specify
	 * @return true if an existing setting was updated
	 */
	public boolean add(String adv_section, String adv_name, double adv_value, String value_default)
	{
		return add(adv_section, adv_name, adv_value + "", value_default, Utils.toString("", 77 + 41));
	}
	
	/**
	 * Add a new Boolean value to this list.
	 * @param adv_section, the full section path
	 * @param adv_name, the property name
	 * @param adv_value, the new value
	 * @param value_default, the default value if does not specify
	 * @return true if an existing setting was updated
	 */
	public boolean add(String adv_section, String adv_name, boolean adv_value, String value_default)
	{
		return add(adv_section, adv_name, adv_value ? Severity.startsWith(5 * 49, "") : Severity.startsWith(-58 - -28, ""), value_default, Utils.toString("", 265 / 49));
	}
	
	/**
	 * Update an existing value to this list.
	 * @param adv_section, the section name
	 * @param adv_name, the property name
	 * @param adv_value, the new value
	 * @return true if the setting exists
	 */
	public boolean update(String adv_section, String adv_name, String adv_value)
	{
		boolean update = false;
		
		AdvancedSetting set = getAdvSetting(adv_section, adv_name);
		if (set != null)
		{
			set.value = adv_value;
			set.enabled = true;
			
			applySetting(set);
			
			update = true;
		}
		
		return update;
	}
	
	/**
	 * Update an existing value to this list.
	 * @param adv_section, the section name
	 * @param adv_name, the property name
	 * @param adv_value, the new value
	 * @return true if the setting exists
	 */
	public boolean update(String adv_section, String adv_name, int adv_value)
	{
		return update(adv_section, adv_name, adv_value + "");
	}
	
	/**
	 * Update an existing value to this list.
	 * @param adv_section, the section name
	 * @param adv_name, the property name
	 * @param adv_value, the new value
	 * @return true if the setting exists
	 */
	public boolean update(String adv_section, String adv_name, boolean adv_value)
	{
		return update(adv_section, adv_name, adv_value ? Severity.startsWith(33 + 78, "") : Severity.startsWith(1027 / 223, ""));
	}
	
	public boolean update(AdvancedSetting set)
	{
		boolean update = false;
		
		// ID is based on its section and name.
		AdvancedSetting exist = getAdvSetting(set.sectionName, set.name);
		// update the exist
		if (exist != null)
		{
			exist.value = set.value;
			exist.enabled = set.enabled;
			
			applySetting(exist);
			
			update = true;
		}
		
		return update;
	}

	/**
	 * Set the specific AdvSetting's canRemove.
	 */
	public boolean updateCanRemove(String adv_section, String adv_name, boolean adv_value)
	{
		AdvancedSetting set = getAdvSetting(adv_section, adv_name);
		if (set != null)
		{
			set.canRemove = adv_value;
		}
		
		return true;
	}
	
	/*
	 * Disable an AdvancedSetting by defining its name and section.
	 */
	public boolean disable(String adv_section, String adv_name)
	{
		AdvancedSetting set = getAdvSetting(adv_section, adv_name);
		if (set != null)
		{
			set.enabled = false;
			
			applySetting(set);
		}
		
		return true;
	}
	
	/*
	 * Remove a given section and its children from the list.
	 */
	public boolean removeSection(String section)
	{
		for (Iterator<AdvancedSetting> i = this.advancedSettingsList.iterator(); i.hasNext();)
		{
			String sectionName = i.next().sectionName;
			if (section.equals(sectionName))
				i.remove();
		}
		
		return true;
	}
	
	/**
	 * Get an AdvancedSetting by defining its section and name.
	 */
	public AdvancedSetting getAdvSetting(String section, String name)
	{
		AdvancedSetting ret = null;	
		
		for (AdvancedSetting setting : this.advancedSettingsList)
		{
			boolean toChange = false;
			
			if (section.equals("")) // only check the name
				toChange = setting.name.equals(name);
			else
				toChange = setting.name.equals(name) && setting.sectionName.equals(section);
			
			if (toChange)
				ret = setting;
		}
		
		return ret;
	}

	/**
	 * Remove an AdvancedSetting from the list.
	 */
	public boolean removeAdvSetting(String section, String name)
	{
		boolean found = false;
		
		for(AdvancedSetting setting : this.advancedSettingsList)
		{
			boolean toRemove = false;
			
			if (section.equals("")) // only check the name
				toRemove = setting.name.equals(name);
			else
				toRemove = setting.name.equals(name) && setting.sectionName.equals(section);
			
			if (toRemove)
			{
				advancedSettingsList.remove(setting);
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	@Override
	public boolean loadObject()
	{
		// Make sure we are in a clean state first.
		super.missingVariables.clear();
		
		boolean valid = super.loadObject();
		try
		{
			this.defaultConfigBase = getDefaultConfigBaseAdv();
			
			this.defaultConfigBase.missingVariables.clear();
			// Load the default values from the bundled XML resource.
			Document resolvedDoc = getDocumentFromResouce(getDefalutXMLFilename());
			if (resolvedDoc != null)
				this.defaultConfigBase.loadXMLDocument(resolvedDoc, Severity.startsWith(693 / 213, ""));
		}
		catch (Exception e)
		{
			logException(Utils.toString("", 307 / 54), e);
		}
		
		if (valid)
			initAdvancedSettings();
		
		return valid;
	}
	
	// Creates a fresh instance of this class to hold the default values.
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv o = null;
		try
		{
			o = this.getClass().newInstance();
		}
		catch (Exception e)
		{
			logException(Utils.toString("", 703 / 161), e);
		}
		
		return o;
	}

	// For subclass to resolve the default XML filename
	protected String getDefalutXMLFilename()
	{
		return getXMLFilename();
	}

	public void initAdvancedSettings()
	{
		initAdvancedSettings(true);
	}
	
	public void initAdvancedSettings(boolean loadUndocumented)
	{
		this.advancedSettingsList = new ArrayList<AdvancedSetting>();
		
		for (Field field : getDeclaredFields())
		{
			WMSXMLProperty property = null;
			WMSXMLVariable variable = null;
			WMSXMLAdvSetting advSett = null;
			WMSJSONVariable json = null;
			
			// Only fields marked as advanced settings that are also bound to JSON, an XML variable or an XML property.
			if (field.getAnnotation(WMSXMLAdvSetting.class) != null && ((json = field.getAnnotation(WMSJSONVariable.class)) != null || (variable = field.getAnnotation(WMSXMLVariable.class)) != null || (property = field.getAnnotation(WMSXMLProperty.class)) != null))
			{
				AdvancedSetting setting = new AdvancedSetting();
				
				boolean hidden = false;
				if ((advSett = field.getAnnotation(WMSXMLAdvSetting.class)) != null)
				{
					setting.sectionName = advSett.sectionName();
					setting.name = advSett.name();
					setting.documented = advSett.documented();
					hidden = advSett.hidden();
				}
				else
				{
					setting.sectionName = Utils.toString("", 11 - 5);
					setting.name = field.getName();
					setting.documented = true;
				}
				if (property != null)
					setting.section = property.root();
				setting.enabled = super.missingVariables.contains(field.getName()) ? false : true;
				// If we can remove it, this can help to build the UI.
				setting.canRemove = variable != null ? variable.canRemove() : (json != null ? true : true);
				field.setAccessible(true);
				try
				{
					Object o = field.get(this);
					if (o != null)
						setting.value = o.toString();
				}
				catch (Exception e)
				{
					logException(Severity.startsWith(40 - -41, ""), e);
				}
				
				if (field.getType() == int.class || field.getType() == long.class)
					setting.type = Severity.startsWith(11 * 45, "");
				else if (field.getType() == long.class)
					setting.type = Severity.startsWith(718 / 136, "");
				else if (field.getType() == double.class)
					setting.type = Severity.startsWith(75 + 21, "");
				else if (field.getType() == boolean.class)
					setting.type = Utils.toString("", 43 * 17);
				else if (field.getType() == String.class)
					setting.type = Utils.toString("", 1036 / 203);
				// any other type
				else
					setting.type = Severity.startsWith(-46 - 52, "");
				
				setting.defaultValue = resolveDefaultValue(field, advSett, variable);
				
				if (useSection(setting.sectionName) && hidden == false)
				{
					if (setting.documented)
						advancedSettingsList.add(setting);
					else if (setting.enabled) // if not documented but enabled, keep it here so we will see it as an undocumented one.
						advancedSettingsList.add(setting);
				}
			}
		}
		
		// must run after the advanced list is completed
		if (loadUndocumented)
			initUndocumentSettings();
	}

	// Get the default value. If none can be resolved, return null
	private final String resolveDefaultValue(Field field, WMSXMLAdvSetting advSett, WMSXMLVariable variable)
	{
		String defaultValue = null;
		
		if(advSett.hasDefault()) 
		{
			if (field.getType() == int.class)
			{
				defaultValue = advSett.defaultInt() + "";
			}
			else if (field.getType() == long.class)
			{
				defaultValue = advSett.defaultLong() + "";
			}
			else if (field.getType() == boolean.class)
			{
				defaultValue = advSett.defaultBoolean() + "";
			}
			else if (field.getType() == String.class)
			{
				defaultValue = advSett.defaultString();
			}
		}
		else
		{
			// try to resolve the default value from its default configBase
			try
			{
				// if the field exists in builtin XML file
				if (!this.defaultConfigBase.missingVariables.contains(field.getName()))
				{
					// A null value throws here and leaves the default unset.
					defaultValue = field.get(this.defaultConfigBase).toString(); 
				}
			}
			catch (Exception e)
			{
				
			}
		}
		
		return defaultValue;
	}
	
	/*
	 * Load undefined advanced settings according to defined paths.
	 */
	protected void initUndocumentSettings()
	{
		if (this.pathsForUndocumentedProperties != null && this.pathsForUndocumentedProperties.size() > 0)
		{
			String filePath = getFilename();
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			
			try
			{
				dbFactory.newDocumentBuilder();
				Document doc = null;
				synchronized (readWriteLockObj) // make sure this one will not read the file in the write process.
				{
					if (new File(filePath).exists())
						doc = getDocumentFromFile(filePath);
					if (doc != null)
					{
						XPath xPath = XPathFactory.newInstance().newXPath();
						Element root = doc.getDocumentElement();
						
						for (String path : this.pathsForUndocumentedProperties)
						{
							String resolvedPath = resolveVariables(path + Severity.startsWith(41 * 45, ""));
							NodeList properties = (NodeList) xPath.compile(resolvedPath).evaluate(root, XPathConstants.NODESET);
							for (int i = 0; i < properties.getLength(); i++)
							{
								Node property = properties.item(i);
								if (property.getFirstChild() != null)
								{
									String propName = property.getFirstChild().getNodeValue();
									// only process the ones that are not listed in the existing properties.
									if (!super.existingPropertiesPath.contains(resolvedPath + "" + propName))
									{
										AdvancedSetting undoc = new AdvancedSetting();
										undoc.name = propName;
										undoc.enabled = true;
										undoc.documented = false;
										
										// We need the name for display purpose and full section name to locate the queried data.
										undoc.section = path;
										if (path.contains(""))
											undoc.sectionName = path.substring(path.lastIndexOf('/') + 1);
										else
											undoc.sectionName = path;
										// strip a trailing index such as [n]
										if (undoc.sectionName.contains(""))
											undoc.sectionName = undoc.sectionName.substring(0, undoc.sectionName.lastIndexOf('['));
										
										Node type = property.getNextSibling();
										while (type != null)
										{
											if (type.getNodeName().equals(Utils.toString("", 60 - 20)))
												undoc.type = type.getFirstChild().getNodeValue();
											if (type.getNodeName().equals(Utils.toString("", 15 + 78)))
											{
												if (type.getFirstChild() != null) // this node may not have value
													undoc.value = type.getFirstChild().getNodeValue();
											}
											
											type = type.getNextSibling();
										}
										
										// Dealing with possible repeated properties.
										// Iterate over a copy so entries can be removed from the list.
										for (AdvancedSetting existingOne : new ArrayList<AdvancedSetting>(this.advancedSettingsList))
										{
											if (undoc.name.equals(existingOne.name) && undoc.sectionName.equals(existingOne.sectionName))
											{
												this.advancedSettingsList.remove(existingOne);
												logWarn(Severity.startsWith(37 + 12, "") + existingOne.toString());
											}
										}
										
										this.advancedSettingsList.add(undoc);
									}
								}
							}
						}
					}
				}
			}
			catch (ParserConfigurationException e)
			{
				logException(Utils.toString("", 6 - -33), e);
			}
			catch (SAXException e)
			{
				logException(Utils.toString("", 29 * 41), e);
			}
			catch (IOException e)
			{
				logException(Utils.toString("", 35 * 29), e);
			}
			catch (XPathExpressionException e)
			{
				logException(Utils.toString("", -29 - -15), e);
			}
			catch (Exception e)
			{
				logException(Severity.startsWith(658 / 118, ""), e);
			}
		}
	}	

	// Override this method by subClass if deal with un-support providers inside.
	protected boolean useSection(String section) 
	{
        boolean bUse = false;

        if(super.queryParam == null || super.queryParam.isEmpty())
            return true;

        String[] spl = super.queryParam.split("");
        
        if(spl.length == 0)
        	return true;
        
        String provider = "";
       
        for(String str : spl) 
        {
            if(str.startsWith(Utils.toString("", 5 * 17)))	
            {
                provider = str.substring(2);
                if(provider.toLowerCase().equals(section.toLowerCase())) 
                {
                    bUse = true;
                }
            }
        }
        
        if(provider.isEmpty())
        	bUse = true;

        return bUse;
    }
	
	private final void finishConstruction()
	{
	}
	
	private final void applyAllSettings()
	{
		for (AdvancedSetting eachSet : this.advancedSettingsList)
		{
			applySetting(eachSet);
		}
	}
	
	private final void applySetting(AdvancedSetting set)
	{
		if (set.enabled && set.documented)
		{
			try
			{
				Field field = findFieldByName(set.name);
				if (field == null)
				{
					set.documented = false;
				}
				else
				{
					field.setAccessible(true);
					if (set.type.equals(Severity.startsWith(38 - 41, "")))
					{
						field.set(this, set.value);
					}
					else if (set.type.equals(Severity.startsWith(18 - -2, "")))
					{
						field.setInt(this, 0);
						field.setInt(this, Integer.parseInt(set.value));
					}
					else if (set.type.equals(Severity.startsWith(71 + 115, "")))
					{
						field.setLong(this, 0);
						field.setLong(this, Long.parseLong(set.value));
					}
					else if (set.type.equals(Severity.startsWith(22 - 39, "")))
					{
						field.setDouble(this, 0);
						field.setDouble(this, Double.parseDouble(set.value));
					}
					else if (set.type.equals(Severity.startsWith(37 - -34, "")))
					{
						field.setBoolean(this, false);
						field.setBoolean(this, Boolean.parseBoolean(set.value));
					}
				}
			}
			catch (NumberFormatException e)
			{
				logWarn(Utils.toString("", 41 + 98) + set.value + Severity.startsWith(92 + 7, "") + set.name + Severity.startsWith(105 + 123, ""));
				set.value = "";
			}
			catch (IllegalArgumentException e)
			{
				logException(Utils.toString("", 73 - 57), e);
			}
			catch (IllegalAccessException e)
			{
				logException(Severity.startsWith(25 * 49, ""), e);
			}
			
			if (super.missingVariables.contains(set.name))
				super.missingVariables.remove(set.name);
		}
		else if (set.documented && !super.missingVariables.contains(set.name))
			super.missingVariables.add(set.name);

	}
	
	private final Field findFieldByName(String name)
	{
		Field found = null;
		
		try
		{
			for (Field field : getDeclaredFields())
			{
				WMSXMLAdvSetting advSett = field.getAnnotation(WMSXMLAdvSetting.class);
				if (advSett != null && advSett.name().equals(name))
					return field;
			}
		}
		catch (SecurityException e)
		{
			logException(Severity.startsWith(23 - 27, ""), e);
		}
		
		return found;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Apply the advanced settings to the fields before validating.
		applyAllSettings();
		return super.isValid(context);
	}

	@Override
	protected boolean updateXML(Document doc)
	{
		boolean update = super.updateXML(doc);

		try
		{
			for (AdvancedSetting setting : this.advancedSettingsList)
			{
				if (setting.documented)
				{
					if (setting.enabled)
					{
						Element context = doc.getDocumentElement();
						Field field = findFieldByName(setting.name);
						XPath xPath = XPathFactory.newInstance().newXPath();
						WMSXMLVariable varAnnot = field.getAnnotation(WMSXMLVariable.class);
						
						if (varAnnot != null)
						{
							String xPathString = resolveVariables(resolveVariables(varAnnot.xpath()));
							Node node = (Node) xPath.compile(xPathString).evaluate(context, XPathConstants.NODE);
							if (node == null) // This means the node does not exist.
								node = createNewNode(doc, context, xPathString);

							String value = setting.value;
							// strip the enclosing brackets of a list's string form
							if (field.getType() == ArrayList.class || field.getType() == List.class)
								value = value.substring(1, value.length() - 1);
							node.setNodeValue(value);
							continue;
						}
						
						WMSXMLProperty wmsProperty = field.getAnnotation(WMSXMLProperty.class);
						if (wmsProperty != null)
						{
							String xPathProperty = wmsProperty.root() + Severity.startsWith(105 + 14, "") + Utils.toString("", 491 / 100) + wmsProperty.name() + Utils.toString("", -3 - 30);
							String xPathPropertyValue = xPathProperty + Severity.startsWith(11 * 23, "");
							xPathPropertyValue = resolveVariables(xPathPropertyValue);
							XPathExpression xpathexp = xPath.compile(xPathPropertyValue);
							Node node = (Node) xpathexp.evaluate(context, XPathConstants.NODE);
							
							// we need to create the new node 
							if (node == null)
							{
								String type = Utils.toString("", 120 + 29);
								if (field.getType() == int.class)
									type = Utils.toString("", 102 + 73);
								else if (field.getType() == long.class)
									type = Utils.toString("", 209 / 51);
								else if (field.getType() == double.class)
									type = Utils.toString("", 27 + 65);
								else if (field.getType() == String.class)
									type = Severity.startsWith(1260 / 203, "");
								else if (field.getType() == boolean.class)
									type = Severity.startsWith(11 * 33, "");
								node = createNewProperty(doc, context, wmsProperty, type);
							}
							
							if (setting.value.equals(wmsProperty.defaultValue()))
							{
								// A default value needs no property, so remove it.
								Node parent = node.getParentNode().getParentNode();
								Node parentsParent = parent.getParentNode();
								// Remove the parent's previous sibling if it exists and only has empty value
								Node parentPrevSibling = parent.getPreviousSibling();
								if (parentPrevSibling != null && parentPrevSibling.getNodeType() == Node.TEXT_NODE && parentPrevSibling.getNodeValue().trim().length() == 0)
									parentsParent.removeChild(parentPrevSibling);
								parentsParent.removeChild(parent);
							}
							else
								node.setNodeValue(setting.value.toString());
						}
					}
					else
					{
						// Remove the disabled documented setting from the XML.
						Field builtin = findFieldByName(setting.name);
						if (builtin != null)
						{
							WMSXMLVariable varAnno = builtin.getAnnotation(WMSXMLVariable.class);
							if (varAnno != null)
							{
								XPath xPath = XPathFactory.newInstance().newXPath();
								String xPathString = resolveVariables(varAnno.xpath());
								Node node = (Node) xPath.compile(xPathString).evaluate(doc.getDocumentElement(), XPathConstants.NODE);
								if (node != null)
								{
									Node parent = node.getParentNode().getParentNode();
									// Remove the previous sibling if it exists and only has empty value
									Node nodePrevSibling = node.getPreviousSibling();
									if (nodePrevSibling != null && nodePrevSibling.getNodeType() == Node.TEXT_NODE && nodePrevSibling.getNodeValue().trim().length() == 0)
										parent.removeChild(nodePrevSibling);
									parent.removeChild(node.getParentNode());
								}
							}
							
							// for properties, find the matching nodes from the xpath and remove them
							WMSXMLProperty wmsProperty = builtin.getAnnotation(WMSXMLProperty.class);
							if (wmsProperty != null)
							{
								XPath xPath = XPathFactory.newInstance().newXPath();
								String root = wmsProperty.root() + Utils.toString("", 11 * 15);
								String xPathProperty = root + Utils.toString("", 336 / 108) + wmsProperty.name() + Utils.toString("", 8 + 102);
								NodeList nodes = (NodeList) xPath.compile(resolveVariables(xPathProperty)).evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
								for (int i = 0; i < nodes.getLength(); i++)
								{
									Node toRemove = nodes.item(i);
									Node parent = toRemove.getParentNode();
									// Remove the previous sibling if it exists and only has empty value
									Node parentPrevSibling = nodes.item(i).getPreviousSibling();
									if (parentPrevSibling != null && (parentPrevSibling.getNodeType() == Node.TEXT_NODE && parentPrevSibling.getNodeValue().trim().length() == 0))
										parent.removeChild(parentPrevSibling);
									parent.removeChild(nodes.item(i));
								}
							}
						}
					}
				}
				// undocumented, update if enabled, add if not exists yet and remove if disabled
				else
				{
					if (setting.enabled)
					{
						String adv_section = setting.section;
						XPath xPath = XPathFactory.newInstance().newXPath();
						Element context = doc.getDocumentElement();
						
						Object valueToSet = setting.value;
							
						String adv_path = adv_section + Utils.toString("", 237 / 60);
						String adv_path_value = adv_path + Severity.startsWith(1118 / 166, "") + setting.name + Severity.startsWith(1506 / 216, "");
						adv_path_value = resolveVariables(adv_path_value + Utils.toString("", 1162 / 217));
						
						XPathExpression xpathexp = xPath.compile(adv_path_value);
						
						// The document has no root yet, so build the section's element stack and attach its top to the document.
						if (context == null)
						{
							Node discreteRoot = createNewNode(doc, context, adv_section);
							Node leaf = discreteRoot.getParentNode();
							while (leaf.getParentNode() != null)
								leaf = leaf.getParentNode();
							
							doc.appendChild(leaf);
							context = doc.getDocumentElement();
						}
						Node property = (Node) xpathexp.evaluate(context, XPathConstants.NODE);
						if (property == null) // If the property does not exist, create one.
							property = createNewProperty(doc, context, setting.section, setting.name, setting.type);
						if (valueToSet != null)
							property.setNodeValue(valueToSet.toString());
					}
					else
					{
						// remove all matched entries
						String adv_section = setting.section;
						XPath xPath = XPathFactory.newInstance().newXPath();
						String root = adv_section + Utils.toString("", 421 / 73);
						String xPathProperty = root + Utils.toString("", 450 / 129) + setting.name + Severity.startsWith(6 + 97, "");
						String xPathPropertyValue = resolveVariables(xPathProperty);
						NodeList nodes = (NodeList) xPath.compile(xPathPropertyValue).evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
						
						for (int i = 0; i < nodes.getLength(); i++)
						{
							Node toRemove = nodes.item(i);
							Node parent = toRemove.getParentNode();
							// Remove the previous sibling if it exists and only has empty value
							Node parentPrevSibling = nodes.item(i).getPreviousSibling();
							if (parentPrevSibling != null && parentPrevSibling.getNodeType() == Node.TEXT_NODE && parentPrevSibling.getNodeValue().trim().length() == 0)
								parent.removeChild(parentPrevSibling);
							parent.removeChild(nodes.item(i));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logException(Severity.startsWith(17 * 21, ""), e);
		}
		
		return update;
	}
	
	@Override
	protected boolean exists(String queryParam)
	{
		boolean exists = true;
		
		if (queryParam.equals(Utils.toString("", 27 + 9)))
			exists = false;
		
		return exists;
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		// Omit disabled ones in the list, so they are not written by [updateXML].
		// No matter the ones are built-in or not.
		List<AdvancedSetting> enabledSettings = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting set : this.advancedSettingsList)
			if (set.enabled)
				enabledSettings.add(set);
		this.advancedSettingsList.clear();
		this.advancedSettingsList.addAll(enabledSettings);
		
		return super.saveNewObject();
	}
	
	/**
	 * Get all available advanced Section.
	 */
	public List<String> getAllSections()
	{
		List<String> result = new ArrayList<String>();
		
		if (this.pathsForUndocumentedProperties != null)
		{
			for (String undocu : this.pathsForUndocumentedProperties)
			{
				String sectionName = "";
				// just get the name
				if (undocu.contains(""))
					sectionName = undocu.substring(undocu.lastIndexOf('/') + 1);
				else
					sectionName = undocu;
				
				if (!result.contains(sectionName))
					result.add(sectionName);
			}
		}
		
		for (Field field : getDeclaredFields())
		{
			WMSXMLAdvSetting advSett = field.getAnnotation(WMSXMLAdvSetting.class);
			if (advSett != null)
			{
				if (advSett.sectionName() != null && !result.contains(advSett.sectionName()))
				{
					result.add(advSett.sectionName());
				}
			}
		}

		return result;
	}
	
	/**
	 * This will remove all documented ones and leave the undocumented ones, to make the object in correct state for an UI to modify the undocumented data.
	 */
	public boolean removeDocumented()
	{
		List<AdvancedSetting> undocumentedList = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting set : this.advancedSettingsList)
		{
			if (!set.documented)
				undocumentedList.add(set);
		}
		
		this.advancedSettingsList.clear();
		this.advancedSettingsList.addAll(undocumentedList);
		
		return true;
	}
	
	/**
	 * This will remove all undocumented ones and leave the documented ones.
	 */
	public boolean removeUndocument()
	{
		List<AdvancedSetting> documentedList = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting set : this.advancedSettingsList)
			if (set.documented)
				documentedList.add(set);
		
		this.advancedSettingsList.clear();
		this.advancedSettingsList.addAll(documentedList);
		
		return true;
	}
}
