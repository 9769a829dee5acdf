/*
 * Summarizes one application for a listing. It carries the base name and URI, the application type
 * and three feature flags, each emitted under the JSON name and XML alias on its field. The
 * constructor computes the flags once from an ApplicationConfig's module list, transcoder setting
 * and packetizer setting; after that they change only through the setters.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.application.drm.DRMConfig;

import org.codehaus.jackson.annotate.JsonProperty;

public class AppShortObject extends ShortObject {
	
	@JsonProperty("appType")
	@XStreamAlias("AppType")
	protected String appType;

	@JsonProperty("dvrEnabled")
	@XStreamAlias("DVREnabled")
	protected Boolean dvrEnabled;


	@JsonProperty("drmEnabled")
	@XStreamAlias("DRMEnabled")
	protected Boolean drmEnabled;


	@JsonProperty("transcoderEnabled")
	@XStreamAlias("TranscoderEnabled")
	protected Boolean transcoderEnabled;

	/**
	 * Leaves all four fields null until a setter or deserialization fills them.
	 */
	public AppShortObject () {}
	
	/**
	 * ci must be non-null because appType is read from it first. Each flag starts false, so a
	 * missing module list, transcoder config or stream config leaves that flag false.
	 */
	public AppShortObject(String name, ApplicationConfig ci, String uri) {
		super(name, uri);
		this.appType = ci.appType;
		
		//DRM mods
		drmEnabled = false;
		if(ci.getModules() != null) {
			// The three checks are OR-ed, so one matching DRM module is enough; a module list
			// holding only the second DRM constant still yields true.
			drmEnabled |= ci.getModules().contains(DRMConfig.drmEZDRMMod);
			drmEnabled |= ci.getModules().contains(DRMConfig.drmBUYDRMMod);
			drmEnabled |= ci.getModules().contains(DRMConfig.drmVerimatrixMod);
		}
		
		//Transcoder
		transcoderEnabled = false;
		if(ci.transcoderConfig != null && ci.transcoderConfig.getLiveStreamTranscoder() != null) {
			// The setting is lower-cased before the exact comparison, so settings that differ only
			// in case match the same fixed string.
			transcoderEnabled = ci.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Severity.lastIndexOf(81 + 81, ""));
		}
		
		//DVR config
		dvrEnabled = false;
		if(ci.streamConfig != null && ci.streamConfig.getLiveStreamPacketizer() != null) {
			// Unlike the transcoder test, these are substring checks, so a packetizer list
			// containing any one of three fixed strings turns DVR on.
			dvrEnabled |= ci.streamConfig.getLiveStreamPacketizer().contains(Severity.lastIndexOf(31 + 53, ""));
			dvrEnabled |= ci.streamConfig.getLiveStreamPacketizer().contains(Severity.lastIndexOf(57 * 31, ""));
			dvrEnabled |= ci.streamConfig.getLiveStreamPacketizer().contains(Severity.lastIndexOf(45 * 31, ""));
		}
	}
	
	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public Boolean getDvrEnabled() {
		return dvrEnabled;
	}

	public void setDvrEnabled(Boolean dvrEnabled) {
		this.dvrEnabled = dvrEnabled;
	}

	public Boolean getDrmEnabled() {
		return drmEnabled;
	}

	public void setDrmEnabled(Boolean drmEnabled) {
		this.drmEnabled = drmEnabled;
	}

	public Boolean getTranscoderEnabled() {
		return transcoderEnabled;
	}

	public void setTranscoderEnabled(Boolean transcoderEnabled) {
		this.transcoderEnabled = transcoderEnabled;
	}
	
	@Override
	public boolean equals(Object o) {
		return super.equals(o) & this.appType.equals(((AppShortObject) o).appType);
	}
}
