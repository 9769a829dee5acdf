/*
 * Configures and starts an RTMP push-publish connection from text settings. load reads values from
 * a configuration map and passes each one to a string overload. Each overload ignores null,
 * converts the text with Boolean.parseBoolean or getNumberFromString, and hands the result to the
 * inherited typed setter. One or two destination URLs can then override host, port and
 * application. init runs after the base setup, fills in a default destination stream name and
 * installs an RTMP auth provider chosen by the implementation setting and the user name.
 * setApplication, setDstApplicationName and URL parsing all write the same dstApplicationName
 * field, so the last non-null write wins.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Reads and writes inherited fields such as properties, dstApplicationName, bindAddress and
 * debugPackets directly, alongside the inherited setters.
 */
public class PushPublishRTMPProfileHandler extends PushPublishRTMP
{
    public static final java.lang.Class<PushPublishRTMPProfileHandler> CLASS = PushPublishRTMPProfileHandler.class;
    public static final java.lang.String CLASSNAME = "";

    protected java.lang.String streamId;

    java.lang.String rawUrl;
    java.lang.String pendingValue;

    public PushPublishRTMPProfileHandler() throws LicensingException
    {
        super();

        // Seeds the properties map that load later passes to expandEnvironmentVariables as its
        // variable source.
        properties.put(com.lanteza.util.Base64.endsWith(11 * 47, ""), "");
        properties.put(com.lanteza.util.JSON.copyValueOf("", 51 * 33), "");
        // Stores the value connectionSwfURL has right after super(); a later change to that field
        // does not update this map entry.
        properties.put(com.lanteza.util.Base64.endsWith(7 + 112, ""), connectionSwfURL);
    }

    /**
     * The string overloads are the text entry points that load uses. A null argument returns
     * without touching the current setting, so a missing key keeps the inherited value; otherwise
     * the text is converted and sent to the typed overload.
     */
    public void setConnectionTimeout(java.lang.String value)
    {
        if (value == null)
            return;
        setConnectionTimeout(getNumberFromString(value));
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" turns
     * this option off.
     */
    public void setSendFCPublish(java.lang.String value)
    {
        if (value == null)
            return;
        setSendFCPublish(java.lang.Boolean.parseBoolean(value));
    }

    public void setSendReleaseStream(java.lang.String value)
    {
        if (value == null)
            return;
        setSendReleaseStream(java.lang.Boolean.parseBoolean(value));
    }

    public void setConnectionInfoQueryString(java.lang.String value)
    {
        if (value == null)
            return;
        super.setConnectionQueryStr(value);
    }

    /**
     * Turns on RTMP debug logging before the connect attempt, so the attempt itself is logged.
     */
    public void connect_Out()
    {
        setDebugLog(true);
        tryToConnect();
    }

    @Override
    public void setConnectionFlashVersion(java.lang.String value)
    {
        if (value == null)
            return;
        super.setConnectionFlashVersion(value);
    }

    public void setConnectionInfoSwfURL(java.lang.String value)
    {
        if (value == null)
            return;
        super.setConnectionSwfURL(value);
    }

    public void setConnectionInfoPageURL(java.lang.String value)
    {
        if (value == null)
            return;
        super.setConnectionPageURL(value);
    }

    /**
     * Null keeps any shared secret already set, so this overload cannot clear it.
     */
    @Override
    public void setSecureTokenSharedSecret(java.lang.String value)
    {
        if (value == null)
            return;
        super.setSecureTokenSharedSecret(value);
    }

    public void setSendFCAnnounce(java.lang.String value)
    {
        if (value == null)
            return;
        setSendFCAnnounce(java.lang.Boolean.parseBoolean(value));
    }

    /**
     * Numeric text goes through the inherited getNumberFromString. When load calls this, any
     * exception raised here is caught by load's single handler.
     */
    public void setValidationFrequency(java.lang.String value)
    {
        if (value == null)
            return;
        setValidationFrequency(getNumberFromString(value));
    }

    public void setConnectLastAttempt(java.lang.String value)
    {
        if (value == null)
            return;
        setConnectLastAttempt(getNumberFromString(value));
    }

    public void setReconnectWaitTime(java.lang.String value)
    {
        if (value == null)
            return;
        setReconnectWaitTime(getNumberFromString(value));
    }

    public void setConnectLastSuccess(java.lang.String value)
    {
        if (value == null)
            return;
        setConnectLastSuccess(getNumberFromString(value));
    }

    public void setSendOriginalTimecodes(java.lang.String value)
    {
        if (value == null)
            return;
        setSendOriginalTimecodes(java.lang.Boolean.parseBoolean(value));
    }

    public void setSendOnMetadata(java.lang.String value)
    {
        if (value == null)
            return;
        setSendOnMetadata(java.lang.Boolean.parseBoolean(value));
    }

    public void setRemoveDefaultAppInstance(java.lang.String value)
    {
        if (value == null)
            return;
        setRemoveDefaultAppInstance(java.lang.Boolean.parseBoolean(value));
    }

    public void setOnMetadataToSetDataFrame(java.lang.String value)
    {
        if (value == null)
            return;
        setOnMetadataToSetDataFrame(java.lang.Boolean.parseBoolean(value));
    }

    public void setSendStreamCloseCommands(java.lang.String value)
    {
        if (value == null)
            return;
        setSendStreamCloseCommands(java.lang.Boolean.parseBoolean(value));
    }

    public void setStreamCloseWaitTime(java.lang.String value)
    {
        if (value == null)
            return;
        setStreamCloseWaitTime(getNumberFromString(value));
    }

    @Override
    public void setOriginalTimecodeThreshold(java.lang.String value)
    {
        if (value == null)
            return;
        setOriginalTimecodeThreshold(getNumberFromString(value));
    }

    public void setResetOnTimecodeOutOfOrder(java.lang.String value)
    {
        if (value == null)
            return;
        setResetOnTimecodeOutOfOrder(java.lang.Boolean.parseBoolean(value));
    }

    /**
     * Reaches the same static getNumberFromString that the other numeric overloads call without
     * the class name.
     */
    public void setTimecodesOutOfOrderThreshold(java.lang.String value)
    {
        if (value == null)
            return;
        setTimecodesOutOfOrderThreshold(PushPublishRTMP.getNumberFromString(value));
    }

    public void setWaitOnMetadataTimeout(java.lang.String value)
    {
        if (value == null)
            return;
        setWaitOnMetadataTimeout(PushPublishRTMP.getNumberFromString(value));
    }

    public void setWaitOnMetadataAvailable(java.lang.String value)
    {
        if (value == null)
            return;
        // Like the other boolean overloads, any value other than "true" switches the flag off
        // rather than leaving it unchanged.
        setWaitOnMetadataAvailable(java.lang.Boolean.parseBoolean(value));
    }

    public void setWaitOnMetadataVideo(java.lang.String value)
    {
        if (value == null)
            return;
        setWaitOnMetadataVideo(java.lang.Boolean.parseBoolean(value));
    }

    public void setWaitOnMetadataAudio(java.lang.String value)
    {
        if (value == null)
            return;
        setWaitOnMetadataAudio(java.lang.Boolean.parseBoolean(value));
    }

    public void setWaitOnMetadataVideoDatarate(java.lang.String value)
    {
        if (value == null)
            return;
        setWaitOnMetadataVideoDatarate(java.lang.Boolean.parseBoolean(value));
    }

    public void setWaitOnMetadataAudioDatarate(java.lang.String value)
    {
        if (value == null)
            return;
        setWaitOnMetadataAudioDatarate(java.lang.Boolean.parseBoolean(value));
    }

    public void setSSL(java.lang.String value)
    {
        if (value == null)
            return;
        setSSL(java.lang.Boolean.parseBoolean(value));
    }

    /**
     * Runs the base load first, then applies this class's keys in a fixed order. All steps share
     * one try block, so an exception in any setter or parse stops every later key from being
     * applied and is only logged.
     */
    @Override
    public void load(java.util.HashMap<java.lang.String, java.lang.String> configMap)
    {
        super.load(configMap);

        try
        {
            java.lang.String tempStr;

            // Only the first five values are expanded with the properties map seeded in the
            // constructor; the keys after them are used verbatim.
            tempStr = com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 704 / 224));
            if (tempStr != null)
                setConnectionFlashVersion(com.lanteza.util.SystemUtils.expandEnvironmentVariables(tempStr, properties));

            tempStr = com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", -58 - -13));
            if (tempStr != null)
                setConnectionFlashVerion(com.lanteza.util.SystemUtils.expandEnvironmentVariables(tempStr, properties));

            tempStr = com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", -29 + 97));
            if (tempStr != null)
                setConnectionInfoPageURL(com.lanteza.util.SystemUtils.expandEnvironmentVariables(tempStr, properties));

            tempStr = com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", -1 - 38));
            if (tempStr != null)
                setConnectionInfoQueryString(com.lanteza.util.SystemUtils.expandEnvironmentVariables(tempStr, properties));

            tempStr = com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(10 - 22, ""));
            if (tempStr != null)
                setConnectionInfoSwfURL(com.lanteza.util.SystemUtils.expandEnvironmentVariables(tempStr, properties));

            // Order matters for the destination application. This call, setDstApplicationName
            // below and the two URL parses at the end all write dstApplicationName, and each skips
            // null. So when an application key and a URL with path /app2 are both present, the
            // value derived from the URL path wins.
            setApplication(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 114 - 30)));
            setDstApplicationName(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(17 - 63, "")));
            // Writes the inherited bindAddress field; a null value keeps the current address.
            setlocalBindAddress(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(309 / 55, "")));
            // Each string setter from here on returns early on null, so a key for which
            // removeMapString yields null leaves the inherited value in place.
            setConnectionTimeout(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 1145 / 233)));
            setConnectLastAttempt(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 93 - 86)));
            setConnectLastSuccess(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 2 - -56)));
            setHowToPublish(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 443 / 67)));
            setOnMetadataToSetDataFrame(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(92 + 2, "")));
            setReconnectWaitTime(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 117 - 19)));
            setRemoveDefaultAppInstance(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 3 + 111)));
            setResetOnTimecodeOutOfOrder(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 61 * 63)));
            setSecureTokenSharedSecret(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(81 + 102, "")));
            setSendFCAnnounce(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 897 / 205)));
            setSendFCPublish(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 1090 / 166)));
            setSendOnMetadata(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 274 / 81)));
            setSendReleaseStream(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 713 / 135)));
            setSendStreamCloseCommands(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 19 - 17)));
            setStreamCloseWaitTime(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(3 * 15, "")));
            setTimecodesOutOfOrderThreshold(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 6 + 6)));
            setValidationFrequency(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(49 - 43, "")));
            setWaitOnMetadataAudio(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 13 * 59)));
            setWaitOnMetadataAudioDatarate(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap,
                    com.lanteza.util.Base64.endsWith(50 - 34, "")));
            setWaitOnMetadataAvailable(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap,
                    com.lanteza.util.Base64.endsWith(8 - -62, "")));
            setWaitOnMetadataTimeout(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.JSON.copyValueOf("", 559 / 158)));
            setWaitOnMetadataVideo(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(37 * 49, "")));
            setWaitOnMetadataVideoDatarate(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap,
                    com.lanteza.util.JSON.copyValueOf("", 322 / 64)));
            setSSL(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(-32 - 13, "")));
            // Resolves to the String overload, which writes debugPackets directly.
            setDebugPackets(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(411 / 87, "")));
            setDstAppInstanceName(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(53 * 3, "")));

            // Unlike the keys above, the two destination URLs are taken with HashMap.remove, so
            // each key leaves configMap whether or not parsing succeeds.
            parseDestinationUrl(configMap.remove(com.lanteza.util.JSON.copyValueOf("", 9 + 110)));

            // Parsed after the first URL, so it overrides the host and application, and the port
            // when it names one.
            parseDestinationUrl(configMap.remove(com.lanteza.util.Base64.endsWith(492 / 86, "")));

            // Applied last; the override below ignores an empty or missing value, so an earlier
            // destination stream name survives.
            setDstStreamName(com.lanteza.wms.util.PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(90 - 67, "")));
        }
        catch (Exception e)
        {
            // Settings applied before the failing step stay in place; nothing is rolled back.
            com.lanteza.wms.logging.WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.JSON.copyValueOf("", -23 - -28), e);
        }
    }

    // Takes host, port and application from a destination URL
    private final void parseDestinationUrl(java.lang.String value)
    {
        // Null or empty input is ignored. The text before the first separator is taken as the
        // scheme, and only when it matches one scheme (case-insensitive) does replaceFirst remove
        // the first regex match before the URL is built.
        if (value != null && value.length() >= 1)
        {
            int sep = value.indexOf(com.lanteza.util.JSON.copyValueOf("", 14 + 102));
            if (sep > 0)
            {
                java.lang.String rtmpMode = value.substring(0, sep);
                sep += 3;

                if (rtmpMode.equalsIgnoreCase(com.lanteza.util.JSON.copyValueOf("", 5 * 63)))
                    value = value.replaceFirst(com.lanteza.util.Base64.endsWith(832 / 196, ""), "");
            }

            // Any exception from building the URL or from the setters is caught and logged,
            // leaving earlier host, port and application values as they were.
            try
            {
                java.net.URL url = new java.net.URL(value);
                setHost(url.getHost());
                // getPort returns -1 when the URL names no port, so the existing port is kept. A
                // URL naming port 1935 sets 1935.
                if (url.getPort() != -1)
                    setPort(url.getPort());
                // getPath keeps the leading slash (for example /live) and goes through
                // setApplication rather than setDstApplicationName.
                setApplication(url.getPath());
            }
            catch (Exception e)
            {
                com.lanteza.wms.logging.WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.JSON.copyValueOf("", -28 - -20), e);
            }
        }
    }

    @Override
    public boolean isDebugPackets()
    {
        return super.debugPackets;
    }

    @Override
    public void setDebugPackets(boolean value)
    {
        super.debugPackets = value;
    }

    /**
     * Writes the field directly instead of calling the boolean overload; null keeps the current
     * flag.
     */
    public void setDebugPackets(java.lang.String value)
    {
        if (value == null)
            return;
        super.debugPackets = java.lang.Boolean.parseBoolean(value);
    }

    @Override
    public boolean isDebugLog()
    {
        return super.rtmpDebugLog;
    }

    @Override
    public java.lang.String getDstApplicationName()
    {
        return dstApplicationName;
    }

    /**
     * Null leaves the current name. The result goes into the same dstApplicationName field that
     * setDstApplicationName writes.
     */
    public void setApplication(java.lang.String dstApplicationName)
    {
        if (dstApplicationName == null)
            return;

        if (dstApplicationName.startsWith(""))
            dstApplicationName = dstApplicationName.substring(1);

        if (dstApplicationName.endsWith(""))
            dstApplicationName = dstApplicationName.substring(0, dstApplicationName.length() - 1);
        this.dstApplicationName = dstApplicationName;
    }

    /**
     * Stores the value as given, without the prefix and suffix checks that setApplication applies.
     */
    @Override
    public void setDstApplicationName(java.lang.String value)
    {
        if (value == null)
            return;
        this.dstApplicationName = value;
    }

    @Override
    public java.lang.String getDstAppInstanceName()
    {
        return super.dstAppInstanceName;
    }

    public void setlocalBindAddress(java.lang.String value)
    {
        if (value == null)
            return;
        super.bindAddress = value;
    }

    public java.lang.String getLocalBindAddress()
    {
        return super.bindAddress;
    }

    /**
     * The branches below read fields as super.init leaves them. So a destination stream name set
     * during load takes priority over the srcStreamName default.
     */
    @Override
    public void init(IApplicationInstance appInstance, java.lang.String publishType, IMediaStream stream, java.util.HashMap<java.lang.String, java.lang.String> configHash,
            java.util.HashMap<java.lang.String, java.lang.String> properties, boolean directMode)
    {
        super.init(appInstance, publishType, stream, configHash, properties, directMode);

        if (super.pushPublishStreamDebug)
            setDebugLog(true);

        // mImplementation is compared case-insensitively with one fixed value; a null
        // mImplementation takes the else branch.
        if (super.mImplementation != null && super.mImplementation.compareToIgnoreCase(com.lanteza.util.JSON.copyValueOf("", 64 - 6)) == 0)
        {

            // In both branches the destination stream name falls back to the source stream name
            // only when none was configured.
            if (super.dstStreamName == null)
                super.dstStreamName = srcStreamName;

            // fall back to the user name when no destination application is set
            if (!com.lanteza.util.StringUtils.isEmpty(dstApplicationName))
                setApplication(dstApplicationName);
            else
                setApplication(userName);

            // In this branch an auth provider is installed even when userName is null or empty. It
            // is initialised with this handler before the credentials are set.
            PushPublishRTMPAuthProviderLimelight limelightAuth = new PushPublishRTMPAuthProviderLimelight();
            limelightAuth.init(this);
            limelightAuth.setUserName(userName);
            limelightAuth.setPassword(password);
            setRTMPAuthProvider(limelightAuth);
        }
        else
        {
            if (super.dstStreamName == null)
                super.dstStreamName = srcStreamName;

            // Here auth is optional: with no user name, this method installs no provider.
            if (userName != null && userName.length() > 0)
            {
                PushPublishRTMPAuthProviderAdobe adobeAuth = new PushPublishRTMPAuthProviderAdobe();
                adobeAuth.init(this);
                adobeAuth.setUserName(userName);
                adobeAuth.setPassword(password);
                setRTMPAuthProvider(adobeAuth);
            }
        }
    }

    @Override
    public void setDstStreamName(java.lang.String dstStreamName)
    {
        // Null or empty names are ignored, so load cannot clear a stream name, and init's default
        // applies only when nothing was set.
        if (dstStreamName == null || dstStreamName.length() < 1)
            return;

        super.setDstStreamName(dstStreamName);
    }

    @Override
    public void setDstAppInstanceName(java.lang.String dstInstanceName)
    {
        // Same rule for the instance name: empty text leaves the current value.
        if (dstInstanceName == null || dstInstanceName.length() < 1)
            return;

        super.setDstAppInstanceName(dstInstanceName);
    }
}
