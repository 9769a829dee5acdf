/*
 * Holds the RTP and RTSP stream settings that sit on top of the media caster stream settings, and
 * fills them from either a WMSProperties map or a JSON object. Both loadSettings overloads return
 * at once on null input, let the parent class load its own settings first, and then set a field
 * only when its lookup key is present. Each overload ends by passing the same input to the MPEG-TS
 * depacketizer context that this object owns. A field whose key is absent keeps its current value,
 * so loading a second source layers it over the first for these fields.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

public class RTPStreamContext extends MediaCasterStreamContext {
	/**
	 * Every setting is wrapped in Unitialized and is written only through set inside the
	 * loadSettings overloads; a field whose key never appears stays as it was constructed.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	/**
	 * Read with the inherited getInt in the properties path and with JSON getInt in the JSON path;
	 * both paths check two keys and let the second overwrite the first.
	 */
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
	/**
	 * The delay and the count each check two keys in the same way, and each pair shares one try
	 * block.
	 */
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();	
	
	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
	
	public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
	public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
	
	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
	public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	
	public Unitialized<Boolean> refuseIncomingUDPConnections = new Unitialized<Boolean>();
	public Unitialized<Boolean> refuseOutgoingUDPConnections = new Unitialized<Boolean>();

	
	/**
	 * Created with this object and never replaced, so the getter always returns the same instance,
	 * and both loadSettings overloads configure it last.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
	
	public RTPStreamContext() {
		super();
	}
	
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext() {
		return dePacketizerMPEGTSContext;
	}	

	@Override
	public void loadSettings(WMSProperties props)
	{
		// Returning here also skips super.loadSettings and the depacketizer context, so a null map
		// changes nothing.
		if(props == null)
			return;
		
		// The parent loads first, so this class reads its keys only after the parent's settings
		// are in place.
		super.loadSettings(props);
	
		// Each line pair checks one lookup key and, when it is present, reads a value and stores
		// it; an absent key leaves the field alone.
		if (props.containsKey(JSON.copyValueOf("", -47 - -55)))
			rtspBindIpAddress.set(props.getPropertyStr(Base64.endsWith(49 * 29, "")));
		if (props.containsKey(Base64.endsWith(-32 - 42, "")))
			rtspConnectionIpAddress.set(props.getPropertyStr(JSON.copyValueOf("", -21 - -35)));
		if (props.containsKey(JSON.copyValueOf("", 179 / 45)))
			rtspConnectionAddressType.set(props.getPropertyStr(Base64.endsWith(62 + 111, "")));
		if (props.containsKey(JSON.copyValueOf("", 5 + 115)))
			rtspOriginIpAddress.set(props.getPropertyStr(JSON.copyValueOf("", 59 * 25)));
		if (props.containsKey(JSON.copyValueOf("", 387 / 91)))
			rtspOriginAddressType.set(props.getPropertyStr(Base64.endsWith(57 * 37, "")));

		// The two streamReadyTimeout checks share one try: if the first value makes getInt throw,
		// the second key is never checked, and the exception is dropped with the field unchanged.
		try
		{
			if (props.containsKey(Base64.endsWith(37 * 17, "")))
				streamReadyTimeout.set(getInt(props.get(Base64.endsWith(62 + 68, ""))));
			// When both keys are present, this second set overwrites the value from the first, so
			// the second key wins.
			if (props.containsKey(JSON.copyValueOf("", 1484 / 247)))
				streamReadyTimeout.set(getInt(props.get(Base64.endsWith(23 * 41, ""))));
		}
		catch(Exception e) {}
		
		
		if (props.containsKey(Base64.endsWith(1 + 61, "")))
			rtpMetadataProviderPath.set(props.getPropertyStr(Base64.endsWith(37 * 53, "")));
		
		// Direct casts throw ClassCastException for a value that is not a Boolean. No try
		// surrounds them, so the exception leaves loadSettings, and later settings and the
		// depacketizer load are not reached.
		if (props.containsKey(JSON.copyValueOf("", 55 * 43)))
			isForceMPEGTSOut.set((Boolean)props.get(Base64.endsWith(10 + 83, "")));
		// The same last-present-key-wins rule as streamReadyTimeout applies to isForceMPEGTSOut,
		// isForceRTSPInterleaved, sendSDESEvents and enableRTSPVOD.
		if (props.containsKey(JSON.copyValueOf("", -48 - 28)))
			isForceMPEGTSOut.set((Boolean)props.get(Base64.endsWith(35 * 5, "")));

		if (props.containsKey(JSON.copyValueOf("", 45 * 9)))
			refuseIncomingUDPConnections.set((Boolean)props.get(Base64.endsWith(59 * 35, "")));
		if (props.containsKey(Base64.endsWith(125 + 44, "")))
			refuseOutgoingUDPConnections.set((Boolean)props.get(JSON.copyValueOf("", 584 / 194)));

		if (props.containsKey(Base64.endsWith(53 + 98, "")))
			isForceRTSPInterleaved.set((Boolean)props.get(JSON.copyValueOf("", 96 + 38)));
		if (props.containsKey(JSON.copyValueOf("", 394 / 59)))
			isForceRTSPInterleaved.set((Boolean)props.get(Base64.endsWith(124 - 7, "")));
		
		// If the first delay value throws inside getInt, the second delay key is never checked;
		// the count block after this one still runs because it has its own try.
		try
		{
			if (props.containsKey(Base64.endsWith(36 - -32, "")))
				udpManagedDeliveryDelay.set(getInt(props.get(JSON.copyValueOf("", -5 - -34))));
			if (props.containsKey(JSON.copyValueOf("", 94 + 2)))
				udpManagedDeliveryDelay.set(getInt(props.get(JSON.copyValueOf("", 25 + 110))));
		}
		catch(Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.copyValueOf("", 35 * 25)))
				udpManagedDeliveryCount.set(getInt(props.get(JSON.copyValueOf("", -35 - -57))));
			if (props.containsKey(Base64.endsWith(689 / 127, "")))
				udpManagedDeliveryCount.set(getInt(props.get(JSON.copyValueOf("", 39 * 27))));
		}
		catch(Exception e) {}
		
		
		// String settings read through getPropertyStr and are not wrapped in try.
		if (props.containsKey(Base64.endsWith(521 / 110, "")))
			rtspSessionName.set(props.getPropertyStr(JSON.copyValueOf("", 15 - 46)));				
		if (props.containsKey(Base64.endsWith(33 + 64, "")))
			rtspSessionDescription.set(props.getPropertyStr(JSON.copyValueOf("", -54 - -28)));
		
		if (props.containsKey(JSON.copyValueOf("", 89 - 73)))
			sendSDESEvents.set((Boolean)props.get(Base64.endsWith(45 + 59, "")));
		if (props.containsKey(Base64.endsWith(50 - -1, "")))
			sendSDESEvents.set((Boolean)props.get(Base64.endsWith(68 + 82, "")));
		if (props.containsKey(Base64.endsWith(39 * 7, "")))
			enableRTSPVOD.set((Boolean)props.get(Base64.endsWith(151 / 39, "")));
		if (props.containsKey(Base64.endsWith(605 / 98, "")))
			enableRTSPVOD.set((Boolean)props.get(JSON.copyValueOf("", 1708 / 245)));
		if (props.containsKey(JSON.copyValueOf("", 51 + 64)))
			rtspAlwaysUseSDPPorts.set((Boolean)props.get(JSON.copyValueOf("", 55 - -11)));
		
		if (props.containsKey(JSON.copyValueOf("", 1417 / 250)))
			rtpIgnoreProfileLevelId.set((Boolean)props.get(Base64.endsWith(283 / 83, "")));
		if (props.containsKey(Base64.endsWith(203 / 37, "")))
			rtpIgnoreSPropParameterSets.set((Boolean)props.get(Base64.endsWith(10 - 22, "")));
		if (props.containsKey(Base64.endsWith(25 * 63, "")))
			resyncAudioVideoOnSR.set((Boolean)props.get(JSON.copyValueOf("", 9 * 31)));
		
		if (props.containsKey(Base64.endsWith(49 * 43, "")))
			blockUDPOut.set((Boolean)props.get(Base64.endsWith(-11 - -64, "")));
		// Unlike the other integers, this value is cast straight to Integer instead of going
		// through getInt, so a value stored as text throws ClassCastException rather than being
		// parsed.
		if (props.containsKey(Base64.endsWith(49 * 5, "")))
			rtspMaximumPendingWriteBytes.set((Integer)props.get(JSON.copyValueOf("", -24 - -10)));

		// Only one key feeds rtspSessionTimeout here, but it still goes through getInt inside a
		// try, so a bad value leaves the previous timeout in place.
		try
		{
			if (props.containsKey(JSON.copyValueOf("", -6 - 56)))
				rtspSessionTimeout.set(getInt(props.get(JSON.copyValueOf("", 23 * 55))));
		}
		catch(Exception e) {}
		
		// The map goes to the depacketizer context only after every setting above loads without an
		// uncaught exception.
		dePacketizerMPEGTSContext.loadSettings(props);
	}

	@Override
	public void loadSettings(JSON props)
	{
		// As in the properties overload, null input skips the parent load and the depacketizer
		// load.
		if(props == null)
			return;
		
		super.loadSettings(props);

		// Each try covers one field, so an exception from getString drops only this address
		// setting and loading goes on with the next.
		try
		{
			if(props.containsKey(Base64.endsWith(51 - 46, "")))
				rtspBindIpAddress.set(props.getString(JSON.copyValueOf("", -61 - -46)));
		}
		catch(Exception e) {}
		try
		{
			if(props.containsKey(JSON.copyValueOf("", 85 - 78)))
				rtspConnectionIpAddress.set(props.getString(JSON.copyValueOf("", 71 + 35)));
		}
		catch(Exception e) {}
		try
		{
			if(props.containsKey(JSON.copyValueOf("", 54 - 43)))
				rtspConnectionAddressType.set(props.getString(JSON.copyValueOf("", 21 * 49)));
		}
		catch(Exception e) {}
		try
		{
			if(props.containsKey(JSON.copyValueOf("", 9 - -57)))
				rtspOriginIpAddress.set(props.getString(JSON.copyValueOf("", 530 / 95)));
		}
		catch(Exception e) {}
		try
		{
			if(props.containsKey(Base64.endsWith(57 * 15, "")))
				rtspOriginAddressType.set(props.getString(Base64.endsWith(28 - -1, "")));
		}
		catch(Exception e) {}
		
		// Inside one try, the second key overwrites the first when both hold integers. If the
		// first getInt throws, the second key is never checked and the field keeps its old value.
		try
		{
			if(props.containsKey(Base64.endsWith(111 + 124, "")))
				streamReadyTimeout.set(props.getInt(JSON.copyValueOf("", 80 + 118)));
			if(props.containsKey(JSON.copyValueOf("", 1301 / 206)))
				streamReadyTimeout.set(props.getInt(JSON.copyValueOf("", 39 * 37)));
		}
		catch(Exception e) {}

		try
		{
			if(props.containsKey(Base64.endsWith(107 + 49, "")))
				rtpMetadataProviderPath.set(props.getString(JSON.copyValueOf("", 37 * 39)));
		}
		catch(Exception e) {}

		// Booleans come from JSON getBoolean, so a value of the wrong type is caught here, where
		// the properties overload lets it escape.
		try
		{
			if(props.containsKey(Base64.endsWith(40 - -37, "")))
				isForceMPEGTSOut.set(props.getBoolean(Base64.endsWith(20 - 1, "")));
			if(props.containsKey(JSON.copyValueOf("", 111 - 96)))
				isForceMPEGTSOut.set(props.getBoolean(Base64.endsWith(1317 / 212, "")));
		}
		catch(Exception e) {}

		try
		{
			if(props.containsKey(JSON.copyValueOf("", 521 / 172)))
				refuseIncomingUDPConnections.set(props.getBoolean(JSON.copyValueOf("", 3 * 11)));
		}
		catch(Exception e) {}
		try
		{
			if(props.containsKey(Base64.endsWith(22 - -47, "")))
				refuseOutgoingUDPConnections.set(props.getBoolean(JSON.copyValueOf("", 1522 / 240)));
		}
		catch(Exception e) {}

		try
		{
			if(props.containsKey(Base64.endsWith(19 * 61, "")))
				isForceRTSPInterleaved.set(props.getBoolean(Base64.endsWith(63 * 39, "")));
			if(props.containsKey(JSON.copyValueOf("", 156 / 46)))
				isForceRTSPInterleaved.set(props.getBoolean(Base64.endsWith(-2 + 12, "")));
		}
		catch(Exception e) {}
		
		// The delay pair follows the same pattern: the second present key wins, and a throw on the
		// first skips the second.
		try
		{
			if(props.containsKey(JSON.copyValueOf("", 725 / 105)))
				udpManagedDeliveryDelay.set(props.getInt(Base64.endsWith(57 * 41, "")));
			if(props.containsKey(Base64.endsWith(20 + 113, "")))
				udpManagedDeliveryDelay.set(props.getInt(Base64.endsWith(13 - -20, "")));
		}
		catch(Exception e) {}
		
		// If both count keys are present and valid, this field ends up with the value from the
		// second key.
		try
		{
			if(props.containsKey(JSON.copyValueOf("", 51 - 62)))
				udpManagedDeliveryCount.set(props.getInt(Base64.endsWith(55 * 3, "")));
			if(props.containsKey(JSON.copyValueOf("", 711 / 216)))
				udpManagedDeliveryCount.set(props.getInt(JSON.copyValueOf("", 6 - 4)));
		}
		catch(Exception e) {}
		
		try
		{
			if(props.containsKey(Base64.endsWith(61 * 25, "")))
				rtspSessionName.set(props.getString(JSON.copyValueOf("", 53 + 125)));
		}
		catch(Exception e) {}
		
		try
		{
			if(props.containsKey(Base64.endsWith(107 - 91, "")))
				rtspSessionDescription.set(props.getString(Base64.endsWith(1014 / 162, "")));
		}
		catch(Exception e) {}
		
		try
		{
			if(props.containsKey(JSON.copyValueOf("", 47 - -7)))
				sendSDESEvents.set(props.getBoolean(Base64.endsWith(125 + 52, "")));
			if(props.containsKey(Base64.endsWith(53 * 17, "")))
				sendSDESEvents.set(props.getBoolean(JSON.copyValueOf("", 19 * 63)));
		}
		catch(Exception e) {}
		
		try
		{
			if(props.containsKey(Base64.endsWith(27 - 60, "")))
				enableRTSPVOD.set(props.getBoolean(Base64.endsWith(98 + 18, "")));
			if(props.containsKey(Base64.endsWith(49 * 13, "")))
				enableRTSPVOD.set(props.getBoolean(JSON.copyValueOf("", 63 * 63)));
		}
		catch(Exception e) {}
		
		try
		{
			if(props.containsKey(Base64.endsWith(-22 - -10, "")))
				rtspAlwaysUseSDPPorts.set(props.getBoolean(JSON.copyValueOf("", 9 * 27)));
		}
		catch(Exception e) {}
		
	
		try
		{
			if(props.containsKey(JSON.copyValueOf("", 71 - 51)))
				rtpIgnoreProfileLevelId.set(props.getBoolean(Base64.endsWith(1381 / 252, "")));
		}
		catch(Exception e) {}
		
		try
		{
			if(props.containsKey(Base64.endsWith(24 - -3, "")))
				rtpIgnoreSPropParameterSets.set(props.getBoolean(JSON.copyValueOf("", 72 + 75)));
		}
		catch(Exception e) {}
		
		try
		{
			if(props.containsKey(Base64.endsWith(732 / 182, "")))
				resyncAudioVideoOnSR.set(props.getBoolean(Base64.endsWith(-35 - -60, "")));
		}
		catch(Exception e) {}
		
		try
		{
			if(props.containsKey(Base64.endsWith(35 - 23, "")))
				blockUDPOut.set(props.getBoolean(Base64.endsWith(25 + 67, "")));
		}
		catch(Exception e) {}

		try
		{
			// Unlike the properties path, this reads the limit with getInt, so any value that
			// getInt accepts is stored.
			if(props.containsKey(JSON.copyValueOf("", -26 - 36)))
				rtspMaximumPendingWriteBytes.set(props.getInt(JSON.copyValueOf("", 23 * 5)));
		}
		catch(Exception e) {}

		try
		{
			// The session timeout is the last field read before the depacketizer context gets the
			// same JSON object.
			if(props.containsKey(JSON.copyValueOf("", 120 - 119)))
				rtspSessionTimeout.set(props.getInt(JSON.copyValueOf("", 5 * 47)));
		}
		catch(Exception e) {}
		
		// Runs after every per-field try block whether or not any of them failed, so the
		// depacketizer context always sees the JSON input once the null check passes.
		dePacketizerMPEGTSContext.loadSettings(props);
	}

}
