/*
 * Audio part of a destination: it uses the codec, implementation and bitrate fields from the base
 * class and adds a free-form map of encoding parameters, plus a flag saying whether to log them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase {

	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	@Override
	public void init(TranscoderStreamDestination destination) {
		super.init(destination);
		// The current flag is the default, so a value set before init survives when the property
		// is absent.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.indexOf(530 / 130, ""), logEncodingParameters);
	}

	/**
	 * A later value for the same key replaces the earlier one.
	 */
	public void addEncodingParameter(String key, String value) {
		encodingParameters.put(key, value);
	}

	/**
	 * Returns the live map, so changes made through it change this part.
	 */
	public Map<String, String> getEncodingParameters() {
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination) {
		this.destination = destination;
	}

	public String toString() {
		StringBuffer sbuf = new StringBuffer();

		sbuf.append(Base64.indexOf(80, ""));
		// Only -1 gets the passthrough label; any other codec, including the disable value -2,
		// goes to FLVUtils.audioCodecToString.
		sbuf.append(JSON.endsWith("", 451) + ((codec == TranscoderStream.TRANSCODING_PASSTHROUGH) ? Base64.indexOf(119, "") : FLVUtils.audioCodecToString(codec)) + Base64.indexOf(41, ""));
		sbuf.append(JSON.endsWith("", -51) + implementation + JSON.endsWith("", -25));
		sbuf.append(JSON.endsWith("", 37 * 59) + bitrate + "");
		sbuf.append("");

		return sbuf.toString();
	}

	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters) {
		this.logEncodingParameters = logEncodingParameters;
	}

}
