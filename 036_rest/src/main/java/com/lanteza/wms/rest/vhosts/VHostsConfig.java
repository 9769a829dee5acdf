/*
 * Lists virtual hosts for a REST GET and keeps a static map from vhost name to its expanded config
 * directory. initVHostDirs builds that map from a plain base load of the VHosts list and swaps it
 * in whole. loadObject walks the map and loads each VHostConfig under the caller's user.
 * getVHostDir and isInVHostDir are static lookups over the same map; the tune config, for example,
 * builds its file path from getVHostDir.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationsConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(value = JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts", xmlFilename = "VHosts.xml", restVerbs = "GET")
@XStreamAlias("Vhosts")
public class VHostsConfig extends ConfigBase {

    /**
     * Sent as "vhosts" in JSON and as implicit Vhost items in XML; loadObject rebuilds it on every
     * load.
     */
    @JsonProperty("vhosts")
    @XStreamImplicit(itemFieldName = "Vhost")
    private List<VHostShortObject> vhostShortObjects = new ArrayList<VHostShortObject>();

    /**
     * Filled by the base load from the list under /Root/VHosts, keyed by Name; left out of XStream
     * output and read only from the private instance inside initVHostDirs.
     */
    @XStreamOmitField
    @WMSXMLList(xpath = "/Root/VHosts", keyxpath = "/VHost/Name", keyName = "vhost")
    protected List<VHostInVHosts> vHostInVHosts;

    /**
     * Volatile so other threads see the finished map once it is assigned; stays null until the
     * first lookup or load.
     */
    @XStreamOmitField
    private static volatile HashMap<String, String> vhostDirs = null;

    public VHostsConfig() {
        super();
    }


    public List<VHostShortObject> getVhosts2() {
        return vhostShortObjects;
    }

    public void setVhosts2(List<VHostShortObject> vhosts) {
        this.vhostShortObjects = vhosts;
    }

    @Override
    public boolean loadObject() {
        super.loadObject();
        int errcount = 0;

        // Cleared first so that loading the same object twice does not repeat entries.
        vhostShortObjects.clear();
        if (vhostDirs == null)
            initVHostDirs();

        for (String vhostName : vhostDirs.keySet()) {
            VHostConfig vhost = new VHostConfig(vhostName);
            vhost.setUser(getUser());
            // A vhost whose own load fails is left out of the list, and the method still returns
            // true.
            if (vhost.loadObject()) {
                // The entry's URI is this resource's URI plus "/" and the name, so ".../vhosts"
                // with "vh1" gives ".../vhosts/vh1".
                vhostShortObjects.add(new VHostShortObject(vhostName, vhost.getTestPlayerIPAddress(), vhost.getTestPlayerPort(), vhost.getTestPlayerSSLEnable(), restURI + "/" + vhostName));
            }
        }

        return true;
    }

    private static void initVHostDirs() {
        // The map is built aside and published only once complete. The nested load reads the list
        // alone (the base load), so it does not call back into this method.
        HashMap<String, String> dirs = new HashMap<String, String>();
        VHostsConfig vhost = new VHostsConfig();
        vhost.loadVHostList();
        if (vhost.vHostInVHosts != null) {
            for (VHostInVHosts vHostInVHosts : vhost.vHostInVHosts) {
                // Environment variables in ConfigDir are expanded before storing, so lookups
                // return a usable path.
                String configDir = SystemUtils.expandEnvironmentVariables(vHostInVHosts.configDir);
                dirs.put(vHostInVHosts.name, configDir);
            }
        }
        vhostDirs = dirs;
    }

    private void loadVHostList() {
        super.loadObject();
    }

    /**
     * A miss triggers a full rebuild, so a vhost added to the file later is found; an unknown name
     * rebuilds on every call and then yields null.
     */
    public static String getVHostDir(String vhostName) {
        if (vhostDirs == null || !vhostDirs.containsKey(vhostName))
            initVHostDirs();

        String dir = null;
        if (vhostDirs.containsKey(vhostName))
            dir = vhostDirs.get(vhostName);
        return dir;
    }

    // whether the path, once canonical, lies in the vhost's folder (never for an unknown vhost)
    public static boolean isInVHostDir(String vhostName, String path) {
        String vhostDir = getVHostDir(vhostName);
        if (vhostDir == null)
            return false;
        try {
            // Canonical forms resolve ".." and symbolic links, and Path.startsWith matches whole
            // components, so "/c/vh1x" is not inside "/c/vh1".
            return new File(path).getCanonicalFile().toPath().startsWith(new File(vhostDir).getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    public static VHostsConfig getObjectFromREST(WMSClientSecurity clientSecurity) {
        String url = getUrl(VHostsConfig.class);
        return (VHostsConfig) getObjectFromREST(url, VHostsConfig.class, clientSecurity);
    }

    // loads all vhosts first, then fills the application info cache for each of them
    public static void initApplicationInfoCache() {
        VHostsConfig vhostsConfig = new VHostsConfig();
        vhostsConfig.loadObject();
        // Relies on the loadObject call above having built vhostDirs when it was still null.
        for (String vhostname : vhostDirs.keySet()) {
            ApplicationsConfig.initApplicationInfoCache(vhostname);
        }
    }

    /**
     * One vhost's entry in the VHosts list; the "{vhost}" part of each XPath is filled from the
     * key set in the name constructor.
     */
    @JsonAutoDetect(value = JsonMethod.NONE)
    @WMSConfig(restLocation = "", xmlFilename = "VHosts.xml", restVerbs = "")
    public static class VHostInVHosts extends ConfigBase {

        @JsonProperty("name")
        @XStreamAlias("Name")
        @WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhost}']/Name/text()")
        public String name;

        @JsonProperty("configDir")
        @XStreamAlias("ConfigDir")
        @WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhost}']/ConfigDir/text()")
        public String configDir;

        @JsonProperty("connectionLimit")
        @XStreamAlias("ConnectionLimit")
        @WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhost}']/ConnectionLimit/text()")
        public int connectionLimit;

        public VHostInVHosts() {
            super();
        }

        public VHostInVHosts(String vhostName) {
            super();
            this.addToStringKeyMap(Utils.insert("|cc~z", 46 - 36), vhostName);
        }

    }

}
