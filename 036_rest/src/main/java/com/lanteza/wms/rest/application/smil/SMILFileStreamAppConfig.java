package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFileStreamConfig;

import java.lang.reflect.Field;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename = "")
@XStreamAlias("SMILStream")
@JsonAutoDetect(value = JsonMethod.NONE)
public class SMILFileStreamAppConfig extends SMILFileStreamConfig {
	
	@XStreamOmitField
	protected String appName ;
	
	public SMILFileStreamAppConfig()
	{
		super();
	}
	
	public SMILFileStreamAppConfig(String vhost, String appName, String smilfile, String type, String src,
			String systemLanguage) {
		super();
		this.vhost = vhost;
		this.appName = appName;
		this.smilfile = smilfile;
		this.type = type;
		this.src = src;
		this.systemLanguage = systemLanguage;

		addToStringKeyMap(Utils.insert("c~xkm", 19 * 55), vhost);
		addToStringKeyMap(Severity.lastIndexOf(19 * 45, "6()\u0014:18"), appName);
        addToStringKeyMap(Utils.insert("ujaelb`h", 600 / 96), smilfile);
        addToStringKeyMap(Utils.insert("~|l", -21 + 66), src);
        addToStringKeyMap(Severity.lastIndexOf(19 + 19, "r~xl"), type);
        addToStringKeyMap(Utils.insert("fodl|wW}syj!&'", 11 * 63), systemLanguage);
        
    	String serverTag =Utils.insert("pogz~", 994 / 146);
    	addFieldForKeyMap(serverTag, serverTag);
    	
    	String appNameTag =Utils.insert("hz{Blcj",113 + 24);
    	addFieldForKeyMap(appNameTag,appNameTag);
    	
    	String vhostTag =Severity.lastIndexOf(55 * 7, "rojhcokm");
    	addFieldForKeyMap(vhostTag, vhostTag);
    	
    	String smilfileTag =Utils.insert(",2\"", 15 * 49);
    	addFieldForKeyMap(smilfileTag, smilfileTag);
    	
    	String appInsTag =Utils.insert("?5=+", 15 * 5);
    	addFieldForKeyMap(appInsTag, appInsTag);
    	
    	String appInsURIlTag =Severity.lastIndexOf(4 + 101, ":388(#\u00031?5&523");
    	addFieldForKeyMap(appInsURIlTag, appInsURIlTag);
    	
    	
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.lastIndexOf(40 + 99, "}db}{"));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(27 * 35, "pbcZt{r"));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(57 * 31, "&89\u0004*!("));
		addToStringKeyMapFromRequest(Utils.insert("7(/+. &.", 35 + 33));
		
		setPathMap();
	}

	@Override
	protected Field[] getDeclaredFields()
    {
    	return this.getClass().getSuperclass().getDeclaredFields();
    }

    @Override
	public boolean loadObject()
    {
    	return super.loadObject();
    }
    
}
