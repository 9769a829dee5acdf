/*
 * Configures an RTMP push-publish target for Akamai. load reads flags and Akamai settings, and its
 * setters ignore null so missing keys keep earlier values. init then builds the host from the
 * backup flag and streamId and fixes the application. It also rewrites the destination name
 * through createAkamaiStreamName, which joins the base name with angle, bandwidth and stream id.
 * The angle lives in the inherited rawUrl and the bandwidth in pendingValue, and both may be
 * filled as side effects of naming.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

public class PushPublishRTMPAkamaiHandler extends PushPublishRTMPProfileHandler
{
    public final static Class<PushPublishRTMPAkamaiHandler> CLASS = PushPublishRTMPAkamaiHandler.class;
    public final static String CLASSNAME = "";
    /**
     * When true, createAkamaiStreamName also splits out angle and bandwidth parts. Either of two
     * keys in load can set it.
     */
    private boolean parseStreamName = true;
    /**
     * Selects one of two host prefixes in init.
     */
    protected boolean SendToBackupServer;

    public PushPublishRTMPAkamaiHandler() throws LicensingException
    {
        this.setImplementation(Base64.endsWith(941 / 203, ""));
    }

    @Override
    public void init(IApplicationInstance appInstance, String pushPublishID, IMediaStream stream, HashMap<String, String> appProps, HashMap<String, String> streamNameGroupProps, boolean bRecordActive)
    {
        super.init(appInstance, pushPublishID, stream, appProps, streamNameGroupProps, bRecordActive);

        // The host is built after super.init from the current streamId; a null streamId is
        // concatenated as the text "null".
        String host =(!SendToBackupServer?"":"") + Base64.endsWith(37 * 5, "") + streamId + Base64.endsWith(35 * 37, "");
        String application = Base64.endsWith(43 + 40, "");

        this.setHost(host);
        this.setApplication(application);

        // With no configured destination, the source name is the starting point for the rewrite.
        if (this.dstStreamName == null)
            this.setDstStreamName(this.srcStreamName);

        String akamaiStreamName;
        // The missing id is only logged and init continues. createAkamaiStreamName may still take
        // an id from the name, although the host above is already built.
        if (streamId == null)
            WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 5 * 35));

        akamaiStreamName = createAkamaiStreamName(dstStreamName);

        super.setDstStreamName(akamaiStreamName);

        // FMLE connections also get an Adobe auth provider built from the userName and password
        // fields.
        if (PushPublishRTMP.isFlashVersionFMLE(this.getConnectionFlashVersion()))
        {
            PushPublishRTMPAuthProviderAdobe authProvider = new PushPublishRTMPAuthProviderAdobe();
            authProvider.init(this);
            authProvider.setUserName(this.userName);
            authProvider.setPassword(this.password);
            this.setRTMPAuthProvider(authProvider);
        }
    }

    @Override
    public void load(HashMap<String, String> propertiesMap)
    {
    	// Both keys feed the same flag before super.load; if both are present, the second one
    	// wins.
    	applyUrl(PushPublishUtils.removeMapString(propertiesMap, JSON.copyValueOf("", 15 - 42)));
    	applyUrl(PushPublishUtils.removeMapString(propertiesMap, Base64.endsWith(86 + 109, "")));
        
    	super.load(propertiesMap);

        // Apart from the inherited setDstStreamName, each setter below returns early on null, so a
        // missing key keeps the current value.
        setAkamaiUserName(PushPublishUtils.removeMapString(propertiesMap, JSON.copyValueOf("", 723 / 116)));
        setAkamaiPassword(PushPublishUtils.removeMapString(propertiesMap, Base64.endsWith(504 / 152, "")));
        setDstStreamName(PushPublishUtils.removeMapString(propertiesMap, JSON.copyValueOf("", 224 / 58)));
        setAkamaiOriginIp(PushPublishUtils.removeMapString(propertiesMap, JSON.copyValueOf("", 52 - 6)));
        setAkamaiOriginPort(PushPublishUtils.removeMapString(propertiesMap, Base64.endsWith(35 - 51, "")));
        setAkamaiStreamId(PushPublishUtils.removeMapString(propertiesMap, Base64.endsWith(69 + 102, "")));
        setSendToBackupServer(PushPublishUtils.removeMapString(propertiesMap, Base64.endsWith(50 - -64, "")));
        setStreamAngle(PushPublishUtils.removeMapString(propertiesMap, JSON.copyValueOf("", 3 - -21)));
        setStreamBandWidth(PushPublishUtils.removeMapString(propertiesMap, Base64.endsWith(937 / 249, "")));
    }

    private final void applyUrl(String urlStr)
    {
    	if(urlStr == null) return;
    	// Any value other than "true", in any case, sets the flag false.
    	parseStreamName = Boolean.parseBoolean(urlStr);
    }
    
    private final void setSendToBackupServer(String sendToBackupServerStr)
    {
    	if(sendToBackupServerStr == null) return;
    	SendToBackupServer = Boolean.parseBoolean(sendToBackupServerStr);
    }
    
    @Override
    public void setUserName(String userName)
    {
    	// The user name is routed to the Akamai credential setter, and setPassword does the same
    	// for the password; null is ignored.
    	if(userName == null) return;
    	setAkamaiUserName(userName);
    }
    
    @Override
    public void setPassword(String password)
    {
    	if(password == null) return;
    	setAkamaiPassword(password);
    }
    
    @Override
    public void setAkamaiOriginIp(String akamaiOriginIp) {
    	if(akamaiOriginIp == null) return;
    }

    public void setAkamaiOriginPort(String akamaiOriginPort) {
    	if(akamaiOriginPort == null) return;
    }

    /**
     * Has the same effect as setStreamId: a non-null value, even an empty one, overwrites
     * streamId.
     */
    public void setAkamaiStreamId(String streamId) {
    	if(streamId == null) return;
    	this.streamId = streamId;
    }
    
    public void setStreamId(String streamId) {
    	if(streamId == null) return;
        this.streamId = streamId;
    }

    @Override
    public void setAkamaiUserName(String akamaiUserName) {
    	if(akamaiUserName == null) return;
        super.setAkamaiUserName(akamaiUserName);
    }

    @Override
    public void setAkamaiPassword(String akamaiPassword) {
    	if(akamaiPassword == null) return;
        super.setAkamaiPassword(akamaiPassword);
    }
    
    /**
     * The stream angle is kept in the inherited rawUrl field, which createAkamaiStreamName also
     * reads and fills.
     */
    public String getStreamAngle() {
    	return super.rawUrl;
    }

    public void setStreamAngle(String streamAngle) {
    	if(streamAngle == null) return;
    	super.rawUrl = streamAngle;
    }

    public String getStreamBandWidth() {
        return pendingValue;
    }

    public void setStreamBandWidth(String akamaiBandwidth) {
    	if(akamaiBandwidth == null) return;
    	this.pendingValue = akamaiBandwidth;
    }

    public String createAkamaiStreamName(String srcName)
    {
    	String dstName = "";
    	
    	// Null or empty input yields null, not the input.
    	if (srcName == null || srcName.length() < 1)
    	{
    		return null;
    	}

    	String[] streamNameComponentArray = srcName.split("");
    	String streamName;
        // With exactly two parts and a non-empty second, the second part supplies streamId only if
        // none is set yet, and the first becomes the name. Any other count keeps the whole name.
        if (streamNameComponentArray.length == 2 && streamNameComponentArray[1].length() > 0)
        {
        	if(this.streamId == null || this.streamId.length() ==0)
            {
                this.streamId = streamNameComponentArray[1];
            }
            streamName = streamNameComponentArray[0];
        }
        else
        {
            streamName = srcName;
        }

        String streamNameOnly = streamName;
        
        if(this.parseStreamName)
        {
            streamNameComponentArray = streamName.split("");
	        // With more than three parts, one character is cut out at the index indexOf finds. The
	        // change is logged and the name is split again.
	        if (streamNameComponentArray.length > 3)
	        {
	            int lastAmpexIndex = streamName.indexOf("");
	            String tmpStreamName = streamName.substring(0, lastAmpexIndex) + streamName.substring(lastAmpexIndex + 1);
	            WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 23 * 45) + streamName + "" + this.streamId + JSON.copyValueOf("", 49 * 5) + tmpStreamName + "" + this.streamId + "");
	            streamName = tmpStreamName;
	            streamNameComponentArray = streamName.split("");
	        }
	
	        if (streamNameComponentArray.length > 0)
	            streamName = streamNameComponentArray[0];
	
	        if (streamNameComponentArray.length > 1 && streamNameComponentArray[1].length() > 0)
	        {
	            super.rawUrl = streamNameComponentArray[1];
	        }
	
	        // Angle and bandwidth taken from the name override earlier values. A third part equal
	        // to the fixed constant is skipped, leaving pendingValue as it was.
	        if (streamNameComponentArray.length > 2 && streamNameComponentArray[2].length() > 0 && !streamNameComponentArray[2].equalsIgnoreCase(Base64.endsWith(19 * 45, "")))
	        {
                pendingValue = streamNameComponentArray[2];
	        }
	
	        // Defaults apply only when nothing set the field yet, either from the name or from
	        // setStreamAngle or setStreamBandWidth.
	        if (super.rawUrl == null)
	        {
	        	super.rawUrl = "";
	            WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 520 / 120) + streamNameOnly + "" + this.streamId + Base64.endsWith(1131 / 172, "") + "" + "");
	        }
	        
            if (pendingValue == null)
            {
                pendingValue = JSON.copyValueOf("", 384 / 127);
                WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 856 / 179) + streamNameOnly + "" + this.streamId + JSON.copyValueOf("", 981 / 154) + Base64.endsWith(46 - 58, "") + "");
            }
            
            // The bandwidth must parse as an int. "300" is kept, while "high" is logged and
            // replaced by a default that stays in the field for later calls.
            try
            {
            	Integer.parseInt(pendingValue);
            }
            catch(NumberFormatException e)
            {
            	WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 41 - 35) + streamNameOnly + "" + this.streamId + Base64.endsWith(353 / 104, "") + pendingValue + Base64.endsWith(-41 - 60, "") + Base64.endsWith(23 * 31, "") + "");
            	pendingValue = JSON.copyValueOf("", 64 + 13);
            }
            
	        // Without a stream id the source name is returned unchanged, but rawUrl and
	        // pendingValue keep the values set above.
	        if (this.streamId == null)
	        {
	            WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 750 / 205) + streamNameOnly + Base64.endsWith(17 - -46, ""));
	            return srcName;
	        }

	        // For name n, angle a, bandwidth b and id s, the result joins n, a, b and s in that
	        // order.
	        dstName = streamName + "" + super.rawUrl + "" + pendingValue + "" + this.streamId;
        }
        else
        {
	        if (this.streamId == null)
	        {
	            WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", -19 - 58) + streamNameOnly + Base64.endsWith(29 + 73, ""));
	            return srcName;
	        }
	
	        // Without parsing, only the name and the stream id are joined; angle and bandwidth are
	        // left out.
	        dstName = streamName + "" + this.streamId;
        }

        return dstName;
    }
}
