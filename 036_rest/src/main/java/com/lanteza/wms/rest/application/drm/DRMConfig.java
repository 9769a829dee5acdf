/*
 * Holds the DRM settings of one application and moves them between JSON for the REST layer,
 * XStream XML and the application's XML file, as set out by the class annotations. Loading first
 * copies license type and in-use state from the thread's server-status object when a class lookup
 * succeeds, and then defers to the base loader. Validation adds key-server checks on top of the
 * base rules. Saving reads vhost and application name, refreshes the application info cache, and
 * then defers to the base save. Three static module descriptors are shared by all instances and
 * built once by initModules, which each constructor calls.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.application.modules.Module;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

/**
 * Jackson field auto-detection is turned off, so only members marked with JsonProperty appear in
 * JSON. The WMSConfig annotation ties this type to a REST path with server, vhost and appName
 * placeholders, to GET and PUT, and to the application XML file.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/drm", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class DRMConfig extends ApplicationConfigBase
{
	/**
	 * Has no WMSXMLProperty mapping; loadXMLNode fills it from the server status when the class
	 * lookup there succeeds.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;
	
	/**
	 * Like licenseType, set from the server status in loadXMLNode rather than from a mapped XML
	 * property.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;
	
	@JsonProperty("ezDRMUsername")
	@XStreamAlias("EZDRMUsername")
	@WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")
	protected String drmEZDRMUsername;
	
	@JsonProperty("ezDRMPassword")
	@XStreamAlias("EZDRMPassword")
	@WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")
	protected String drmEZDRMPassword;

	@JsonProperty("buyDRMUserKey")
	@XStreamAlias("BuyDRMUserKey")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMUserKey", defaultValue = "")
	protected String drmBuyDRMUserKey;		
	
	@JsonProperty("buyDRMProtectSmoothStreaming")
	@XStreamAlias("BuyDRMProtectSmoothStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectSmoothStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectSmoothStreaming;	

	@JsonProperty("buyDRMProtectCupertinoStreaming")
	@XStreamAlias("BuyDRMProtectCupertinoStreaming") 
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectCupertinoStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectCupertinoStreaming;	

	@JsonProperty("buyDRMProtectMpegDashStreaming")
	@XStreamAlias("BuyDRMProtectMpegDashStreaming") 
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectMpegDashStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectMpegDashStreaming;	
	
	@JsonProperty("verimatrixProtectCupertinoStreaming")
	@XStreamAlias("VerimatrixProtectCupertinoStreaming")  
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectCupertinoStreaming", defaultValue = "false")
	protected boolean drmVerimatrixProtectCupertinoStreaming;

	@JsonProperty("verimatrixCupertinoKeyServerIpAddress")
	@XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")  
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerIpAddress", defaultValue = "")
	protected String drmVerimatrixCupertinoKeyServerIpAddress;	
	
	/**
	 * The default of 0 fails the port check in isValid whenever the matching protect flag is true,
	 * so enabling protection also needs a port of 1 or more.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerPort")
	@XStreamAlias("VerimatrixCupertinoKeyServerPort")  
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerPort", defaultValue = "0")
	protected int drmVerimatrixCupertinoKeyServerPort;	
	
	@JsonProperty("verimatrixCupertinoVODPerSessionKeys")
	@XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")  
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoVODPerSessionKeys", defaultValue = "false")
	protected boolean drmVerimatrixCupertinoVODPerSessionKeys;

	@JsonProperty("verimatrixProtectSmoothStreaming")
	@XStreamAlias("VerimatrixProtectSmoothStreaming")  
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectSmoothStreaming", defaultValue = "false")
	protected boolean drmVerimatrixProtectSmoothStreaming;

	@JsonProperty("verimatrixSmoothKeyServerIpAddress")
	@XStreamAlias("VerimatrixSmoothKeyServerIpAddress")  
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerIpAddress", defaultValue = "")
	protected String drmVerimatrixSmoothKeyServerIpAddress;
	
	@JsonProperty("verimatrixSmoothKeyServerPort")
	@XStreamAlias("VerimatrixSmoothKeyServerPort")  
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerPort", defaultValue = "0")
	protected int drmVerimatrixSmoothKeyServerPort;	

	@JsonProperty("cupertinoEncryptionAPIBased")
	@XStreamAlias("CupertinoEncryptionAPIBased")  
	@WMSXMLProperty(root = "/Root/Application", name = "cupertinoEncryptionAPIBased", defaultValue = "false")
	protected boolean cupertinoEncryptionAPIBased;	
	
	/**
	 * A nested config object carried through JSON and XStream under its alias; it has no
	 * WMSXMLProperty mapping of its own.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamAlias("BuyDRMStreamMaps")
	protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;
	
	@JsonProperty("verimatrixStreamMaps")
	@XStreamAlias("VerimatrixStreamMaps")  
	protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

	/**
	 * Static, so each DRMConfig instance sees the same descriptor; XStreamOmitField keeps it out
	 * of XStream output.
	 */
	@XStreamOmitField
	public static Module drmEZDRMMod = null;

	@XStreamOmitField
	public static Module drmBUYDRMMod = null;

	@XStreamOmitField
	public static Module drmVerimatrixMod = null;

	/**
	 * initModules runs after the base constructor; only the first call in the process builds the
	 * shared descriptors.
	 */
	public DRMConfig()
	{
		super();
		initModules();
	}

	/**
	 * Same as the no-argument constructor, but the base class also gets the vhost and application
	 * name.
	 */
	public DRMConfig(String vhost, String appName)
	{
		super(vhost, appName);
		initModules();
	}

	/**
	 * @return the licenseType
	 */
	public String getLicenseType()
	{
		return licenseType;
	}

	/**
	 * @param licenseType the licenseType to set
	 */
	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	/**
	 * @return the inUse
	 */
	public boolean isInUse()
	{
		return inUse;
	}

	/**
	 * @param inUse the inUse to set
	 */
	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}

	/**
	 * @return the drmEZDRMUsername
	 */
	public String getDrmEZDRMUsername()
	{
		return drmEZDRMUsername;
	}

	/**
	 * @param drmEZDRMUsername the drmEZDRMUsername to set
	 */
	public void setDrmEZDRMUsername(String drmEZDRMUsername)
	{
		this.drmEZDRMUsername = drmEZDRMUsername;
	}

	/**
	 * @return the drmEZDRMPassword
	 */
	public String getDrmEZDRMPassword()
	{
		return drmEZDRMPassword;
	}

	/**
	 * @param drmEZDRMPassword the drmEZDRMPassword to set
	 */
	public void setDrmEZDRMPassword(String drmEZDRMPassword)
	{
		this.drmEZDRMPassword = drmEZDRMPassword;
	}

	/**
	 * @return the drmBuyDRMUserKey
	 */
	public String getDrmBuyDRMUserKey()
	{
		return drmBuyDRMUserKey;
	}

	/**
	 * @param drmBuyDRMUserKey the drmBuyDRMUserKey to set
	 */
	public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey)
	{
		this.drmBuyDRMUserKey = drmBuyDRMUserKey;
	}

	/**
	 * @return the drmBuyDRMProtectSmoothStreaming
	 */
	public boolean isDrmBuyDRMProtectSmoothStreaming()
	{
		return drmBuyDRMProtectSmoothStreaming;
	}

	/**
	 * @param drmBuyDRMProtectSmoothStreaming the drmBuyDRMProtectSmoothStreaming to set
	 */
	public void setDrmBuyDRMProtectSmoothStreaming(boolean drmBuyDRMProtectSmoothStreaming)
	{
		this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
	}

	/**
	 * @return the drmBuyDRMProtectCupertinoStreaming
	 */
	public boolean isDrmBuyDRMProtectCupertinoStreaming()
	{
		return drmBuyDRMProtectCupertinoStreaming;
	}

	/**
	 * @param drmBuyDRMProtectCupertinoStreaming the drmBuyDRMProtectCupertinoStreaming to set
	 */
	public void setDrmBuyDRMProtectCupertinoStreaming(boolean drmBuyDRMProtectCupertinoStreaming)
	{
		this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
	}

	/**
	 * @return the drmBuyDRMProtectMpegDashStreaming
	 */
	public boolean isDrmBuyDRMProtectMpegDashStreaming()
	{
		return drmBuyDRMProtectMpegDashStreaming;
	}

	/**
	 * @param drmBuyDRMProtectMpegDashStreaming the drmBuyDRMProtectMpegDashStreaming to set
	 */
	public void setDrmBuyDRMProtectMpegDashStreaming(boolean drmBuyDRMProtectMpegDashStreaming)
	{
		this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
	}

	/**
	 * @return the buyDRMStreamMapObject
	 */
	public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject()
	{
		return buyDRMStreamMapObject;
	}

	/**
	 * @param buyDRMStreamMapObject the buyDRMStreamMapObject to set
	 */
	public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject)
	{
		this.buyDRMStreamMapObject = buyDRMStreamMapObject;
	}

	/**
	 * @return the drmVerimatrixProtectCupertinoStreaming
	 */
	public boolean isDrmVerimatrixProtectCupertinoStreaming()
	{
		return drmVerimatrixProtectCupertinoStreaming;
	}

	/**
	 * @param drmVerimatrixProtectCupertinoStreaming the drmVerimatrixProtectCupertinoStreaming to set
	 */
	public void setDrmVerimatrixProtectCupertinoStreaming(boolean drmVerimatrixProtectCupertinoStreaming)
	{
		this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
	}

	/**
	 * @return the drmVerimatrixCupertinoKeyServerIpAddress
	 */
	public String getDrmVerimatrixCupertinoKeyServerIpAddress()
	{
		return drmVerimatrixCupertinoKeyServerIpAddress;
	}

	/**
	 * @param drmVerimatrixCupertinoKeyServerIpAddress the drmVerimatrixCupertinoKeyServerIpAddress to set
	 */
	public void setDrmVerimatrixCupertinoKeyServerIpAddress(String drmVerimatrixCupertinoKeyServerIpAddress)
	{
		this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
	}

	/**
	 * @return the drmVerimatrixCupertinoKeyServerPort
	 */
	public int getDrmVerimatrixCupertinoKeyServerPort()
	{
		return drmVerimatrixCupertinoKeyServerPort;
	}

	/**
	 * @param drmVerimatrixCupertinoKeyServerPort the drmVerimatrixCupertinoKeyServerPort to set
	 */
	public void setDrmVerimatrixCupertinoKeyServerPort(int drmVerimatrixCupertinoKeyServerPort)
	{
		this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
	}

	/**
	 * @return the drmVerimatrixCupertinoVODPerSessionKeys
	 */
	public boolean isDrmVerimatrixCupertinoVODPerSessionKeys()
	{
		return drmVerimatrixCupertinoVODPerSessionKeys;
	}

	/**
	 * @param drmVerimatrixCupertinoVODPerSessionKeys the drmVerimatrixCupertinoVODPerSessionKeys to set
	 */
	public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean drmVerimatrixCupertinoVODPerSessionKeys)
	{
		this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
	}

	/**
	 * @return the drmVerimatrixProtectSmoothStreaming
	 */
	public boolean isDrmVerimatrixProtectSmoothStreaming()
	{
		return drmVerimatrixProtectSmoothStreaming;
	}

	/**
	 * @param drmVerimatrixProtectSmoothStreaming the drmVerimatrixProtectSmoothStreaming to set
	 */
	public void setDrmVerimatrixProtectSmoothStreaming(boolean drmVerimatrixProtectSmoothStreaming)
	{
		this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
	}

	/**
	 * @return the drmVerimatrixSmoothKeyServerIpAddress
	 */
	public String getDrmVerimatrixSmoothKeyServerIpAddress()
	{
		return drmVerimatrixSmoothKeyServerIpAddress;
	}

	/**
	 * @param drmVerimatrixSmoothKeyServerIpAddress the drmVerimatrixSmoothKeyServerIpAddress to set
	 */
	public void setDrmVerimatrixSmoothKeyServerIpAddress(String drmVerimatrixSmoothKeyServerIpAddress)
	{
		this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
	}

	/**
	 * @return the drmVerimatrixSmoothKeyServerPort
	 */
	public int getDrmVerimatrixSmoothKeyServerPort()
	{
		return drmVerimatrixSmoothKeyServerPort;
	}

	/**
	 * @param drmVerimatrixSmoothKeyServerPort the drmVerimatrixSmoothKeyServerPort to set
	 */
	public void setDrmVerimatrixSmoothKeyServerPort(int drmVerimatrixSmoothKeyServerPort)
	{
		this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
	}

	public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject()
	{
		return verimatrixStreamMapObject;
	}

	public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject)
	{
		this.verimatrixStreamMapObject = verimatrixStreamMapObject;
	}

	/**
	 * @return the cupertinoEncryptionAPIBased
	 */
	public boolean isCupertinoEncryptionAPIBased()
	{
		return cupertinoEncryptionAPIBased;
	}

	/**
	 * @param cupertinoEncryptionAPIBased the cupertinoEncryptionAPIBased to set
	 */
	public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased)
	{
		this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
	}

	/*
	 * Returns the declared fields, leaving out those whose name has both the
	 * filtered prefix and the filtered suffix
	 * @see com.lanteza.wms.rest.application.ApplicationConfigBase#getDeclaredFields()
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		// Reflection on this.getClass() returns only the fields declared on the runtime class, not
		// inherited ones.
		List<Field> fieldList = Arrays.asList(this.getClass().getDeclaredFields());
		List<Field> newfieldList = new ArrayList<Field>();

		for (Field field : fieldList)
		{
			// A field is dropped only when its name has both the prefix and the suffix; a name
			// with just one of them is kept.
			if (!(field.getName().startsWith(Severity.lastIndexOf(27, "")) && field.getName().endsWith(Utils.insert("", 51))))
			{
				newfieldList.add(field);
			}
		}
		
		// Passing a correctly sized array lets toArray fill it directly and return it.
		return newfieldList.toArray(new Field[newfieldList.size()]);
	}

	/**
	 * Each descriptor is built only while its static field is still null, so later calls leave
	 * existing descriptors and any changes made to them as they are.
	 */
	public static void initModules()
	{
		if (drmEZDRMMod == null)
		{
			drmEZDRMMod = new Module();
			drmEZDRMMod.setName(Severity.lastIndexOf(1891, ""));
			// All three descriptors get the same order value, 999.
			drmEZDRMMod.setOrder(999);
			drmEZDRMMod.setDescription(Severity.lastIndexOf(-54, ""));
			drmEZDRMMod.setClassName(Severity.lastIndexOf(3465, ""));
		}

		if (drmBUYDRMMod == null)
		{
			drmBUYDRMMod = new Module();
			drmBUYDRMMod.setName(Severity.lastIndexOf(3, ""));
			drmBUYDRMMod.setOrder(999);
			drmBUYDRMMod.setDescription(Utils.insert("", 189));
			drmBUYDRMMod.setClassName(Utils.insert("", 4));
		}

		if (drmVerimatrixMod == null)
		{
			drmVerimatrixMod = new Module();
			drmVerimatrixMod.setName(Severity.lastIndexOf(77, ""));
			drmVerimatrixMod.setOrder(999);
			drmVerimatrixMod.setDescription(Severity.lastIndexOf(5, ""));
			drmVerimatrixMod.setClassName(Utils.insert("", 5));
		}
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Starts from the base result so base errors are kept; the checks below can only turn true
		// into false.
		boolean bValid = super.isValid(context);

		// Because && binds tighter than ||, the checks run when saveFieldList is null or when it
		// holds both names; with a list that holds only one of them, the checks are skipped.
		if (saveFieldList == null || saveFieldList.contains(Utils.insert("", 69)) && saveFieldList.contains(Utils.insert("", -10)))
		{
			// Address and port are checked separately and neither returns early, so both errors
			// can be reported together. For example, a true flag with an empty address and port 0
			// adds two messages and the method returns false.
			if (drmVerimatrixProtectCupertinoStreaming)
			{
				//check if there is a value in drmVerimatrixCupertinoKeyServerIpAddress and drmVerimatrixCupertinoKeyServerPort
				if (drmVerimatrixCupertinoKeyServerIpAddress == null || drmVerimatrixCupertinoKeyServerIpAddress.length() < 1)
				{
					// An address that is null or has length 0 counts as missing; an address of
					// only spaces has length above 0 and passes.
					addErrorMessage(context, Utils.insert("", 5), "");
					bValid = false;
				}
				
				// Any port below 1, including 0 and negative values, is rejected; no upper limit
				// is checked here.
				if (drmVerimatrixCupertinoKeyServerPort < 1)
				{
					addErrorMessage(context, Severity.lastIndexOf(76, ""), "");
					bValid = false;
				}
			}

			// Same pair of checks as above, applied to the second key server's address and port
			// under its own protect flag.
			if (drmVerimatrixProtectSmoothStreaming)
			{
				//check if there is a value in drmVerimatrixSmoothKeyServerIpAddress and drmVerimatrixSmoothKeyServerPort
				if (drmVerimatrixSmoothKeyServerIpAddress == null || drmVerimatrixSmoothKeyServerIpAddress.length() < 1)
				{
					addErrorMessage(context, Severity.lastIndexOf(112, ""), "");
					bValid = false;
				}
				
				if (drmVerimatrixSmoothKeyServerPort < 1)
				{
					addErrorMessage(context, Utils.insert("", 71), "");
					bValid = false;
				}
			}
		}

		return bValid;
	}

	@Override
	public boolean hasWarnings()
	{
		// Adds no warning checks of its own and returns the base result unchanged.
		boolean bWarnings = super.hasWarnings();
		return bWarnings;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// vhost and appName are refreshed from the object's string variables first, because the
		// cache update below is keyed on them.
		this.vhost = getStringVariable(Severity.lastIndexOf(86, ""));
		this.appName = getStringVariable(Severity.lastIndexOf(-47, ""));

		// The cache is updated before the base save runs, so it holds this object even if the base
		// save then throws.
		ApplicationsConfig.updateAppplicationInfoCache(this.vhost, this.appName, this);
		
		return super.saveObject();
	}
	
	@Override
	public boolean loadXMLNode(Node root, String defaultFilename)
	{
		boolean bLoadedXML = false;
		
		try
		{
			// If Class.forName throws ClassNotFoundException, the license and in-use assignments
			// below are skipped and both fields keep their current values; the base XML load still
			// runs.
			String classNames = Utils.insert("", 765);
			Class.forName(classNames);
			ServerStatusConfig serverStatusConfig = ServerStatusConfig.getThreadLocalObject(); 			
			
			// When the server reports DRM as licensed, its license type is copied; otherwise
			// licenseType gets a fixed string.
			if(serverStatusConfig.isDrmLicensed())
				licenseType = serverStatusConfig.getLicenseType();
			else
				licenseType = Severity.lastIndexOf(243, "");
			
			// inUse is set from the server status whether or not DRM is licensed.
			inUse = serverStatusConfig.isDrmInUse();	
		}
		catch (ClassNotFoundException e)
		{
			// do nothing
		}
		
		// Runs after the try block in every case, so the mapped XML properties load even when the
		// license lookup was skipped.
		bLoadedXML = super.loadXMLNode(root, defaultFilename);
		
		return bLoadedXML;
	}

	public static DRMConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity clientSecurity)
	{
		// Two keys are mapped to the vhost and the application name; getUrl builds the request URL
		// from these and the class.
		HashMap<String, String> args = new HashMap<String, String>();
		args.put(Utils.insert("", 6), vhost);
		args.put(Utils.insert("", 5), appName);
		String url = getUrl(args, DRMConfig.class);

		// The generic fetch is given DRMConfig.class, and its result is cast back to DRMConfig.
		return (DRMConfig) getObjectFromREST(url, DRMConfig.class, clientSecurity);
	}
}
