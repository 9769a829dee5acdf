/*
 * Holds an application's DRM settings for the REST endpoint declared on the class, and maps each
 * field to JSON, XStream and, where annotated, Application.xml properties. Both constructors call
 * initModules, which creates three shared static ModuleConfig descriptors the first time they are
 * needed. On load, loadXMLNode fills the status-only fields licenseType and inUse from the
 * thread's ServerStatusConfig and then lets the base class read the XML values. On save, isValid
 * checks the key-server settings, and saveObject refreshes the application info cache before the
 * base class persists the object. getDeclaredFields narrows the reflected field set, and
 * getObjectFromREST fetches an instance by vhost and application name.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("DRM")
@WMSDescription(
        text = "Application DRM",
        get = "Retrieves the DRM configuration for the specified Application",
        put = "Updates the DRM configuration for the specified Application"
)


@WMSConfig(
        restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm",
        restVerbs = "GET,PUT",
        xmlFilename = "Application.xml"
)
public class DRMConfig extends ApplicationConfigBase {

    @JsonProperty("licenseType")
    @XStreamAlias("LicenseType")
    protected String licenseType;

    /**
     * Also status-only; loadXMLNode copies it from the server status object's DRM in-use flag
     * before the XML values are read.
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

    /**
     * Defaults to an empty string when the property is absent; isValid treats null or empty as
     * missing whenever the matching protect flag is on.
     */
    @JsonProperty("verimatrixCupertinoKeyServerIpAddress")
    @XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerIpAddress", defaultValue = "")
    protected String drmVerimatrixCupertinoKeyServerIpAddress;

    /**
     * Defaults to 0, which isValid rejects whenever the matching protect flag is on, because it
     * requires a port of at least 1.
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


    /**
     * Same empty-string default and the same isValid rule as the other key-server address, applied
     * under the other protect flag.
     */
    @JsonProperty("verimatrixSmoothKeyServerIpAddress")
    @XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerIpAddress", defaultValue = "")
    protected String drmVerimatrixSmoothKeyServerIpAddress;

    /**
     * A default of 0 again fails isValid's port check of at least 1 once its protect flag is set.
     */
    @JsonProperty("verimatrixSmoothKeyServerPort")
    @XStreamAlias("VerimatrixSmoothKeyServerPort")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerPort", defaultValue = "0")
    protected int drmVerimatrixSmoothKeyServerPort;

    @JsonProperty("cupertinoEncryptionAPIBased")
    @XStreamAlias("CupertinoEncryptionAPIBased")
    @WMSXMLProperty(root = "/Root/Application", name = "cupertinoEncryptionAPIBased", defaultValue = "false")
    protected boolean cupertinoEncryptionAPIBased;

    @JsonProperty("buyDRMStreamMaps")
    @XStreamAlias("BuyDRMStreamMaps")
    protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;

    @JsonProperty("verimatrixStreamMaps")
    @XStreamAlias("VerimatrixStreamMaps")
    protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

    /**
     * No-arg constructor; it still makes sure the shared module descriptors exist before the
     * instance is used.
     */
    public DRMConfig() {
        super();
        initModules();
    }

    /**
     * Passes the vhost and application names to the base class, then makes sure the static module
     * descriptors exist.
     */
    public DRMConfig(String vhostName, String appName) {
        super(vhostName, appName);
        initModules();
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public String getDrmEZDRMUsername() {
        return drmEZDRMUsername;
    }

    public void setDrmEZDRMUsername(String drmEZDRMUsername) {
        this.drmEZDRMUsername = drmEZDRMUsername;
    }

    public String getDrmEZDRMPassword() {
        return drmEZDRMPassword;
    }

    public void setDrmEZDRMPassword(String drmEZDRMPassword) {
        this.drmEZDRMPassword = drmEZDRMPassword;
    }

    public String getDrmBuyDRMUserKey() {
        return drmBuyDRMUserKey;
    }

    public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey) {
        this.drmBuyDRMUserKey = drmBuyDRMUserKey;
    }

    public boolean isDrmBuyDRMProtectSmoothStreaming() {
        return drmBuyDRMProtectSmoothStreaming;
    }

    public void setDrmBuyDRMProtectSmoothStreaming(boolean drmBuyDRMProtectSmoothStreaming) {
        this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
    }

    public boolean isDrmBuyDRMProtectCupertinoStreaming() {
        return drmBuyDRMProtectCupertinoStreaming;
    }

    public void setDrmBuyDRMProtectCupertinoStreaming(boolean drmBuyDRMProtectCupertinoStreaming) {
        this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
    }

    public boolean isDrmBuyDRMProtectMpegDashStreaming() {
        return drmBuyDRMProtectMpegDashStreaming;
    }

    public void setDrmBuyDRMProtectMpegDashStreaming(boolean drmBuyDRMProtectMpegDashStreaming) {
        this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
    }

    public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject() {
        return buyDRMStreamMapObject;
    }

    public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject) {
        this.buyDRMStreamMapObject = buyDRMStreamMapObject;
    }

    public boolean isDrmVerimatrixProtectCupertinoStreaming() {
        return drmVerimatrixProtectCupertinoStreaming;
    }

    public void setDrmVerimatrixProtectCupertinoStreaming(boolean drmVerimatrixProtectCupertinoStreaming) {
        this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
    }

    public String getDrmVerimatrixCupertinoKeyServerIpAddress() {
        return drmVerimatrixCupertinoKeyServerIpAddress;
    }

    public void setDrmVerimatrixCupertinoKeyServerIpAddress(String drmVerimatrixCupertinoKeyServerIpAddress) {
        this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
    }

    public int getDrmVerimatrixCupertinoKeyServerPort() {
        return drmVerimatrixCupertinoKeyServerPort;
    }

    public void setDrmVerimatrixCupertinoKeyServerPort(int drmVerimatrixCupertinoKeyServerPort) {
        this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
    }

    public boolean isDrmVerimatrixCupertinoVODPerSessionKeys() {
        return drmVerimatrixCupertinoVODPerSessionKeys;
    }

    public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean drmVerimatrixCupertinoVODPerSessionKeys) {
        this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
    }

    public boolean isDrmVerimatrixProtectSmoothStreaming() {
        return drmVerimatrixProtectSmoothStreaming;
    }

    public void setDrmVerimatrixProtectSmoothStreaming(boolean drmVerimatrixProtectSmoothStreaming) {
        this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
    }

    public String getDrmVerimatrixSmoothKeyServerIpAddress() {
        return drmVerimatrixSmoothKeyServerIpAddress;
    }

    public void setDrmVerimatrixSmoothKeyServerIpAddress(String drmVerimatrixSmoothKeyServerIpAddress) {
        this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
    }

    public int getDrmVerimatrixSmoothKeyServerPort() {
        return drmVerimatrixSmoothKeyServerPort;
    }

    public void setDrmVerimatrixSmoothKeyServerPort(int drmVerimatrixSmoothKeyServerPort) {
        this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
    }

    public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject() {
        return verimatrixStreamMapObject;
    }

    public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject) {
        this.verimatrixStreamMapObject = verimatrixStreamMapObject;
    }

    public boolean isCupertinoEncryptionAPIBased() {
        return cupertinoEncryptionAPIBased;
    }

    public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased) {
        this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
    }

    /**
     * Overrides field discovery so that fields whose names match both the excluded prefix and
     * suffix are hidden from whatever consumes this list.
     */
    @Override
    protected Field[] getDeclaredFields() {
        // Because this.getClass() is used, a subclass instance reflects its own declared fields,
        // not DRMConfig's. Arrays.asList gives a fixed-size view, so the kept fields are collected
        // into a separate ArrayList.
        List<Field> fieldsList = Arrays.asList(this.getClass().getDeclaredFields());
        List<Field> returnedFieldList = new ArrayList<Field>();
        for (Field field : fieldsList) {
            // skip fields matching both the excluded prefix and suffix
            if (field.getName().startsWith(Utils.toString("", -13 - 28)) && field.getName().endsWith(Severity.startsWith(523 / 166, "")))
                continue;
            returnedFieldList.add(field);
        }

        // The presized array lets toArray fill it directly; if no field is kept, the result is an
        // empty array, not null.
        Field[] fields = returnedFieldList.toArray(new Field[returnedFieldList.size()]);
        return fields;
    }
    /**
     * These are static and omitted from XStream output, so the three descriptors are shared by
     * every instance and never written out with the configuration.
     */
    @XStreamOmitField
    public static ModuleConfig drmEZDRMMod = null;
    @XStreamOmitField
    public static ModuleConfig drmBUYDRMMod = null;
    @XStreamOmitField
    public static ModuleConfig drmVerimatrixMod = null;
    /**
     * Each descriptor is built only while its static field is null, so later DRMConfig
     * constructions reuse the first objects. Every descriptor gets order 999 and a name,
     * description and class name taken from Utils.toString or Severity.startsWith.
     */
    public static void initModules() {
        if (drmEZDRMMod == null) {
            drmEZDRMMod = new ModuleConfig();
            drmEZDRMMod.setName(Severity.startsWith(43 * 53, ""));
            drmEZDRMMod.setOrder(999);
            drmEZDRMMod.setDescription(Utils.toString("", -8 + 113));
            drmEZDRMMod.setClassName(Severity.startsWith(92 + 92, ""));
        }
        if (drmBUYDRMMod == null) {
            drmBUYDRMMod = new ModuleConfig();
            drmBUYDRMMod.setName(Severity.startsWith(39 * 41, ""));
            drmBUYDRMMod.setOrder(999);
            drmBUYDRMMod.setDescription(Severity.startsWith(300 / 66, ""));
            drmBUYDRMMod.setClassName(Utils.toString("", -52 - -41));
        }
        if (drmVerimatrixMod == null) {
            drmVerimatrixMod = new ModuleConfig();
            drmVerimatrixMod.setName(Severity.startsWith(17 - -55, ""));
            drmVerimatrixMod.setOrder(999);
            drmVerimatrixMod.setDescription(Severity.startsWith(32 - 47, ""));
            drmVerimatrixMod.setClassName(Utils.toString("", 606 / 119));
        }
    }

    /**
     * Starts from the base class result and only ever changes it to false, so a failure reported
     * by the base class is never cleared here.
     */
    @Override
    public boolean isValid(ConstraintValidatorContext context) {
        boolean valid = super.isValid(context);
        // The key-server checks run when the whole object is saved (saveFieldList is null) or when
        // the partial save list holds both of the names tested here; a partial save that lacks
        // either name skips them.
        if (saveFieldList == null || (saveFieldList.contains(Utils.toString("", 1054 / 187)) && saveFieldList.contains(Utils.toString("", 946 / 169)))) {
            // Address and port are checked separately, so both errors are reported together. For
            // example, with the flag on, an empty address and port 0 add two messages and the
            // method returns false.
            if (drmVerimatrixProtectCupertinoStreaming) {
                if (drmVerimatrixCupertinoKeyServerIpAddress == null || drmVerimatrixCupertinoKeyServerIpAddress.length() < 1) {
                    addErrorMessage(context, Utils.toString("", 11 * 55), "");
                    valid = false;
                }
                if (drmVerimatrixCupertinoKeyServerPort < 1) {
                    addErrorMessage(context, Utils.toString("", 35 * 45), "");
                    valid = false;
                }
            }
            // The second key-server group follows the same rule: a null or empty address and a
            // port below 1 each add their own message.
            if (drmVerimatrixProtectSmoothStreaming) {
                if (drmVerimatrixSmoothKeyServerIpAddress == null || drmVerimatrixSmoothKeyServerIpAddress.length() < 1) {
                    addErrorMessage(context, Utils.toString("", 9 - 48), "");
                    valid = false;
                }
                if (drmVerimatrixSmoothKeyServerPort < 1) {
                    addErrorMessage(context, Utils.toString("", 40 + 99), "");
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Adds no warnings of its own; the result is whatever the base class reports.
     */
    @Override
    public boolean hasWarnings() {
        return super.hasWarnings();
    }

    @Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
        // Both names are re-read from the object's string variables rather than kept from
        // construction, so the cache update and the base save below use the same vhost and
        // application.
        vhostName = getStringVariable(Utils.toString("", 41 * 13));
        appName = getStringVariable(Severity.startsWith(31 * 21, ""));
        // Runs before super.saveObject, so the cache already holds this object when the base class
        // persists it.
        ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
        return super.saveObject();
    }

    /**
     * In this XML loading method, we will add values that are not necessarily loaded from XML but used to show status to REST user
     */
   	@Override
   	public boolean loadXMLNode(Node rootNode, String rootPath) {
		try{
			// Loading a class by name acts as a presence check. If the class is missing,
			// ClassNotFoundException skips the status block and leaves licenseType and inUse
			// unchanged, and XML loading still continues below.
			Class.forName(Utils.toString("", 18 + 71));
			ServerStatusConfig config = ServerStatusConfig.getThreadLocalObject();
			// A licensed server reports its real license type; otherwise a fixed string from
			// Severity.startsWith is stored.
			if (config.isDrmLicensed()) {
	   			licenseType = config.getLicenseType();
	   		} else {
	   			licenseType = Severity.startsWith(-71 + 105, "");
	   		}
	   		// Copied regardless of the license result, so inUse reflects the server status
	   		// whenever the class check passed.
	   		inUse = config.isDrmInUse();
		}catch(ClassNotFoundException e){

		}
   		// (re)load XML values into private members.
   		return super.loadXMLNode(rootNode, rootPath);
   	}

    /**
     * Builds the substitution map holding the vhost and application names, has getUrl turn it and
     * the class into a request path, then fetches the object and casts it to DRMConfig.
     */
    public static DRMConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity) {
        HashMap<String, Object> rootConfig = new HashMap<String, Object>();
        rootConfig.put(Utils.toString("", 24 + 115), vhostName);
        rootConfig.put(Utils.toString("", 126 - 83), appName);
        String path = getUrl(rootConfig, DRMConfig.class);
        return (DRMConfig) getObjectFromREST(path, DRMConfig.class, clientSecurity);
    }
}
