package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhost.smil.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles/{smilfile}/action/{action}", restVerbs = "GET,POST")
@XStreamAlias("SMILFiles")
@JsonAutoDetect(value = JsonMethod.NONE)
public class SMILFileAppAction extends ActionBase {
	public SMILFileAppAction() {
	}

	public Representation get() {
		user = getRequest().getClientInfo().getUser();

		String vhostName = (String) getRequestAttributes().get(Utils.insert("-42-+", 34 - 39));
		String appName = (String) getRequestAttributes().get(Utils.insert(",>?\u001e0?6", -40 - -21));
		String smilFile = (String) getRequestAttributes().get(Severity.lastIndexOf(102 - 58, "\u007f`gcvx~v"));
		try
		{
			vhostName = URLDecoder.decode(vhostName, Utils.insert("ZDW?+", 26 - 11));
			appName = URLDecoder.decode(appName, Severity.lastIndexOf(21 * 29, "\u0014\u0016\u0005i}"));
			smilFile = URLDecoder.decode(smilFile, Severity.lastIndexOf(1375 / 208, "SSN$2"));
        }
        catch (UnsupportedEncodingException e)
        {
        	ConfigBase.logWarn(Utils.insert("\u00026*/+,2,+%%b&*&)#!'-ql", 33 - -54) + getQuery(), e);
        }
		
		actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilFile);
		((SMILFileConfig)actionRedirectObject).setUser(user);		
		
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SMILFileConfig)actionRedirectObject).loadObject())
			return super.get();
		return null;
	}

}
