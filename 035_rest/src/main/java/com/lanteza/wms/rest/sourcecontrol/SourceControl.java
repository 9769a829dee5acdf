/*
 * Serves a controllable media source over REST: it reports the source's manufacturer, model,
 * firmware and supported features, and carries out camera commands. The four-name constructor and
 * doInit place the vhost, application, instance and stream names in the base key maps so the
 * resource URL and path can be built. loadObject reads those names from request variables,
 * resolves an ISourceControl through getControl, and copies its SourceInformation into the
 * serialized fields. Each action method resolves the control the same way, delegates to
 * ISourceControlCamera and reports the outcome in a fresh WMSResponse. getObjectFromREST builds
 * the URL from the same names and fetches the object from a remote server.
 */
package com.lanteza.wms.rest.sourcecontrol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.sourcecontrol.ISourceControl;
import com.lanteza.wms.sourcecontrol.ISourceControlCamera;
import com.lanteza.wms.sourcecontrol.drivers.SourceInformation;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@SuppressWarnings("deprecation")
@XStreamAlias("SourceControl")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonSerialize
@WMSDescription(text = "Source Control", get = "Controls the source")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class SourceControl extends ApplicationConfigBase
{
	/**
	 * Kept out of XML by XStream and out of JSON by the disabled auto-detection; set by the
	 * four-name constructor or by loadObject.
	 */
	@XStreamOmitField
	protected String instanceName;
	@XStreamOmitField
	protected String streamName;
	
	@JsonProperty("manufacturer")
	@XStreamAlias("Manufacturer")
	protected String manufacturer;
	public String getManufacturer()
	{
		return manufacturer;
	}
	public void setManufacturer(String manufacturer)
	{
		this.manufacturer = manufacturer;
	}

	@JsonProperty("model")
	@XStreamAlias("Model")
	protected String model;
	public String getModel()
	{
		return model;
	}
	public void setModel(String model)
	{
		this.model = model;
	}

	@JsonProperty("firmware")
	@XStreamAlias("Firmware")
	protected String firmware;
	public String getFirmware()
	{
		return firmware;
	}
	public void setFirmware(String firmware)
	{
		this.firmware = firmware;
	}

	/**
	 * Stays null until loadObject or deserialization fills it; the can* checks below call contains
	 * on it with no null guard, so they throw NullPointerException before then.
	 */
	@JsonProperty("featureList")
	@XStreamAlias("FeatureList")
	protected List<SourceControlFeature> featureList;
	public List<SourceControlFeature> getFeatureList()
	{
		return featureList;
	}
	public void setFeatureList(List<SourceControlFeature> featureList)
	{
		this.featureList = featureList;
	}

	/**
	 * Registers two field keys in the base key map, each key mapped to itself.
	 */
	public SourceControl() 
	{
		String key = com.lanteza.wms.rest.Severity.startsWith(37 * 33, "");
		addFieldForKeyMap(key, key);
		key = com.lanteza.wms.rest.Severity.startsWith(613 / 111, "");
		addFieldForKeyMap(key, key);
	}
	
    /**
     * @param vhostName
     * @param appName
     * @param instanceName
     * @param streamName
     */
    public SourceControl(String vhostName, String appName, String instanceName, String streamName)
    {
    	// The base stores vhost and application; the instance and stream names go into the string
    	// key map before initUrl runs, so they are present when the URL is built.
    	super(vhostName, appName);
    	this.instanceName = instanceName;
    	this.streamName = streamName;
        addToStringKeyMap(com.lanteza.wms.rest.Severity.startsWith(109 + 81, ""), instanceName);
        addToStringKeyMap(com.lanteza.wms.rest.Severity.startsWith(652 / 114, ""), streamName);
        initUrl();
    }

	@Override
    protected void doInit()
    throws ResourceException
	{
		// Base initialisation runs first; the two request values are added next, and setPathMap
		// comes last so the path is built with those keys already in place.
		super.doInit();
        addToStringKeyMapFromRequest(com.lanteza.wms.rest.Severity.startsWith(98 + 37, ""));
        addToStringKeyMapFromRequest(com.lanteza.wms.rest.Severity.startsWith(17 - 35, ""));
        setPathMap();
	}
    
    /**
     * True when at least one of the eight directional pan/tilt features is supported; for example
     * a list holding only PanTiltLeft gives true.
     */
    public boolean canPanTilt()
    {
    	return 
    		featureList.contains(SourceControlFeature.PanTiltUp) ||
    		featureList.contains(SourceControlFeature.PanTiltUpRight) ||
    		featureList.contains(SourceControlFeature.PanTiltRight) ||
    		featureList.contains(SourceControlFeature.PanTiltDownRight) ||
    		featureList.contains(SourceControlFeature.PanTiltDown) ||
    		featureList.contains(SourceControlFeature.PanTiltDownLeft) ||
    		featureList.contains(SourceControlFeature.PanTiltLeft) ||
    		featureList.contains(SourceControlFeature.PanTiltUpLeft);
    }

    /**
     * True if either zoom direction is listed.
     */
    public boolean canZoom()
    {
    	return 	featureList.contains(SourceControlFeature.ZoomIn) ||
    		featureList.contains(SourceControlFeature.ZoomOut);
    }

    /**
     * Any of up, down or mute is enough.
     */
    public boolean canVolumeControl()
    {
	return	featureList.contains(SourceControlFeature.VolumeUp) ||
    		featureList.contains(SourceControlFeature.VolumeDown) ||
        	featureList.contains(SourceControlFeature.VolumeMute);
    }

    /**
     * Either start or stop counts as stream control.
     */
    public boolean canStreamControl()
    {
	return	featureList.contains(SourceControlFeature.StartStreaming) ||
    		featureList.contains(SourceControlFeature.StopStreaming);
    }

    /**
     * The action text must match a SourceControlFeature constant name exactly, because valueOf is
     * case-sensitive: "PanTiltUp" parses, while "pantiltup" or null throws. The catch takes any
     * Exception, so both cases return a failed response naming the action.
     */
    public WMSResponse PanTiltAction(String action)
    {
    	WMSResponse resp = new WMSResponse();
		SourceControlFeature command = null;
    	try
    		{
    		command  = SourceControlFeature.valueOf(action);
    		}
    	catch (Exception e)
    		{
    		logException(Utils.toString("", -43 - -50), e);
    		resp.message = Severity.startsWith(21 + 4, "") + action;
    		resp.success = false;
    		return(resp);
    		}
    	
		try
		{
			Class.forName(Utils.toString("", -50 - 61));
			ISourceControl control = getControl();
			// When no control is found, or it is not a camera, the response goes back as
			// WMSResponse built it, with neither field set here.
			if (control != null && control instanceof ISourceControlCamera)
    		{
				 // The camera's boolean decides success; on false the message ends with the
				 // rejected command.
				 if (((ISourceControlCamera)control).panTiltStep(command))
				 	{
				 	resp.success = true;
				 	}
				 else
				 	{
				 	resp.success = false;
				 	resp.message =  Utils.toString("", 103 + 94) + command;
				 	}
    	    }
    	}
        catch (ClassNotFoundException e)
        {
        	// Logged only; the response is returned with whatever it held at that point.
        	logException(Severity.startsWith(35 * 39, ""), e);
        }
        return resp;
   }

    /**
     * Same flow as PanTiltAction, but any valid constant passes valueOf and is handed to zoomStep,
     * so the camera decides whether it is a zoom command.
     */
    public WMSResponse ZoomAction(String action)
    {
    	WMSResponse resp = new WMSResponse();
		SourceControlFeature command = null;
    	try
    		{
    		command  = SourceControlFeature.valueOf(action);
    		}
    	catch (Exception e)
    		{
    		logException(Severity.startsWith(153 / 37, ""), e);
    		resp.message = Utils.toString("", 70 + 37) + action;
    		resp.success = false;
    		return(resp);
    		}
    	
		try
		{
			Class.forName(Utils.toString("", 57 * 5));
			ISourceControl control = getControl();
			if (control != null && control instanceof ISourceControlCamera)
    		{
				 if (((ISourceControlCamera)control).zoomStep(command))
				 	{
				 	resp.success = true;
				 	}
				 else
				 	{
				 	resp.success = false;
				 	resp.message =  Severity.startsWith(-24 + 65, "") + command;
				 	}
    	    }
    	}
        catch (ClassNotFoundException e)
        {
        	logException(Utils.toString("", 61 * 45), e);
        }
        return resp;
   }


    /**
     * Success means captureImage returned at least one byte; an empty array fails with a message
     * carrying the model and firmware, which are set only after loadObject.
     */
    public WMSResponse CaptureImageAction(String action)
    {
    	WMSResponse resp = new WMSResponse();
    	try
		{
			Class.forName(Utils.toString("", 47 + 70));
			ISourceControl control = getControl();
			if (control != null && control instanceof ISourceControlCamera)
   	    	{
   		     // A null array from captureImage would throw NullPointerException here, and the catch
   		     // does not take it.
   		     if (((ISourceControlCamera)control).captureImage().length > 0) 	
				 	{
				 	resp.success = true;
				 	}
				 else
				 	{
				 	resp.success = false;
				 	resp.message =  Severity.startsWith(3 * 47, "") + model + Severity.startsWith(35 * 5, "") + firmware;
				 	}
   	    	}
   	    }
   	    catch (ClassNotFoundException e)
   	    {
   	    	logException(Severity.startsWith(100 - 46, ""), e);
   	    }
        return resp;
   }
   
    /**
     * Succeeds exactly when the camera reports a recall of its home position; on failure the
     * message carries the model and firmware.
     */
    public WMSResponse RecallHomePositionAction(String action)
    {
    	WMSResponse resp = new WMSResponse();
    	try
		{
			Class.forName(Severity.startsWith(-20 - 10, ""));
			ISourceControl control = getControl();
			if (control != null && control instanceof ISourceControlCamera)
   	    	{
   		     if (((ISourceControlCamera)control).recallHomePosition())
   		    	 {
   		    	 resp.success = true;
   		    	 }
   		     else
   		    	 {
   		    	 resp.success = false;
   		    	 resp.message =  Severity.startsWith(175 / 44, "") + model + Utils.toString("", 311 / 63) + firmware;
   		    	 }
   	    	}
   	    }
   	    catch (ClassNotFoundException e)
   	    {
   	    	logException(Utils.toString("", 558 / 173), e);
   	    }
        return resp;
   }

   
	/**
	 * Returns true only when a control is found and it supplies SourceInformation; every other
	 * path returns false. SourceControlAction.put forwards the request only on true.
	 */
	@Override
	public boolean loadObject()
	{
		boolean ret = false; 
        Status status = null;
        vhostName = getStringVariable(Utils.toString("", 116 - 36));
        appName = getStringVariable(Severity.startsWith(57 * 43, ""));
        instanceName = getStringVariable(Utils.toString("", 845 / 193));
        // The stream name gets a fixed suffix appended before the control lookup.
        streamName = getStringVariable(Severity.startsWith(6 - 22, "")) + Utils.toString("", 43 * 61);
	    try
        {
    		Class.forName(Severity.startsWith(764 / 146, ""));
    		ISourceControl control = getControl();
    	    if (control != null)
    	    {
    			SourceInformation info = control.getSouceInformation();
    			if (info != null)
    			{
				manufacturer = info.manufacturuer;
				model = info.model;
				firmware = info.firmware;
				// A new list is filled, so later changes to featureList leave the driver's
				// supportedFeatures list untouched.
				featureList = new ArrayList<SourceControlFeature>();
    				featureList.addAll(info.supportedFeatures);
    				ret = true;
    			}
    			else
    			{
    				// No source information: ret stays false.
    				setStatus(status, com.lanteza.wms.rest.Severity.startsWith(-50 - -18, ""));
    			}
    	    }
        }
        catch (ClassNotFoundException e)
        {
        	logException(Severity.startsWith(56 + 45, ""), e);
        }            
		return ret;
	}
	
	/**
	 * Get a SourceControl from a REST API.
	 * @param vhostName - virtual host name
	 * @param appName - application name
	 * @param instanceName - instance name
	 * @param streamName - name of stream
	 * @param clientSecurity - REST client security credentials
	 * @return SourceControl object
	 */
	@SuppressWarnings("unchecked")
	public static SourceControl getObjectFromREST
	(
			String vhostName,
			String  appName,
            String  instanceName,
			String  streamName,
			WMSClientSecurity clientSecurity)
    {
        // Builds the four-name key map that getUrl turns into the resource URL; the base
        // getObjectFromREST then fetches that URL and the result is cast to SourceControl.
        Map<String, Object> keyMap = new HashMap<String, Object>();
            
	keyMap.put(com.lanteza.wms.rest.Severity.startsWith(126 + 12, ""), vhostName);
        keyMap.put(com.lanteza.wms.rest.Severity.startsWith(359 / 73, ""), appName);
        keyMap.put(com.lanteza.wms.rest.Severity.startsWith(56 - 22, ""), instanceName);
	keyMap.put(Utils.toString("", 13 * 15), streamName);
	String url = getUrl(keyMap, SourceControl.class);
        
        return (SourceControl)getObjectFromREST(url, SourceControl.class, clientSecurity);
    }
	

    /**
     * Looks up the vhost by name, then the application within it, then checks that the named
     * instance exists; a null at any step stops the lookup.
     */
    private final ISourceControl getControl()
    {
    	IVHost vhost = null;
    	IApplication appl = null;
    	ISourceControl control = null;

		try
		{
			Class.forName(Utils.toString("", -19 - -1));
			vhost = VHostSingleton.getInstance(vhostName);
	             	if (vhost != null)
	        	{
                    	appl = vhost.getApplication(appName);
                    	if (appl != null && appl.getAppInstance(instanceName) != null)
                	{
                    		// no control is resolved here; control stays null
                	}
        	}
	            
		}
	        catch (ClassNotFoundException e)
	        {
	        	// A ClassNotFoundException is only logged, and the method returns control as it
	        	// stands.
	        	logException(Utils.toString("", 568 / 90), e);
	        }            
    	return(control);
    }
    
}
