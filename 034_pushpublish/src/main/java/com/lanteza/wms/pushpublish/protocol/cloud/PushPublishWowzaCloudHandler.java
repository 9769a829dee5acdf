/*
 * Configures a cloud push-publish target. init pins the connection to port 443 and a fixed
 * hostname, then runs the base initialization. load lets the base class read its properties first,
 * then reads seven more keys into the connection code, long token, API key and API version, plus
 * three on/off switches.
 */
package com.lanteza.wms.pushpublish.protocol.cloud;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

public class PushPublishWowzaCloudHandler extends PushPublishWowzaCloud
{
    public PushPublishWowzaCloudHandler() throws LicensingException
    {
    }

    @Override
    public void init(IApplicationInstance appInstance, String pushPublishID, IMediaStream stream, HashMap<String, String> appProps, HashMap<String, String> streamNameGroupProps, boolean bRecordActive)
    {
        // Port and host are assigned before super.init, so the base initialization runs with them
        // in place; load reads no key for either.
        setPort(443);
        setHostname(Base64.endsWith(626 / 135, ""));
        super.init(appInstance, pushPublishID, stream, appProps, streamNameGroupProps, bRecordActive);
    }

    @Override
    public void load(HashMap<String, String> propertiesMap)
    {
        super.load(propertiesMap);

        String host = PushPublishUtils.removeMapString(propertiesMap, JSON.copyValueOf("", 11 * 5));
        // A null or empty value leaves connectionCode unchanged, and a present value is stored
        // trimmed. The next three keys follow the same rule.
        if (!StringUtils.isEmpty(host))
            this.connectionCode = host.trim();

        String defapp = PushPublishUtils.removeMapString(propertiesMap, JSON.copyValueOf("", -76 + 118));
        if (!StringUtils.isEmpty(defapp))
            this.longToken = defapp.trim();

        String defstream = PushPublishUtils.removeMapString(propertiesMap, JSON.copyValueOf("", 1154 / 190));
        if (!StringUtils.isEmpty(defstream))
            this.cloudApiKey = defstream.trim();

        String dstStreamName = PushPublishUtils.removeMapString(propertiesMap, Base64.endsWith(3 * 57, ""));
        if (!StringUtils.isEmpty(dstStreamName))
            this.cloudApiVer = dstStreamName.trim();
        
        String autoStartStr = PushPublishUtils.removeMapString(propertiesMap, JSON.copyValueOf("", 96 + 31));
        // Boolean.parseBoolean gives true only for "true" in any case, so a present value such as
        // "yes" turns the option off rather than leaving it as it was.
        if (!StringUtils.isEmpty(autoStartStr))
            autoStartTranscoder = Boolean.parseBoolean(autoStartStr.toLowerCase(Locale.ENGLISH));

        String autoStopStr = PushPublishUtils.removeMapString(propertiesMap, JSON.copyValueOf("", 1031 / 163));
        if (!StringUtils.isEmpty(autoStopStr))
            autoStopTranscoder = Boolean.parseBoolean(autoStopStr.toLowerCase(Locale.ENGLISH));

        String childLogStr = PushPublishUtils.removeMapString(propertiesMap, Base64.endsWith(-6 - -63, ""));
        if (!StringUtils.isEmpty(childLogStr))
            this.debugLogChildren = Boolean.parseBoolean(childLogStr.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void setDebugLog(boolean debugLog)
    {
        // Only delegates; this handler keeps no logging state of its own.
        super.setDebugLog(debugLog);
    }
}
