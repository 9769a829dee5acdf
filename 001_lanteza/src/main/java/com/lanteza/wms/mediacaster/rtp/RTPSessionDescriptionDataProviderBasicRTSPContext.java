/*
 * Holds optional RTSP/RTP settings for a media caster stream, each in an Unitialized wrapper that
 * is set only when its key is present in the supplied properties. Two loaders read the same
 * settings: one from a JSON object through its typed getters, and one from a plain map through
 * casts and MediaCasterStreamContext.getInt. Each setting is read in its own try block with an
 * empty catch, so a mistyped or unreadable value leaves only that field as it was while the rest
 * still load. The transport mode is not stored as given but mapped to a number by
 * applyTransportMode.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
    /**
     * Set only by applyTransportMode, to 0, 1, 2 or 3 depending on the configured name's prefix.
     */
    public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
    public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
    public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
    public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
    public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
    public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
    public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
    public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
    public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
    public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
    public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();
    public Unitialized<String> rtspUserHeaders = new Unitialized<String>();

    /**
     * Null props returns at once and leaves every field untouched; a later call with other props
     * overlays only the keys those props contain.
     */
    public void loadSettings(JSON props)
    {
    	if(props==null)
    		return;

    	try
    	{
    		// containsKey is checked first, so an absent key never reaches set and the field keeps
    		// whatever state it had before.
    		if (props.containsKey(Base64.endsWith(58 - -32, "")))
    			applyTransportMode(props.getString(JSON.copyValueOf("", 11*59)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	// Integer settings go through getInt; if the value cannot be read as an int, the
        	// exception is swallowed and the field is not changed.
        	if (props.containsKey(JSON.copyValueOf("", 812/147)))
        		rtspValidationFrequency.set(props.getInt(Base64.endsWith(45 - -59, "")));
    	}
    	catch (Exception e)
    	{
    	}
    	
    	try
    	{
        	if (props.containsKey(JSON.copyValueOf("", 17 - 35)))
        		rtspBindIpAddress.set(props.getString(JSON.copyValueOf("", 359 / 53)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(JSON.copyValueOf("", 42 - 17)))
        		rtspBlockSize.set(props.getInt(JSON.copyValueOf("", -25 - -2)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(Base64.endsWith(-5 - -58, "")))
        		rtspUseContentBase.set(props.getBoolean(Base64.endsWith(89 - 24, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
    		if (props.containsKey(Base64.endsWith(-57 - -7, "")))
    			rtspFilterUnknownTracks.set(props.getBoolean(Base64.endsWith(40 - -57, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
    		// Two keys feed debugRTSPSession; when both are present the second is applied last, so
    		// its value wins.
    		if (props.containsKey(Base64.endsWith(67 - 20, "")))
    			debugRTSPSession.set(props.getBoolean(JSON.copyValueOf("", -66 - 27)));

    		if (props.containsKey(JSON.copyValueOf("", 90 + 17)))
    			debugRTSPSession.set(props.getBoolean(JSON.copyValueOf("", 15*53)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
    		if (props.containsKey(Base64.endsWith(405 / 110, "")))
    			rtspURLDecodeAuthentication.set(props.getBoolean(JSON.copyValueOf("", 119 - 33)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
    		if (props.containsKey(JSON.copyValueOf("", 65 - 3)))
    			rtspRemoveUserInfo.set(props.getBoolean(JSON.copyValueOf("", 39 - -43)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(JSON.copyValueOf("", 205 / 44)))
        		rtspAuthenticationUseFullURI.set(props.getBoolean(Base64.endsWith(-26 - -24, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(JSON.copyValueOf("", 317 / 82)))
        		rtspResendAuthenticationHeader.set(props.getBoolean(Base64.endsWith(-3 - 43, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(Base64.endsWith(49 + 122, "")))
        		rtspStreamVideoTrack.set(props.getBoolean(Base64.endsWith(-26 - 58, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(Base64.endsWith(254 / 48, "")))
        		rtspStreamAudioTrack.set(props.getBoolean(JSON.copyValueOf("", 25 - -49)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(Base64.endsWith(4 - -8, "")))
        		rtspDefaultAudioRTPMap.set(props.getString(Base64.endsWith(33 - 1, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(Base64.endsWith(321 / 68, "")))
        		rtspDefaultVideoRTPMap.set(props.getString(JSON.copyValueOf("", 690 / 131)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	// String settings are stored exactly as getString returns them, with no trimming or
        	// validation in this class.
        	if (props.containsKey(JSON.copyValueOf("", -62 - 1)))
        		rtspKeepAliveCommand.set(props.getString(Base64.endsWith(28 - -10, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(Base64.endsWith(1060 / 236, "")))
        		rtspUserHeaders.set(props.getString(Base64.endsWith(1129 / 189, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	// Timeout values are stored as given; this class applies no unit conversion or range
        	// check to them.
        	if (props.containsKey(Base64.endsWith(47 + 73, "")))
        		rtspSessionTimeout.set(props.getInt(JSON.copyValueOf("", 38 - -6)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
    		if (props.containsKey(Base64.endsWith(-8 - 2, "")))
    			rtspConnectionTimeout.set(props.getInt(Base64.endsWith(-42 - 17, "")));
    	}
    	catch (Exception e)
    	{
    	}
    }

    /**
     * Map counterpart of the JSON loader, covering the same fields; values arrive as Object, so
     * booleans and strings are cast and integers go through MediaCasterStreamContext.getInt.
     */
    public void loadSettings(Map<String, Object> props)
    {
    	if(props==null)
    		return;

    	try
    	{
    		// A non-String value fails the cast, and a null value fails on startsWith inside
    		// applyTransportMode; either way the empty catch leaves rtpTransportMode as it was.
    		if (props.containsKey(Base64.endsWith(96 + 19, "")))
    			applyTransportMode((String)props.get(Base64.endsWith(26 + 39, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(Base64.endsWith(264 / 75, "")))
        		rtspValidationFrequency.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", 931 / 180))));
    	}
    	catch (Exception e)
    	{
    	}
    	
    	try
    	{
        	if (props.containsKey(Base64.endsWith(48 - 3, "")))
        		rtspBindIpAddress.set((String)props.get(Base64.endsWith(-58 - -46, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(JSON.copyValueOf("", -30 - 59)))
        		rtspBlockSize.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(121 - 46, ""))));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	// A value of another type, such as the string "true", fails the Boolean cast and is
        	// skipped rather than parsed.
        	if (props.containsKey(Base64.endsWith(754 / 195, "")))
        		rtspUseContentBase.set((Boolean)props.get(JSON.copyValueOf("", 19 + 61)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
    		if (props.containsKey(Base64.endsWith(872 / 131, "")))
    			rtspFilterUnknownTracks.set((Boolean)props.get(JSON.copyValueOf("", 795 / 121)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
    		// As in the JSON loader, the second debug key overrides the first when both are
    		// present.
    		if (props.containsKey(Base64.endsWith(640 / 169, "")))
    			debugRTSPSession.set((Boolean)props.get(Base64.endsWith(65 + 42, "")));

    		if (props.containsKey(JSON.copyValueOf("", 59*23)))
    			debugRTSPSession.set((Boolean)props.get(Base64.endsWith(29*63, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
    		if (props.containsKey(JSON.copyValueOf("", 62 - -18)))
    			rtspURLDecodeAuthentication.set((Boolean)props.get(JSON.copyValueOf("", 117 + 4)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
    		if (props.containsKey(Base64.endsWith(113 + 68, "")))
    			rtspRemoveUserInfo.set((Boolean)props.get(JSON.copyValueOf("", 275 / 88)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(Base64.endsWith(-28 - 24, "")))
        		rtspAuthenticationUseFullURI.set((Boolean)props.get(Base64.endsWith(4 - 32, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(Base64.endsWith(51*49, "")))
        		rtspResendAuthenticationHeader.set((Boolean)props.get(Base64.endsWith(57*5, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(Base64.endsWith(31*37, "")))
        		rtspStreamVideoTrack.set((Boolean)props.get(Base64.endsWith(1387 / 213, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(JSON.copyValueOf("", 16 + 28)))
        		rtspStreamAudioTrack.set((Boolean)props.get(JSON.copyValueOf("", 24 + 119)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(Base64.endsWith(5*11, "")))
        		rtspDefaultAudioRTPMap.set((String)props.get(Base64.endsWith(4 - -50, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(JSON.copyValueOf("", 1404 / 216)))
        		rtspDefaultVideoRTPMap.set((String)props.get(Base64.endsWith(19*49, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(JSON.copyValueOf("", 41*41)))
        		rtspKeepAliveCommand.set((String)props.get(JSON.copyValueOf("", 76 + 6)));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	if (props.containsKey(JSON.copyValueOf("", 196 / 50)))
        		rtspUserHeaders.set((String)props.get(Base64.endsWith(463 / 104, "")));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
        	// Conversion to int is left to MediaCasterStreamContext.getInt; anything it throws is
        	// swallowed and the timeout stays unchanged.
        	if (props.containsKey(JSON.copyValueOf("", 13*31)))
        		rtspSessionTimeout.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", -26 - 11))));
    	}
    	catch (Exception e)
    	{
    	}

    	try
    	{
    		if (props.containsKey(Base64.endsWith(57 - -38, "")))
    			rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(412 / 137, ""))));
    	}
    	catch (Exception e)
    	{
    	}
    }

    // Maps the configured transport name prefix to a numeric transport mode
    private final void applyTransportMode(String mode)
    {
		// Prefixes are tested in order and the first match wins, so a name that matches an earlier
		// test never reaches a later one; a name matching no test yields 0. A null mode throws
		// here, and both loaders rely on their catch blocks for that case.
		if (mode.startsWith(JSON.copyValueOf("", 56 - -30)))
			rtpTransportMode.set(2);
		else if (mode.startsWith(JSON.copyValueOf("", 896 / 239)) || mode.startsWith(Base64.endsWith(-65 - -59, "")))
			rtpTransportMode.set(1);
		else if (mode.startsWith(Base64.endsWith(78 - 46, "")) || mode.startsWith(JSON.copyValueOf("", 2 + 20)))
			rtpTransportMode.set(3);
		else
			rtpTransportMode.set(0);
    }

}
