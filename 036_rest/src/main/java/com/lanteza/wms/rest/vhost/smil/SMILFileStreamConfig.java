/*
 * Holds one stream entry of a SMIL file and maps it to XStream XML, Jackson JSON and the SMIL
 * file's own XML through the WMSXMLVariable and WMSXMLList annotations. loadXMLNode first seeds
 * the identity fields from string variables and lets the superclass fill the annotated fields and
 * the params list. It then derives the media fields from extra node lookups, and a matching param
 * overrides those values. updateXML reverses this: it strips a set of named params, re-adds params
 * from the non-empty media fields, then hands the document to the superclass. The params list is
 * the shared state between the two directions.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@XStreamAlias("SMILStream")
@WMSConfig(xmlFilename="{smilfile}.smil")
@JsonAutoDetect(JsonMethod.NONE)
public class SMILFileStreamConfig extends ConfigBase
{
	/**
	 * Excluded from the XStream mapping; here it is only read and written through
	 * isRemoved/setRemoved.
	 */
	@XStreamOmitField
	protected boolean removed;
	
	/**
	 * Kept apart from idx and excluded from XStream; this class only stores it through
	 * getOrgIdx/setOrgIdx.
	 */
	@XStreamOmitField
	protected int orgIdx;
	
	@XStreamOmitField
	protected String vhost;
	
	@XStreamOmitField
	protected String smilfile;
	
	/**
	 * Untyped map that setPathMap() replaces with a new HashMap on each call, so it stays null
	 * until then or until setPathMap(Map) is used.
	 */
	@XStreamOmitField	// extra info not in XML
	protected Map pathMap;
	
	@JsonProperty("idx")
	@XStreamAlias("Index")
	protected int idx;

	@JsonProperty("type")
	@XStreamAlias("Type")
	protected String type;
	
	/**
	 * Fields carrying WMSXMLVariable are bound to attributes of the stream node by their xpath;
	 * the unannotated media fields below are filled only by loadXMLNode.
	 */
	@JsonProperty("src")
	@XStreamAlias("Src")
	@WMSXMLVariable(xpath="@src")
	protected String src;
	
	@JsonProperty("systemLanguage")
	@XStreamAlias("SystemLanguage")
	@WMSXMLVariable(xpath="@systemLanguage")
	protected String systemLanguage;
	
	@JsonProperty("systemBitrate")
	@XStreamAlias("SystemBitrate")
	@WMSXMLVariable(xpath="@systemBitrate")
	protected String systemBitrate;
	
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="@width")
	protected String width;
	
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="@height")
	protected String height;
	
	@JsonProperty("begin")
	@XStreamAlias("Begin")
	@WMSXMLVariable(xpath="@begin")
	protected String begin;
	
	@JsonProperty("dur")
	@XStreamAlias("Dur")
	@WMSXMLVariable(xpath="@dur")
	protected String dur;
	
	/**
	 * Not bound by an xpath: loadXMLNode sets it from up to two node lookups and a param, and
	 * updateXML writes it back as a param when it is non-empty.
	 */
	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	protected String videoBitrate;
	
	@JsonProperty("videoCodecId")
	@XStreamAlias("VideoCodecId")
	protected String videoCodecId;
	
	@JsonProperty("videoOnly")
	@XStreamAlias("VideoOnly")
	protected String videoOnly;
	
	@JsonProperty("ngrp")
	@XStreamAlias("NGRP")
	protected String ngrp;
	
	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	protected String audioBitrate;
	
	@JsonProperty("audioCodecId")
	@XStreamAlias("AudioCodecId")
	protected String audioCodecId;
	
	@JsonProperty("audioOnly")
	@XStreamAlias("AudioOnly")
	protected String audioOnly;
	
	@JsonProperty("keyFrameOnly")
	@XStreamAlias("KeyFrameOnly")
	protected String keyFrameOnly;
	
	@JsonProperty("isWowzaCaptionStream")
	@XStreamAlias("IsWowzaCaptionStream")
	protected String isWowzaCaptionStream;
	
	@JsonProperty("wowzaCaptionIngestType")
	@XStreamAlias("WowzaCaptionIngestType")
	protected String wowzaCaptionIngestType;

	
	/**
	 * Filled from the child param nodes, keyed by their name attribute; both loadXMLNode lookups
	 * and updateXML rebuilds depend on this list being non-null.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath="param", keyxpath="/@name", keyName="name")
	protected List<SMILFileParamConfig> params;
	
	/**
	 * Starts params as an empty list so that indexOf and removeParamNamed can run before any load.
	 */
	public SMILFileStreamConfig()
	{
		super();
		type = Utils.insert("", 29*29);
		params = new ArrayList<SMILFileParamConfig>();
	}

	/**
	 * Records the owner vhost, SMIL file and type, registers them as key values, and registers
	 * field keys before building the URL.
	 */
	public SMILFileStreamConfig(String vhost, String smilfile, String type)
	{
		super();
		this.type = Severity.lastIndexOf(47 - -37, "");
		params = new ArrayList<SMILFileParamConfig>();

		this.vhost = vhost;
		this.smilfile = smilfile;
		// The caller's type replaces the default set a few lines above.
		this.type = type;
		
		// Key-map entries take the constructor arguments as given, so a null argument is stored as
		// null.
		addToStringKeyMap(Severity.lastIndexOf(918/207, ""), vhost);
		addToStringKeyMap(Utils.insert("", 46-43), smilfile);
		addToStringKeyMap(Utils.insert("", 49*25), type);
		
		// Each field key is registered mapping to itself, meaning the key name and the field name
		// are the same string.
		String tmpstr = Utils.insert("", 766/238);
		addFieldForKeyMap(tmpstr, tmpstr);

		tmpstr = Utils.insert("", 29*63);
		addFieldForKeyMap(tmpstr, tmpstr);

		tmpstr = Utils.insert("", 45*5);
		addFieldForKeyMap(tmpstr, tmpstr);

		tmpstr = Severity.lastIndexOf(21*19, "");
		addFieldForKeyMap(tmpstr, tmpstr);

		tmpstr = Severity.lastIndexOf(202/44, "");
		addFieldForKeyMap(tmpstr, tmpstr);
		
		// initUrl is called only after both key maps are populated.
		initUrl();		
	}
	
	/**
	 * The superclass is initialised first; then five values are copied from the request into the
	 * string key map, and five field keys are registered mapping to themselves.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.lastIndexOf(1+56, ""));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(5+98, ""));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(47-8, ""));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(111+18, ""));
		addToStringKeyMapFromRequest(Utils.insert("", 113+105));

		String tmpstr = Utils.insert("", 9*21);
		addFieldForKeyMap(tmpstr, tmpstr);

		tmpstr = Utils.insert("", 39*55);
		addFieldForKeyMap(tmpstr, tmpstr);

		tmpstr = Utils.insert("", 286/53);
		addFieldForKeyMap(tmpstr, tmpstr);

		tmpstr = Utils.insert("", 5-35);
		addFieldForKeyMap(tmpstr, tmpstr);

		tmpstr = Utils.insert("", 61*15);
		addFieldForKeyMap(tmpstr, tmpstr);
	}

	
	public String getVhost()
	{
		return vhost;
	}
	
	public void setVhost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getSmilfile()
	{
		return smilfile;
	}

	public int getIdx()
	{
		return idx;
	}

	public void setIdx(int idx)
	{
		this.idx = idx;
	}

	public int getOrgIdx()
	{
		return orgIdx;
	}

	public void setOrgIdx(int orgIdx)
	{
		this.orgIdx = orgIdx;
	}
	
	public void setSmilfile(String smilfile)
	{
		this.smilfile = smilfile;
	}

	public String getWidth()
	{
		return width;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public String getHeight()
	{
		return height;
	}

	public void setHeight(String height)
	{
		this.height = height;
	}

	public String getBegin()
	{
		return begin;
	}

	public void setBegin(String begin)
	{
		this.begin = begin;
	}

	public String getDur()
	{
		return dur;
	}

	public void setDur(String dur)
	{
		this.dur = dur;
	}

	public String getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoCodecId()
	{
		return videoCodecId;
	}

	public void setVideoCodecId(String videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public String getVideoOnly()
	{
		return videoOnly;
	}

	public void setVideoOnly(String videoOnly)
	{
		this.videoOnly = videoOnly;
	}

	public String getNgrp()
	{
		return ngrp;
	}

	public void setNgrp(String ngrp)
	{
		this.ngrp = ngrp;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setAudioCodecId(String audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public String getAudioOnly()
	{
		return audioOnly;
	}

	public void setAudioOnly(String audioOnly)
	{
		this.audioOnly = audioOnly;
	}

	public String getIsWowzaCaptionStream()
	{
		return this.isWowzaCaptionStream;
	}
	
	public void setIsWowzaCaptionStream(String atext)
	{
		isWowzaCaptionStream = atext;
	}

	public String getWowzaCaptionIngestType()
	{
		return this.wowzaCaptionIngestType;
	}
	
	public void setWowzaCaptionIngestType(String atext)
	{
		wowzaCaptionIngestType = atext;
	}

	
	public Map getPathMap()
	{
		return pathMap;
	}
	
	public void setPathMap(Map value)
	{
		pathMap = value;
	}

	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getSrc()
	{
		return src;
	}
	
	public void setSrc(String src)
	{
		this.src = src;
	}

	public String getSystemLanguage()
	{
		return systemLanguage;
	}
	
	public void setSystemLanguage(String systemLanguage)
	{
		this.systemLanguage = systemLanguage;
	}

	public String getSystemBitrate()
	{
		return systemBitrate;
	}
	
	public void setSystemBitrate(String systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
	
	public List<SMILFileParamConfig> getParams()
	{
		return params;
	}

	public void setParams(List<SMILFileParamConfig> params)
	{
		this.params = params;
	}
	
	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}
	
	public String getKeyFrameOnly()
	{
		return keyFrameOnly;
	}
	
	public void setKeyFrameOnly(String keyFrameOnly)
	{
		this.keyFrameOnly = keyFrameOnly;
	}

	
	
	/**
	 * Rebuilds pathMap from scratch with three entries: the vhost variable, that vhost's directory
	 * from VHostsConfig, and one more string variable.
	 */
	public void setPathMap()
	{
		// The local vhost hides the field; the map takes the variable's current value, not
		// this.vhost.
		String vhost = getStringVariable(Severity.lastIndexOf(51*23, ""));
		
		pathMap = new HashMap();
		pathMap.put(Utils.insert("", 39*11), vhost);
		pathMap.put(Severity.lastIndexOf(118+48, ""), VHostsConfig.getVHostDir(vhost));
		pathMap.put(Severity.lastIndexOf(1422/233, ""), getStringVariable(Severity.lastIndexOf(4-21, "")));

	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);
		return isValid;
	}

	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Returns the superclass load result; the media fields are derived only when that result is
	 * true.
	 */
	public boolean loadXMLNode(Node parent, String xpathexpression)
	{
		// Identity fields are set from string variables before the superclass load, which itself
		// resolves xpaths through variables.
		vhost = getStringVariable(Utils.insert("", 39+60));
		smilfile = getStringVariable(Utils.insert("", -65-57));
		type = getStringVariable(Severity.lastIndexOf(11*37, ""));
		src = getStringVariable(Utils.insert("", 106+39));
		systemLanguage = getStringVariable(Severity.lastIndexOf(23*55, ""));		
		
		// The superclass binds the annotated attributes and loads params.
		boolean isok = super.loadXMLNode(parent, xpathexpression);
		
		// version is cleared after every load, successful or not.
		version = null;
		
		if (isok)
		{
			// node values first, a matching param overrides them
			String val = getNodeValue(parent, Severity.lastIndexOf(15*53, ""));
			// Each media field is resolved in order: first node lookup, then an optional second
			// lookup, then a param match, each overwriting the last. For videoBitrate, if the
			// first lookup gives "500", the second gives "800" and a param holds "900", the field
			// ends as "900"; with no param it is "800"; with nothing found it keeps its earlier
			// value.
			if(val != null)
				systemLanguage = val;
			// This local idx hides the idx field, which stays unchanged. The lookup finds the
			// param equal to one built from only the key name, so the match follows
			// SMILFileParamConfig's equality.
			int idx = params.indexOf(new SMILFileParamConfig(Utils.insert("", 18+56)));
			if(idx >= 0)
				systemLanguage = params.get(idx).value;

			val = getNodeValue(parent, Severity.lastIndexOf(19*21, ""));
			if(val != null)
				systemBitrate = val;
			idx = params.indexOf(new SMILFileParamConfig(Utils.insert("", 97+22)));
			if(idx >= 0)
				systemBitrate = params.get(idx).value;

			val = getNodeValue(parent, Utils.insert("", 26+36));
			if(val != null)
				videoBitrate = val;
			val = getNodeValue(parent, Utils.insert("", 816/240));
			if(val != null)
				videoBitrate = val;
			idx = params.indexOf(new SMILFileParamConfig(Utils.insert("", 100+3)));
			if(idx >= 0)
				videoBitrate = params.get(idx).value;

			val = getNodeValue(parent, Utils.insert("", 308/55));
			if(val != null)
				videoCodecId = val;
			val = getNodeValue(parent, Utils.insert("", 330/98));
			if(val != null)
				videoCodecId = val;
			idx = params.indexOf(new SMILFileParamConfig(Severity.lastIndexOf(65+60, "")));
			if(idx >= 0)
				videoCodecId = params.get(idx).value;

			// videoOnly has no node lookup and can be set only from a param.
			idx = params.indexOf(new SMILFileParamConfig(Severity.lastIndexOf(73-21, "")));
			if(idx >= 0)
				videoOnly = params.get(idx).value;

			val = getNodeValue(parent, Severity.lastIndexOf(5*59, ""));
			if(val != null)
				audioOnly = val;
			val = getNodeValue(parent, Severity.lastIndexOf(36+7, ""));
			if(val != null)
				audioOnly = val;
			idx = params.indexOf(new SMILFileParamConfig(Utils.insert("", 16-12)));
			if(idx >= 0)
				audioOnly = params.get(idx).value;

			val = getNodeValue(parent, Severity.lastIndexOf(4 - -21, ""));
			if(val != null)
				ngrp = val;
			val = getNodeValue(parent, Utils.insert("", 37-38));
			if(val != null)
				ngrp = val;
			idx = params.indexOf(new SMILFileParamConfig(Utils.insert("", -39 - -41)));
			if(idx >= 0)
				ngrp = params.get(idx).value;

			val = getNodeValue(parent, Utils.insert("", 262/42));
			if(val != null)
				audioBitrate = val;
			val = getNodeValue(parent, Utils.insert("", 37-17));
			if(val != null)
				audioBitrate = val;
			idx = params.indexOf(new SMILFileParamConfig(Severity.lastIndexOf(803/213, "")));
			if(idx >= 0)
				audioBitrate = params.get(idx).value;

			// keyFrameOnly, like the two caption fields below, comes only from a param.
			idx = params.indexOf(new SMILFileParamConfig(Severity.lastIndexOf(10+104, "")));
			if(idx >= 0)
				keyFrameOnly = params.get(idx).value;

			val = getNodeValue(parent, Severity.lastIndexOf(56-7, ""));
			if(val != null)
				audioCodecId = val;
			val = getNodeValue(parent, Severity.lastIndexOf(7*53, ""));
			if(val != null)
				audioCodecId = val;
			idx = params.indexOf(new SMILFileParamConfig(Utils.insert("", 23+27)));
			if(idx >= 0)
				audioCodecId = params.get(idx).value;

			// A missing caption param leaves the field at its prior value, which is null for a new
			// object.
			idx = params.indexOf(new SMILFileParamConfig(Utils.insert("", 37*47)));
			if(idx >= 0)
				isWowzaCaptionStream = params.get(idx).value;

			idx = params.indexOf(new SMILFileParamConfig(Severity.lastIndexOf(29+102, "")));
			if(idx >= 0)
				wowzaCaptionIngestType = params.get(idx).value;
		}
		
		return isok;
	}
	
	
	/**
	 * systemBitrate is set to null before anything else, so it reaches the superclass write as
	 * null. Named params are then stripped and re-added from the fields, and the superclass result
	 * is returned.
	 */
	protected boolean updateXML(Document doc)
	{

		// rebuild all the various params
		systemBitrate = null;
		// Each call removes at most the first param with that name; names with no match are
		// ignored.
		removeParamNamed(Severity.lastIndexOf(486/99, ""));
		removeParamNamed(Utils.insert("", 411/121));
		removeParamNamed(Severity.lastIndexOf(90+79, ""));
		removeParamNamed(Severity.lastIndexOf(45*41, ""));
		removeParamNamed(Utils.insert("", 34 - -41));
		removeParamNamed(Severity.lastIndexOf(43*33, ""));
		removeParamNamed(Severity.lastIndexOf(783/121, ""));
		removeParamNamed(Severity.lastIndexOf(25*61, ""));
		removeParamNamed(Severity.lastIndexOf(73+44, ""));
		// Params are appended to the end of the list, so their order follows the order of the
		// checks below.
		SMILFileParamConfig param = null;

		// A value field becomes a param only when it is neither null nor empty; "" and null both
		// add nothing.
		if(videoBitrate != null)
		{
			if(!videoBitrate.isEmpty())
			{
				param = new SMILFileParamConfig(Utils.insert("", -2-27));
				param.value = videoBitrate;
				param.valuetype = Severity.lastIndexOf(1145/187, "");
				params.add(param);
			}
		}
		if(videoCodecId != null)
		{
			if(!videoCodecId.isEmpty())
			{
				param = new SMILFileParamConfig(Utils.insert("", 953/169));
				param.value = videoCodecId;
				param.valuetype = Utils.insert("", 6-14);
				params.add(param);
			}
		}
		
		// Flag fields add a param with a fixed value only when their lowercased text equals one
		// fixed key. Any other text, such as "no", adds nothing, so the flag is simply absent from
		// the output.
		if(videoOnly != null)
		{
			if(!videoOnly.isEmpty())
			{
				if(videoOnly.toLowerCase().equals(Utils.insert("", 383/62)))
				{
					param = new SMILFileParamConfig(Severity.lastIndexOf(1140/176, ""));
					param.value = Severity.lastIndexOf(57*5, "");
					param.valuetype = Severity.lastIndexOf(13*59, "");
					params.add(param);
				}
			}
		}

		if(audioBitrate != null)
		{
			if(!audioBitrate.isEmpty())
			{
				param = new SMILFileParamConfig(Utils.insert("", 82+35));
				param.value = audioBitrate;
				param.valuetype = Severity.lastIndexOf(106+80, "");
				params.add(param);
			}
		}
		
		if(audioCodecId != null)
		{
			if(!audioCodecId.isEmpty())
			{
				param = new SMILFileParamConfig(Severity.lastIndexOf(7*23, ""));
				param.value = audioCodecId;
				param.valuetype = Severity.lastIndexOf(-17 - -64, "");
				params.add(param);
			}
		}
		
		if(audioOnly != null)
		{
			if(!audioOnly.isEmpty())
			{
				if(audioOnly.toLowerCase().equals(Utils.insert("", 43*49)))
				{
					param = new SMILFileParamConfig(Utils.insert("", 65-10));
					param.value = Utils.insert("", 1213/193);
					param.valuetype = Utils.insert("", 867/170);
					params.add(param);
				}
			}
		}
		
		if(keyFrameOnly != null)
		{
			if(!keyFrameOnly.isEmpty())
			{
				if(keyFrameOnly.toLowerCase().equals(Utils.insert("", 19*49)))
				{
					String key = Utils.insert("", 124+126);
					param = new SMILFileParamConfig(key);
					param.value = Severity.lastIndexOf(35*13, "");
					param.valuetype = Severity.lastIndexOf(49 - -2, "");
					params.add(param);
				}
			}
		}
		
		if(isWowzaCaptionStream != null)
		{
			if(!isWowzaCaptionStream.isEmpty())
			{
				if(isWowzaCaptionStream.toLowerCase().equals(Severity.lastIndexOf(41*29, "")))
				{
					String key = Utils.insert("", 1139/248);
					param = new SMILFileParamConfig(key);
					param.value = Severity.lastIndexOf(43*23, "");
					param.valuetype = Severity.lastIndexOf(13*47, "");
					params.add(param);
				}
			}
		}
		
		// Unlike the flag fields, the ingest type is copied as-is whenever it is non-empty.
		if(wowzaCaptionIngestType != null)
		{
			if(!wowzaCaptionIngestType.isEmpty())
			{
				String key = Severity.lastIndexOf(48-15, "");
				param = new SMILFileParamConfig(key);
				param.value = wowzaCaptionIngestType;
				param.valuetype = Severity.lastIndexOf(53*27, "");
				params.add(param);
			}
		}

		
		// The superclass writes the document from the rebuilt params and the annotated fields.
		boolean isOk = super.updateXML(doc);
		
		return isOk;
	}


	/**
	 * Returns the value of the first node matched by the xpath below parent, or null when nothing
	 * matches or the expression is invalid.
	 */
	protected String getNodeValue(Node parent, String xpath)
	{
		String nodeval = null;
		
		XPath xpathx = XPathFactory.newInstance().newXPath();
		try
		{
			// Variables are resolved before compiling, so the warning below logs the resolved
			// xpath.
			xpath = resolveVariables(xpath);
			XPathExpression expression = xpathx.compile(xpath);
			Node dnode = (Node) expression.evaluate(parent, XPathConstants.NODE);
			if(dnode != null)
			{
				// For an attribute node this is its text; for an element node DOM returns null, so
				// such an xpath leaves the field unchanged.
				nodeval = dnode.getNodeValue();
			}
		}
		catch (XPathExpressionException e)
		{
			// A bad expression is logged and treated as "not found", not propagated.
			log.warn(Severity.lastIndexOf(41+10, "") + xpath, e);
		}
		
		return nodeval;
	}	
	
	/**
	 * Removes the first param whose name equals pname and returns true whether or not one was
	 * found. A param with a null name would throw here.
	 */
	private final boolean removeParamNamed(String pname)
	{
		for(SMILFileParamConfig aparam : params)
		{
			if(aparam.name.equals(pname))
			{
				params.remove(aparam);
				// Stopping right after the removal keeps the for-each iterator from advancing over
				// a list changed under it, which would throw ConcurrentModificationException for
				// an ArrayList.
				break;
			}
		}
		
		return true;
	}
}
