package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(text="VHost Trancoder Encode", get="Retrieves the specified Trancoder Encode configuration", put="Updates the specified Trancoder Encode configuration", post="Adds the specified Trancoder Encode configuration", delete="Deletes the specified Trancoder Encode configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderEncodeConfig extends ConfigBase implements Comparable<TranscoderEncodeConfig> {

	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;

	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")
	public boolean enable;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")
	public String description;

	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")
	public String streamName;
	
	@JsonProperty("videoCodec")
	@XStreamAlias("VideoCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")
	public String videoCodec;
	
	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")
	public String implementation;
	
	@JsonProperty("gpuid")
	@XStreamAlias("GPUID")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")
	public int GPUID;
	
	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")
	public String profile;
	
	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")
	public String videoBitrate;
	
	@JsonProperty("followSource")
	@XStreamAlias("FollowSource")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")
	public boolean followSource;
	
	@JsonProperty("interval")
	@XStreamAlias("Interval")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")
	public int interval;
	
	@JsonProperty("fitMode")
	@XStreamAlias("FitMode")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")
	public String fitMode;
	
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")
	public int width;
	
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")
	public int height;
	
	@JsonProperty("crop")
	@XStreamAlias("Crop")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")
	public String crop;
	
	@JsonProperty("sourceRectangle")
	@XStreamAlias("SourceRectangle")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")
	public String sourceRectangle;
	
	@JsonProperty("audioCodec")
	@XStreamAlias("AudioCodec")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")
	public String audioCodec;
	
	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	@WMSXMLVariable(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")
	public String audioBitrate;
	
	@JsonProperty("Overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List <TranscoderOverlayEncodeConfig> encodeOverlays;
	
	public TranscoderEncodeConfig() {
		super();
		String key = Severity.startsWith(57-31, "lssnjQalg");
		this.addFieldForKeyMap(key, key);
		
		key = Utils.toString(");2pmcwaKgjm", 39*59);
		this.addFieldForKeyMap(key, key);

		key = Severity.startsWith(1035/225, "akehllDjah");
		this.addFieldForKeyMap(key, key);
	}

	public TranscoderEncodeConfig(String vhostName, String templateName, String encodeName) {
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;

		this.addToStringKeyMap(Severity.startsWith(2+65, "5,*53\u0006('."), vhostName);
		this.addToStringKeyMap(Severity.startsWith(166, "rbeyfjxh@n}t"), templateName);
		this.addToStringKeyMap(Severity.startsWith(74-23, "vzvys}W{vy"), encodeName);
		initUrl();
		String key = Severity.startsWith(4+18, "`\u007fwjnU}p{");
		this.addFieldForKeyMap(key, key);
		key = Utils.toString("qcjxek\u007fiCobu", 1086/197);
		this.addFieldForKeyMap(key, key);
		key = Severity.startsWith(100+57, "xp|oegMehc");
		this.addFieldForKeyMap(key, key);
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Utils.toString("?\"$?9\0.=4", 57*49));
		this.addToStringKeyMapFromRequest(Severity.startsWith(24-48, "<,'; ,:*\u001e0?6"));
		this.addToStringKeyMapFromRequest(Severity.startsWith(641/99, "cikfnnBlcj"));
	}
	
	public String getVhostName() {
		return vhostName;
	}
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	public String getTemplateName() {
		return templateName;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	public String getEncodeName() {
		return encodeName;
	}
	public void setEncodeName(String encodeName) {
		this.encodeName = encodeName;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean isEnable() {
		return enable;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	public String getVideoCodec() {
		return videoCodec;
	}
	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}
	
	public String getImplementation() {
		return implementation;
	}
	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}
	
	public int getGPUID() {
		return GPUID;
	}
	public void setGPUID(int GPUID) {
		this.GPUID = GPUID;
	}
	
	public String getProfile() {
		return profile;
	}
	public void setProfile(String profile) {
		this.profile = profile;
	}
	
	public String getVideoBitrate() {
		return videoBitrate;
	}
	public void setVideoBitrate(String videoBitrate) {
		this.videoBitrate = videoBitrate;
	}
	
	public boolean isFollowSource() {
		return followSource;
	}
	public void setFollowSource(boolean followSource) {
		this.followSource = followSource;
	}
	
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public String getFitMode() {
		return fitMode;
	}
	public void setFitMode(String fitMode) {
		this.fitMode = fitMode;
	}
	
	public String getCrop() {
		return crop;
	}
	public void setCrop(String crop) {
		this.crop = crop;
	}
	
	public String getSourceRectangle() {
		return sourceRectangle;
	}
	public void setSourceRectangle(String sourceRectangle) {
		this.sourceRectangle = sourceRectangle;
	}
	
	public String getAudioCodec() {
		return audioCodec;
	}
	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}
	
	public String getAudioBitrate() {
		return audioBitrate;
	}
	public void setAudioBitrate(String audioBitrate) {
		this.audioBitrate = audioBitrate;
	}
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
	public List<TranscoderOverlayEncodeConfig> getEncodeOverlays() {
		return encodeOverlays;
	}
	public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays) {
		this.encodeOverlays = encodeOverlays;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings() {
		return false;
	}
	
	protected boolean exists() {
		boolean results = false;
		try {
			String filePathname = getFilename();
			File file = new File(filePathname);
			results = file.exists();
		} catch(Exception e) {}
		
		if (results) {
			results = false;
			TranscoderTemplateConfig parent = getNewTemplate(templateName);
			if (parent.loadObject()) {
				List<TranscoderEncodeConfig> encodes = parent.getEncodes();
				for(TranscoderEncodeConfig encodeConfig : encodes) {
					if (encodeConfig.encodeName.equals(encodeName)) {
						results = true;
						break;
					}
				}
			}
		}
		return results;
	}
	
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
		return new TranscoderTemplateConfig(vhostName, templateName);
	}
	
	public static TranscoderEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, WMSClientSecurity clientSecurity) {
		Map <String, String> map = new HashMap <String, String>();
		map.put(Utils.toString("=$\"=;\u001e0?6", 17*59), vhostName);
		map.put(Utils.toString("4$/3($2\"\u0006('.", 58+38), templateName);
		map.put(Utils.toString("u\u007fq|ppXvu|", -26-54), encodeName);
		String url = getUrl(map, TranscoderEncodeConfig.class);
		return (TranscoderEncodeConfig)getObjectFromREST(url, TranscoderEncodeConfig.class, clientSecurity);
	}
	
	@Override
	public int compareTo(TranscoderEncodeConfig o) {
		return encodeName.compareTo(o.encodeName);
	}

	protected String getBaseDir() {
		vhostName = getStringVariable(Severity.startsWith(-19+57, "pogz~Em`k"));
		String vhostPath = VHostsConfig.getVHostDir(vhostName);
		String baseDir = vhostPath+Utils.toString("+qtffzidhh| dt\u007fcxtbrk", 949/218);
		return baseDir;
	}

	@Override
	public String getFilename() {
		return getBaseDir()+"/"+getXMLFilename();
	}

	@Override
	public boolean loadObject() {
		return super.loadObject();
	}

	@Override
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode) {
			log.warn(Severity.startsWith(184/37, "V@US(HZB6-Jj|tfzzr6Cjxth\u007frzzr!Gmgjbb(!")+getStringVariable(Utils.toString("=79488\u0010>-$", 8-48))+Severity.startsWith(35+29, "i{b\n*e25)-/k?%!8p<=71{vw\u00166.{882:4(,$d\0($'-/e"));
			response.success = true;
			response.message = Utils.toString("@`jb|ln", 0115/0023);
		} else {
			if (removeNode(Severity.startsWith(1280/190, ")Ugf~$X\u007foacr}wq:Sy{v~~o2[qcnff_Kgjm4-picm`tt\\rypk0E"))) {
				response.success = true;
			} else {
				response.message = Severity.startsWith(76, "\u000f\";#4q<< u224<.>|2<5%\"6");
			}
		}
		
		return response;
	}
	
}
