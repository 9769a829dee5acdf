/*
 * Represents a single encode entry inside a vhost's transcoder template file, read and written
 * over REST. Each setting field maps by XPath to the Encode element whose Name matches the encode
 * name, and the file is named after the template. The constructors and doInit put the vhost,
 * template and encode names into the key map that these placeholders use. exists requires both the
 * template file on disk and an encode of this name listed in that template; deleteObject removes
 * the node unless trade show mode is on. Instances sort by encode name.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encode")
@WMSConfig(
  restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/encodes/{encodeName}",
  restVerbs = "GET,POST,PUT,DELETE",
  xmlFilename = "{templateName}.xml")
public class TranscoderEncodeConfig extends ConfigBase
  implements Comparable<TranscoderEncodeConfig>
{
  /**
   * Kept out of XML serialization; it selects the vhost directory and is overwritten whenever
   * getBaseDir runs.
   */
  @XStreamOmitField
  public String vhostName;

  /**
   * Kept out of XML serialization; through the file name pattern it picks the template file that
   * holds this encode.
   */
  @XStreamOmitField
  public String templateName;

  /**
   * The {encodeName} placeholder selects the Encode element whose Name equals the encode name, and
   * every mapped field below uses the same selector.
   */
  @JsonProperty("name")
  @XStreamAlias("Name")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
  public String encodeName;

  @JsonProperty("enable")
  @XStreamAlias("Enable")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")
  public boolean enable;

  @JsonProperty("description")
  @XStreamAlias("Description")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")
  public String description;

  @JsonProperty("streamName")
  @XStreamAlias("StreamName")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")
  public String streamName;

  /**
   * videoCodec through videoBitrate, plus the key-frame and frame-size fields, all come from the
   * Encode element's Video child.
   */
  @JsonProperty("videoCodec")
  @XStreamAlias("VideoCodec")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")
  public String videoCodec;

  @JsonProperty("implementation")
  @XStreamAlias("Implementation")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")
  public String implementation;

  /**
   * GPUID, interval, width and height are ints, so on a new object they read as 0 until a value is
   * set or loaded.
   */
  @JsonProperty("gpuid")
  @XStreamAlias("GPUID")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")
  public int GPUID;

  @JsonProperty("profile")
  @XStreamAlias("Profile")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")
  public String profile;

  @JsonProperty("videoBitrate")
  @XStreamAlias("VideoBitrate")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")
  public String videoBitrate;

  /**
   * followSource and interval both come from Video/KeyFrameInterval.
   */
  @JsonProperty("followSource")
  @XStreamAlias("FollowSource")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")
  public boolean followSource;

  @JsonProperty("interval")
  @XStreamAlias("Interval")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")
  public int interval;

  /**
   * fitMode, width, height, crop and sourceRectangle all come from Video/FrameSize.
   */
  @JsonProperty("fitMode")
  @XStreamAlias("FitMode")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")
  public String fitMode;

  @JsonProperty("width")
  @XStreamAlias("Width")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")
  public int width;

  @JsonProperty("height")
  @XStreamAlias("Height")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")
  public int height;

  @JsonProperty("crop")
  @XStreamAlias("Crop")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")
  public String crop;

  @JsonProperty("sourceRectangle")
  @XStreamAlias("SourceRectangle")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")
  public String sourceRectangle;

  /**
   * Audio codec and bitrate come from the Encode element's Audio child.
   */
  @JsonProperty("audioCodec")
  @XStreamAlias("AudioCodec")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")
  public String audioCodec;

  @JsonProperty("audioBitrate")
  @XStreamAlias("AudioBitrate")
  @WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")
  public String audioBitrate;

  /**
   * Each Overlay child of Video/Overlays becomes one list entry, identified by its Name under the
   * key overlayName.
   */
  @JsonProperty("Overlays")
  @XStreamAlias("Overlays")
  @WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", 
    keyxpath = "/Overlay/Name", keyName = "overlayName")
  protected List<TranscoderOverlayEncodeConfig> encodeOverlays;

  /**
   * Registers only field keys: the first with an empty field name, the other two with the key
   * itself as the field name. The name fields stay null here.
   */
  public TranscoderEncodeConfig()
  {
    addFieldForKeyMap(Severity.lastIndexOf(549 / 160, ""), "");
    String firstKey = Utils.insert("", -33 - -41);
    addFieldForKeyMap(firstKey, firstKey);
    String secondKey = Utils.insert("", 974 / 171);
    addFieldForKeyMap(secondKey, secondKey);
  }

  /**
   * Stores the three names and adds each to the string key map before initUrl, so all three are
   * present when the URL is built. It then registers three field keys in the same pattern as the
   * no-argument constructor.
   */
  public TranscoderEncodeConfig(String vhostName, String templateName, String encodeName)
  {
    this.vhostName = vhostName;
    this.templateName = templateName;
    this.encodeName = encodeName;
    addToStringKeyMap(Severity.lastIndexOf(50 + 109, ""), vhostName);
    addToStringKeyMap(Severity.lastIndexOf(-31 - 55, ""), templateName);
    addToStringKeyMap(Utils.insert("", 41 + 98), encodeName);
    initUrl();
    addFieldForKeyMap(Utils.insert("", -12 - -2), "");
    String firstKey = Severity.lastIndexOf(15 * 59, "");
    addFieldForKeyMap(firstKey, firstKey);
    String secondKey = Utils.insert("", 803 / 118);
    addFieldForKeyMap(secondKey, secondKey);
  }

  /**
   * After the base init, the three path keys are read from the request.
   */
  protected void doInit() throws ResourceException {
    super.doInit();

    addToStringKeyMapFromRequest(Severity.lastIndexOf(35 * 29, ""));
    addToStringKeyMapFromRequest(Severity.lastIndexOf(5 * 25, ""));
    addToStringKeyMapFromRequest(Utils.insert("", 108 - 87));
  }

  public String getVhostName()
  {
    return vhostName;
  }

  public void setVhostName(String vhostName)
  {
    this.vhostName = vhostName;
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setTemplateName(String templateName) {
    this.templateName = templateName;
  }

  public String getEncodeName()
  {
    return this.encodeName;
  }

  public void setEncodeName(String encodeName)
  {
    this.encodeName = encodeName;
  }

  public String getStreamName()
  {
    return this.streamName;
  }

  public void setStreamName(String streamName)
  {
    this.streamName = streamName;
  }

  public String getDescription()
  {
    return this.description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public boolean isEnable()
  {
    return this.enable;
  }

  public void setEnable(boolean enable)
  {
    this.enable = enable;
  }

  public String getVideoCodec()
  {
    return this.videoCodec;
  }

  public void setVideoCodec(String videoCodec)
  {
    this.videoCodec = videoCodec;
  }

  public String getImplementation()
  {
    return this.implementation;
  }

  public void setImplementation(String implementation)
  {
    this.implementation = implementation;
  }

  public int getGPUID()
  {
    return this.GPUID;
  }

  public void setGPUID(int gpuid)
  {
    this.GPUID = gpuid;
  }

  public String getProfile()
  {
    return this.profile;
  }

  public void setProfile(String profile)
  {
    this.profile = profile;
  }

  public String getVideoBitrate()
  {
    return this.videoBitrate;
  }

  public void setVideoBitrate(String videoBitrate)
  {
    this.videoBitrate = videoBitrate;
  }

  public boolean isFollowSource()
  {
    return this.followSource;
  }

  public void setFollowSource(boolean followSource)
  {
    this.followSource = followSource;
  }

  public int getInterval()
  {
    return this.interval;
  }

  public void setInterval(int interval)
  {
    this.interval = interval;
  }

  public String getFitMode()
  {
    return this.fitMode;
  }

  public void setFitMode(String fitMode)
  {
    this.fitMode = fitMode;
  }

  public String getCrop()
  {
    return this.crop;
  }

  public void setCrop(String crop)
  {
    this.crop = crop;
  }

  public String getSourceRectangle()
  {
    return this.sourceRectangle;
  }

  public void setSourceRectangle(String sourceRectangle)
  {
    this.sourceRectangle = sourceRectangle;
  }

  public String getAudioCodec()
  {
    return this.audioCodec;
  }

  public void setAudioCodec(String audioCodec)
  {
    this.audioCodec = audioCodec;
  }

  public String getAudioBitrate()
  {
    return this.audioBitrate;
  }

  public void setAudioBitrate(String audioBitrate)
  {
    this.audioBitrate = audioBitrate;
  }

  public int getWidth() {
    return this.width;
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  public int getHeight()
  {
    return this.height;
  }

  public void setHeight(int height)
  {
    this.height = height;
  }

  public List<TranscoderOverlayEncodeConfig> getEncodeOverlays()
  {
    return this.encodeOverlays;
  }

  public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays)
  {
    this.encodeOverlays = encodeOverlays;
  }

  /**
   * Adds no checks beyond the base validation.
   */
  public boolean isValid(ConstraintValidatorContext context) {
    boolean ret = super.isValid(context);

    return ret;
  }

  /**
   * Always false: no warnings are ever produced.
   */
  public boolean hasWarnings()
  {
    return false;
  }

  /**
   * Checks in two stages. Any exception while building the file name or probing the file counts as
   * missing. If the template file exists, the template is loaded and its encodes are scanned,
   * returning true on the first name match; a template that fails to load or lacks the name gives
   * false. For example, a template listing encodes a and b, checked for encode name c, returns
   * false even though the file exists.
   */
  protected boolean exists()
  {
    boolean rc = false;
    try
    {
      String filename = getFilename();
      File file = new File(filename);
      rc = file.exists();
    }
    catch (Exception ignored) {
    }
    if (rc)
    {
      rc = false;
      // the template file exists; the encode exists only if the template lists it
      TranscoderTemplateConfig templateConfig = getNewTemplate(templateName);
      if (templateConfig.loadObject()) {
        for (TranscoderEncodeConfig et : templateConfig.getEncodes()) {
          if (et.encodeName.equals(encodeName)) {
            return rc = true;
          }
        }
      }
    }
    return rc;
  }

  /**
   * Protected factory used by exists, so a subclass can return another template config; it builds
   * the template with the current vhostName.
   */
  protected TranscoderTemplateConfig getNewTemplate(String templateName) {
    return new TranscoderTemplateConfig(vhostName, templateName);
  }

  /**
   * Client helper: puts the three names under their keys in a map, fills the annotated location
   * from it and fetches the encode.
   */
  public static TranscoderEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, WMSClientSecurity wmsClientSecurity)
  {
    HashMap map = new HashMap();
    map.put(Severity.lastIndexOf(41 - -61, ""), vhostName);
    map.put(Utils.insert("", 38 - 16), templateName);
    map.put(Utils.insert("", 5 * 11), encodeName);

    String url = getUrl(map, TranscoderEncodeConfig.class);
    TranscoderEncodeConfig ecConfig = (TranscoderEncodeConfig)getObjectFromREST(url, TranscoderEncodeConfig.class, wmsClientSecurity);

    return ecConfig;
  }

  /**
   * Orders by encodeName using String.compareTo, so sorting is case-sensitive and lexicographic;
   * for example, "Source" sorts before "audio". Both names must be non-null.
   */
  public int compareTo(TranscoderEncodeConfig otherConfig)
  {
    int rc = encodeName.compareTo(otherConfig.encodeName);
    return rc;
  }

  protected String getBaseDir() {
    // Side effect: this overwrites the vhostName field with the string variable read here,
    // replacing any value given to the constructor.
    vhostName = getStringVariable(Severity.lastIndexOf(781 / 127, ""));
    String vDir = VHostsConfig.getVHostDir(vhostName);
    // The suffix is appended to the host directory by plain concatenation.
    String baseDir = vDir + Utils.insert("", -47 - 3);
    return baseDir;
  }

  public String getFilename()
  {
    // The base directory and the XML file name are joined directly, with no separator added here.
    return getBaseDir() + "" + getXMLFilename();
  }

  public boolean loadObject() {
    // Delegates unchanged to ConfigBase loading.
    return super.loadObject();
  }

  public WMSResponse deleteObject()
  {
    WMSResponse resp = new WMSResponse();
    // In trade show mode nothing is removed: a warning that includes the variable is logged, and
    // success is reported anyway with a fixed message.
    if (inTradeShowMode)
    {
      String variable = getStringVariable(Severity.lastIndexOf(70 + 31, ""));
      log.warn(Utils.insert("", 314 / 62) + variable + Severity.lastIndexOf(26 + 10, ""));
      resp.success = true;
      resp.message = Utils.insert("", 21 * 27);
      return resp;
    }

    // Otherwise success follows removeNode; on failure only a message is set, and success keeps
    // its initial value.
    if (removeNode(Utils.insert("", 1616 / 235)))
      resp.success = true;
    else {
      resp.message = Utils.insert("", 305 / 78);
    }
    return resp;
  }
}
