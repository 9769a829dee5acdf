/*
 * Holds optional settings for an MPEG-TS RTP depacketizer and fills them from either a
 * WMSProperties map or a JSON object. Each field is a Unitialized wrapper that stays as
 * constructed until a matching key is found. Both loadSettings overloads walk the same settings in
 * the same order, each inside its own try block, so a missing or badly typed value skips only that
 * setting. Where a setting has two key checks, the second runs after the first, so its value wins
 * when both keys are present.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

/**
 * Callers create an instance, call one or both loadSettings overloads, then read the public fields
 * directly; a later load overwrites only the settings it finds.
 */
public class RTPDePacketizerMPEGTSContext
{
	/**
	 * Each field is written only through set() in the loaders, so any setting whose key is absent
	 * keeps the state given here.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	/**
	 * Integer settings are filled through MediaCasterStreamContext.getInt for property maps and
	 * through getInt for JSON.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	/**
	 * The property loader casts this value to Long, so a value stored under another numeric type
	 * throws ClassCastException and the setting is skipped.
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	/**
	 * The three filter fields each accept two alternative keys, read one after the other.
	 */
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	/**
	 * The only String setting; the property loader casts the raw value, so a non-String value
	 * leaves it unset.
	 */
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>(); 
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>(); 
	public Unitialized<Boolean> removeRepeatStartCodes = new  Unitialized<Boolean>();
	/**
	 * Read from a single key in both loaders.
	 */
	public Unitialized<Boolean> hasM2TSTimeCodes = new  Unitialized<Boolean>();

	/**
	 * Performs no work; every setting starts unset until a loader runs.
	 */
	public RTPDePacketizerMPEGTSContext()
	{
	}

	/**
	 * Reads values from a raw property map, casting each value to the field's type.
	 */
	public void loadSettings(WMSProperties props)
	{
		// A null map leaves every setting exactly as it was.
		if (props == null)
			return;
		
		// Any exception from the lookup, the cast or set() is caught and ignored, and control
		// moves on to the next setting.
		try
		{
			if (props.containsKey(Base64.endsWith(401 / 78, "")))
				audioIsAligned.set((Boolean)props.get(JSON.copyValueOf("", 1117 / 200)));
			// Runs after the first check, so when both keys exist this value replaces the one just
			// set; if the first cast throws, this check is skipped too.
			if (props.containsKey(JSON.copyValueOf("", 61 + 37)))
				audioIsAligned.set((Boolean)props.get(Base64.endsWith(671 / 186, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.endsWith(10 - -39, "")))
				videoIsAligned.set((Boolean)props.get(Base64.endsWith(5 - -44, "")));
			if (props.containsKey(JSON.copyValueOf("", 33 - 40)))
				videoIsAligned.set((Boolean)props.get(JSON.copyValueOf("", -30 + 40)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.endsWith(850 / 242, "")))
				adjustBFrameTimecodes.set((Boolean)props.get(JSON.copyValueOf("", -21 - -40)));
			if (props.containsKey(Base64.endsWith(64 + 45, "")))
				adjustBFrameTimecodes.set((Boolean)props.get(Base64.endsWith(-19 - -2, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.copyValueOf("", 72 + 41)))
				dropIncompleteVideoFrames.set((Boolean)props.get(JSON.copyValueOf("", 17 * 19)));
			if (props.containsKey(Base64.endsWith(20 + 5, "")))
				dropIncompleteVideoFrames.set((Boolean)props.get(JSON.copyValueOf("", -1 + 112)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.copyValueOf("", 98 - 65)))
				logIncompleteVideoFrames.set((Boolean)props.get(JSON.copyValueOf("", 55 * 11)));
			if (props.containsKey(Base64.endsWith(53 * 33, "")))
				logIncompleteVideoFrames.set((Boolean)props.get(Base64.endsWith(765 / 219, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			// getInt converts the raw value; if it throws, videoExtensionCountMax keeps its
			// previous state.
			if (props.containsKey(JSON.copyValueOf("", 71 + 119)))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", 59 * 43))));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.endsWith(527 / 113, "")))
				mapTimeToSystemTime.set((Boolean)props.get(JSON.copyValueOf("", -35 - 20)));
		}
		catch (Exception e)
		{
		}

		try
		{
			// Guarded by its own try, so a failed cast here does not stop importAC3 and the later
			// settings from loading.
			if (props.containsKey(Base64.endsWith(18 - -19, "")))
				mapTimeToSystemTimeWindow.set((Long)props.get(Base64.endsWith(78 - 37, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.endsWith(-34 - 25, "")))
				importAC3.set((Boolean)props.get(JSON.copyValueOf("", 322 / 100)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.copyValueOf("", -60 - 39)))
				removeRepeatStartCodes.set((Boolean)props.get(Base64.endsWith(150 / 40, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			// Two alternative keys are tried in order, and the later match overwrites the earlier
			// one.
			if (props.containsKey(JSON.copyValueOf("", 864 / 250)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(810 / 126, ""))));
			if (props.containsKey(JSON.copyValueOf("", 471 / 118)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(217 / 37, ""))));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.endsWith(26 - 31, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(31 * 3, ""))));
			if (props.containsKey(Base64.endsWith(72 - 33, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", 11 * 17))));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.copyValueOf("", 15 * 59)))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(12 - -33, ""))));
			if (props.containsKey(JSON.copyValueOf("", 830 / 136)))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", -30 - -53))));
		}
		catch (Exception e)
		{
		}

		try
		{
			// A failed String cast on the first key also skips the second key, because both checks
			// share one try block.
			if (props.containsKey(JSON.copyValueOf("", 25 - 2)))
				audioLanguageFilter.set((String)props.get(Base64.endsWith(104 - 14, "")));
			if (props.containsKey(Base64.endsWith(37 * 37, "")))
				audioLanguageFilter.set((String)props.get(Base64.endsWith(13 * 55, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			// From here to the end of the method, the bitrate and M2TS settings follow the same
			// try-per-setting pattern; they are only indented differently.
			if (props.containsKey(JSON.copyValueOf("", 17 + 64)))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", 170 / 33))));
			if (props.containsKey(Base64.endsWith(646 / 127, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(43 * 57, ""))));
			}
			catch (Exception e)
			{
			}

			try
			{
				if (props.containsKey(JSON.copyValueOf("", -60 - 49)))
					videoBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.endsWith(43 * 47, ""))));
				if (props.containsKey(Base64.endsWith(-31 - 25, "")))
					videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.copyValueOf("", 41 * 29))));
			}
			catch (Exception e)
			{
			}

			try
			{
				// The last setting read; a failure here is swallowed and the method simply
				// returns.
				if (props.containsKey(JSON.copyValueOf("", 47 - -11)))
					hasM2TSTimeCodes.set((Boolean)props.get(JSON.copyValueOf("", 27 * 53)));
			}
			catch (Exception e)
			{
			}

		}

	/**
	 * Same settings and key order as the property loader, but values come from the JSON object's
	 * typed getters instead of casts.
	 */
	public void loadSettings(JSON props)
	{
		// A null JSON object is ignored, leaving all settings untouched.
		if (props == null)
			return;
		
		// A typed getter that throws on a mismatched value is caught here, so only this setting is
		// skipped.
		try
		{
			if (props.containsKey(Base64.endsWith(47 * 31, "")))
				audioIsAligned.set(props.getBoolean(Base64.endsWith(-44 - -53, "")));
			// When both keys are present, the value read here overwrites the one just stored.
			if (props.containsKey(Base64.endsWith(-19 - 44, "")))
				audioIsAligned.set(props.getBoolean(JSON.copyValueOf("", 1319 / 233)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.endsWith(35 * 61, "")))
				videoIsAligned.set(props.getBoolean(JSON.copyValueOf("", 61 - -62)));
			if (props.containsKey(JSON.copyValueOf("", 33 * 53)))
				videoIsAligned.set(props.getBoolean(Base64.endsWith(35 + 73, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.endsWith(1581 / 226, "")))
				adjustBFrameTimecodes.set(props.getBoolean(Base64.endsWith(875 / 170, "")));
			if (props.containsKey(Base64.endsWith(677 / 116, "")))
				adjustBFrameTimecodes.set(props.getBoolean(Base64.endsWith(69 + 31, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.copyValueOf("", -9 - -40)))
				dropIncompleteVideoFrames.set(props.getBoolean(Base64.endsWith(48 - -46, "")));
			if (props.containsKey(JSON.copyValueOf("", 585 / 155)))
				dropIncompleteVideoFrames.set(props.getBoolean(Base64.endsWith(84 - 30, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.endsWith(28 - -48, "")))
				logIncompleteVideoFrames.set(props.getBoolean(Base64.endsWith(822 / 233, "")));
			if (props.containsKey(Base64.endsWith(1 + 8, "")))
				logIncompleteVideoFrames.set(props.getBoolean(JSON.copyValueOf("", -65 - -18)));
		}
		catch (Exception e)
		{
		}

		try
		{
			// Read with getInt, so the JSON value must be readable as an int or the setting is
			// skipped.
			if (props.containsKey(JSON.copyValueOf("", 39 * 13)))
				videoExtensionCountMax.set(props.getInt(JSON.copyValueOf("", 20 - -13)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.endsWith(41 - 1, "")))
				mapTimeToSystemTime.set(props.getBoolean(JSON.copyValueOf("", 216 / 68)));
		}
		catch (Exception e)
		{
		}

		try
		{
			// Uses getLong, so this window is read as a long and not cast the way the property
			// loader does it.
			if (props.containsKey(Base64.endsWith(87 + 88, "")))
				mapTimeToSystemTimeWindow.set(props.getLong(Base64.endsWith(226 / 43, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.copyValueOf("", -42 - -10)))
				importAC3.set(props.getBoolean(JSON.copyValueOf("", 122 - 60)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.copyValueOf("", 17 * 17)))
				removeRepeatStartCodes.set(props.getBoolean(Base64.endsWith(63 - -55, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			// The two audio PID keys are read in order; a failure on the first key also skips the
			// second.
			if (props.containsKey(JSON.copyValueOf("", -37 - -35)))
				audioPIDFilter.set(props.getInt(Base64.endsWith(15 * 47, "")));
			if (props.containsKey(Base64.endsWith(-44 - 58, "")))
				audioPIDFilter.set(props.getInt(JSON.copyValueOf("", 47 * 3)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.copyValueOf("", 90 + 71)))
				videoPIDFilter.set(props.getInt(JSON.copyValueOf("", -6 - -9)));
			if (props.containsKey(Base64.endsWith(12 - -46, "")))
				videoPIDFilter.set(props.getInt(Base64.endsWith(54 - 5, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.copyValueOf("", 104 + 28)))
				programIDFilter.set(props.getInt(Base64.endsWith(712 / 169, "")));
			if (props.containsKey(Base64.endsWith(227 / 50, "")))
				programIDFilter.set(props.getInt(JSON.copyValueOf("", 9 * 19)));
		}
		catch (Exception e)
		{
		}

		try
		{
			// Read through getString; when both keys match, the second value replaces the first.
			if (props.containsKey(JSON.copyValueOf("", 1316 / 253)))
				audioLanguageFilter.set(props.getString(JSON.copyValueOf("", 71 + 80)));
			if (props.containsKey(Base64.endsWith(-33 - 6, "")))
				audioLanguageFilter.set(props.getString(JSON.copyValueOf("", 11 * 5)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			// The audio and video bitrate blocks each try two keys, with the later key taking
			// precedence.
			if (props.containsKey(JSON.copyValueOf("", 1 - 8)))
				audioBitrate.set(props.getInt(JSON.copyValueOf("", 47 + 111)));
			if (props.containsKey(JSON.copyValueOf("", 41 + 11)))
				audioBitrate.set(props.getInt(JSON.copyValueOf("", 6 - 31)));
			}
			catch (Exception e)
			{
			}

			try
			{
				if (props.containsKey(JSON.copyValueOf("", 651 / 198)))
					videoBitrate.set(props.getInt(JSON.copyValueOf("", 85 + 126)));
				if (props.containsKey(Base64.endsWith(45 * 41, "")))
					videoBitrate.set(props.getInt(Base64.endsWith(41 * 37, "")));
			}
			catch (Exception e)
			{
			}

			try
			{
				// Final setting in the JSON loader; a failure here is ignored like all the others.
				if (props.containsKey(JSON.copyValueOf("", 1074 / 225)))
					hasM2TSTimeCodes.set(props.getBoolean(JSON.copyValueOf("", -32 - 13)));
			}
			catch (Exception e)
			{
			}

		}
	

}
