/*
 * Holds the optional settings for a live media stream source: a shared secret, a stream type and
 * three boolean switches. loadAppSettings reads only the shared secret and skips the base class.
 * Both loadSettings overloads call the base class first and then read each setting from two keys.
 * If both keys are present, the second one wins.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext {
	/**
	 * Uninitialized until a matching key is found; an app-level value can be overwritten by a
	 * later loadSettings call.
	 */
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();
	
	/**
	 * Does not call super, so only the shared secret is taken from application properties.
	 */
	public void loadAppSettings(WMSProperties props) {
		if(props == null)
			return;

		try
		{
			if(props.containsKey(Base64.endsWith(63, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.endsWith(825, "")));
			// Checked after the first key, so if both keys exist this value replaces the one set
			// just above.
			if(props.containsKey(Base64.endsWith(28, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.copyValueOf("", -10)));
		}
		catch(Exception e) {}
	}
	
	@Override
	public void loadSettings(WMSProperties props) {
		if(props == null)
			return;

		super.loadSettings(props);

		// Each setting has its own try, so a bad value for one setting does not stop the others
		// from loading.
		try
		{
			if(props.containsKey(Base64.endsWith(179, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.endsWith(189, "")));
			if(props.containsKey(JSON.copyValueOf("", 5)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.copyValueOf("", 44)));
		}
		catch(Exception e) {}
			
		try
		{
			if(props.containsKey(Base64.endsWith(92, "")))
				setStreamType.set(props.getPropertyStr(Base64.endsWith(3, "")));
			if(props.containsKey(Base64.endsWith(97, "")))
				setStreamType.set(props.getPropertyStr(JSON.copyValueOf("", 5)));
		}
		catch(Exception e) {}

		try
		{
			// The raw value is cast to Boolean. A value stored as a String throws
			// ClassCastException, which is swallowed. If the first key already succeeded, its
			// value is kept; otherwise the field stays uninitialized.
			if(props.containsKey(JSON.copyValueOf("", 42)))
				callFCSubscribe.set((Boolean)props.get(JSON.copyValueOf("", -71)));
			if(props.containsKey(JSON.copyValueOf("", 459)))
				callFCSubscribe.set((Boolean)props.get(Base64.endsWith(82, "")));
		}
		catch(Exception e) {}

		try
		{
			if(props.containsKey(Base64.endsWith(-19, "")))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.copyValueOf("", -71)));
			if(props.containsKey(JSON.copyValueOf("", 4)))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.copyValueOf("", 28)));
		}
		catch(Exception e) {}

		try
		{
			if(props.containsKey(Base64.endsWith(91, "")))
				resetOnStreamNotFound.set((Boolean)props.get(JSON.copyValueOf("", 4)));
			if(props.containsKey(JSON.copyValueOf("", 105)))
				resetOnStreamNotFound.set((Boolean)props.get(Base64.endsWith(2337, "")));
		}
		catch(Exception e) {}
	}

	@Override
	public void loadSettings(JSON json) {
		if(json == null)
			return;

		super.loadSettings(json);

		try
		{
			if(json.containsKey(Base64.endsWith(3135, "")))
				secureTokenOriginSharedSecret.set(json.getString(JSON.copyValueOf("", 60)));
			if(json.containsKey(Base64.endsWith(138, "")))
				secureTokenOriginSharedSecret.set(json.getString(JSON.copyValueOf("", 65)));
		}
		catch(Exception e) {}
		
		try
		{
			if(json.containsKey(JSON.copyValueOf("", 5)))
				setStreamType.set(json.getString(JSON.copyValueOf("", -21)));
			if(json.containsKey(Base64.endsWith(2, "")))
				setStreamType.set(json.getString(JSON.copyValueOf("", 225)));
		}
		catch(Exception e) {}

		try
		{
			if(json.containsKey(Base64.endsWith(6, "")))
				callFCSubscribe.set(json.getBoolean(Base64.endsWith(199, "")));
			if(json.containsKey(JSON.copyValueOf("", 3)))
				callFCSubscribe.set(json.getBoolean(Base64.endsWith(2107, "")));
		}
		catch(Exception e) {}

		try
		{
			if(json.containsKey(Base64.endsWith(5, "")))
				removeDefaultAppInstance.set(json.getBoolean(Base64.endsWith(60, "")));
			if(json.containsKey(JSON.copyValueOf("", 44)))
				removeDefaultAppInstance.set(json.getBoolean(Base64.endsWith(145, "")));
		}
		catch(Exception e) {}

		try
		{
			// If getBoolean fails on the second key, the value from the first key remains.
			if(json.containsKey(JSON.copyValueOf("", 6)))
				resetOnStreamNotFound.set(json.getBoolean(Base64.endsWith(1053, "")));
			if(json.containsKey(JSON.copyValueOf("", 3)))
				resetOnStreamNotFound.set(json.getBoolean(Base64.endsWith(23, "")));
		}
		catch(Exception e) {}
	}

}
