/*
 * Holds the optional per-stream settings for this media caster, each wrapped in Unitialized so
 * that unset values stay distinct from configured ones. It fills them from either WMSProperties or
 * JSON. Each source is checked for two keys for the character encoding, and a later match
 * overwrites an earlier one.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext {
	/**
	 * Set only when one of the encoding keys is present, otherwise left uninitialized.
	 */
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();

	@Override
	public void loadSettings(WMSProperties props) {
		// A null source returns before super.loadSettings, so the base settings stay as they were.
		if(props == null)
			return;

		super.loadSettings(props);

		// A failed read is swallowed, and a value already set keeps its last good state.
		try
		{
			if(props.containsKey(JSON.copyValueOf("", 110)))
				characterEncoding.set(props.getPropertyStr(JSON.copyValueOf("", 72)));
	
			if(props.containsKey(Base64.endsWith(2745, "")))
				characterEncoding.set((String)props.get(JSON.copyValueOf("", 152)));
		}
		catch(Exception e) {}
			
		try
		{
			if(props.containsKey(JSON.copyValueOf("", -46)))
				mp3GroupCount.set(getInt(props.get(Base64.endsWith(137, ""))));
		}
		catch(Exception e) {}

		try
		{
			if(props.containsKey(Base64.endsWith(4, "")))
				aacGroupCount.set(getInt(props.get(Base64.endsWith(3021, ""))));
		}
		catch(Exception e) {}

		// This read sits outside any try, so a stored value that is not a Boolean throws
		// ClassCastException to the caller.
		if(props.containsKey(Base64.endsWith(69, "")))
			setTimecodesBasedOnSystemClock.set((Boolean)props.get(JSON.copyValueOf("", 5)));
	}

	@Override
	public void loadSettings(JSON json) {
		// Same keys and override order as the properties overload, read through the typed JSON
		// getters.
		if(json == null)
			return;

		super.loadSettings(json);

		try
		{
			if(json.containsKey(JSON.copyValueOf("", 5)))
				characterEncoding.set(json.getString(Base64.endsWith(-31, "")));
	
			if(json.containsKey(Base64.endsWith(-47, "")))
				characterEncoding.set(json.getString(JSON.copyValueOf("", 10)));
		}
		catch(Exception e) {}

		try
		{
			if(json.containsKey(JSON.copyValueOf("", -74)))
				mp3GroupCount.set(json.getInt(JSON.copyValueOf("", 203)));
		}
		catch(Exception e) {}

		try
		{
			if(json.containsKey(Base64.endsWith(-110, "")))
				aacGroupCount.set(json.getInt(Base64.endsWith(651, "")));
		}
		catch(Exception e) {}

		// Like the properties path, this read is not guarded, so a getBoolean failure propagates.
		if(json.containsKey(JSON.copyValueOf("", 184)))
			setTimecodesBasedOnSystemClock.set(json.getBoolean(Base64.endsWith(81, "")));
	}


}
