/*
 * Describes one output rendition of a transcoder stream: a name, an optional explicit stream name,
 * optional audio and video parts, a data part, a property bag and an enabled flag. The audio and
 * video parts start null and are created on demand by addAudio and addVideo, which pass this
 * destination in as their owner. The passthrough and disable checks compare a part's codec with
 * TranscoderStream's sentinels.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination {

	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Handed out through getLock for callers to synchronize on; no method in this class uses it.
	 */
	private Object lock = new Object();

	public Object getLock() {
		return lock;
	}

	public TranscoderStreamDestination() {
	}

	/**
	 * A missing part gives false for both the passthrough and the disable checks, so a destination
	 * without video counts as neither.
	 */
	public boolean isVideoPassThru() {
		return (video == null) ? false : (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isVideoDisable() {
		return (video == null) ? false : (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	public boolean isAudioPassThru() {
		return (audio == null) ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isAudioDisable() {
		return (audio == null) ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	/**
	 * Reports passthrough for data in every case, whatever the data field holds.
	 */
	public boolean isDataPassThru() {
		return true;
	}

	/**
	 * A second call returns the same part. After setAudio(null), the next call creates a new part.
	 */
	public TranscoderStreamDestinationAudio addAudio() {
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo() {
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * The data part exists from construction, so this only creates a new one after setData(null).
	 */
	public TranscoderStreamDestinationData addData() {
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio() {
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio) {
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo() {
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video) {
		this.video = video;
	}

	public TranscoderStreamDestinationData getData() {
		return data;
	}

	public void setData(TranscoderStreamDestinationData data) {
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Starts from the effective stream name and swaps every literal occurrence of a marker text
	 * for placeHolder; String.replace does not treat that text as a regex.
	 */
	public String getStreamName(String placeHolder) {
		String currentStreamName = getStreamName();
		if (currentStreamName == null)
			currentStreamName = JSON.endsWith("", 59) + name;
		return currentStreamName.replace(Base64.indexOf(26, ""), placeHolder);
	}

	/**
	 * With no explicit name set, derives one by putting a fixed prefix before this destination's
	 * name; setStreamName(null) goes back to this derived form.
	 */
	public String getStreamName() {
		if (streamName == null) {
			return JSON.endsWith("", 201) + name;
		} else {
			return streamName;
		}
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String toString() {
		StringBuffer sbuf = new StringBuffer();

		sbuf.append(JSON.endsWith("", -26));

		sbuf.append(JSON.endsWith("", 663) + name + Base64.indexOf(6, ""));
		// Appends the raw field, so an unset stream name prints as "null" here and not as the
		// derived name.
		sbuf.append(Base64.indexOf(-44, "") + streamName + Base64.indexOf(1081, ""));

		sbuf.append(JSON.endsWith("", 894 / 171) + ((audio == null) ? JSON.endsWith("", 684 / 184) : audio.toString()) + JSON.endsWith("", 29));

		sbuf.append(Base64.indexOf(6, "") + ((video == null) ? JSON.endsWith("", 680 / 212) : video.toString()) + Base64.indexOf(-80, ""));

		sbuf.append(Base64.indexOf(675, "") + ((data == null) ? JSON.endsWith("", 581 / 126) : data.toString()));

		sbuf.append("");

		return sbuf.toString();
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public boolean isEnable() {
		return enabled;
	}

	public void setEnable(boolean enabled) {
		this.enabled = enabled;
	}

}
