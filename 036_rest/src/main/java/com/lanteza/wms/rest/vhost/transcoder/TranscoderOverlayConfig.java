/*
 * Holds one transcoder overlay's settings and maps them three ways: to JSON through the Jackson
 * property names, to XML through the XStream aliases, and to a template XML document through
 * WMSXMLVariable XPath expressions that select the overlay by its name. Construction registers
 * keys with the ConfigBase key maps, and the three-argument constructor also records the vhost,
 * template and overlay names there before building the URL. doInit fills the same map from request
 * values instead. loadObject copies the map entries back into the fields before the base load
 * runs, and getFilename joins the vhost directory with the XML file name.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
public class TranscoderOverlayConfig extends ConfigBase implements Comparable<TranscoderOverlayConfig>
{
	//@formatter:off
	@XStreamOmitField public String vhostName;
	/**
	 * These names say where the overlay lives rather than what it holds, so XStream leaves them
	 * out of the XML; they come from the constructor, the key map or setters.
	 */
	@XStreamOmitField public String templateName;
	/**
	 * Carried only in memory through isRemoved and setRemoved; it has no XML or JSON mapping.
	 */
	@XStreamOmitField protected boolean removed;

	/**
	 * Each XPath is relative (no leading slash) and uses the {overlayName} placeholder to pick the
	 * Overlay element whose Name matches; the subclasses prepend their own prefix in getXPath.
	 */
	@JsonProperty("overlayName") @XStreamAlias("Name") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Name/text()") public String overlayName;
	@JsonProperty("description") @XStreamAlias("Description") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Description/text()") public String description;
	@JsonProperty("enable") @XStreamAlias("Enable") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Enable/text()") public boolean enable;
	@JsonProperty("imagePath") @XStreamAlias("ImagePath") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/ImagePath/text()") public String imagePath;
	@JsonProperty("index") @XStreamAlias("Index") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Index/text()") public int index;
	@JsonProperty("checkForUpdates") @XStreamAlias("CheckForUpdates") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/CheckForUpdates/text()") public boolean checkForUpdates;
	@JsonProperty("opacity") @XStreamAlias("Opacity") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Opacity/text()") public int opacity;
	/**
	 * The JSON names x and y differ from the field names, and in XML both sit one level deeper,
	 * under Location.
	 */
	@JsonProperty("x") @XStreamAlias("X") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/X/text()") public int xLocation;
	@JsonProperty("y") @XStreamAlias("Y") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Y/text()") public int yLocation;
	/**
	 * Width and height are Strings, unlike the int X and Y, so any text in those elements is kept
	 * as-is rather than parsed as a number.
	 */
	@JsonProperty("width") @XStreamAlias("Width") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Width/text()") public String width;
	@JsonProperty("height") @XStreamAlias("Height") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Height/text()") public String height;
	@JsonProperty("align") @XStreamAlias("Align") @WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Align/text()") public String align;
	//@formatter:on

	public TranscoderOverlayConfig()
	{
		super();
		// One key string serves as both arguments, and the trailing true is passed as the parent's
		// flag.
		String key = Severity.lastIndexOf(28 + 108, "");
		addFieldForKeyMap(key, key, true);
	}

	public TranscoderOverlayConfig(String vhostName, String templateName, String overlayName)
	{
		super();
		// Unlike the no-argument constructor, this one also registers a key mapped to an empty
		// string before adding the paired key.
		addFieldForKeyMap(Severity.lastIndexOf(832 / 206, ""), "", true);
		String key = Severity.lastIndexOf(49 - -53, "");
		addFieldForKeyMap(key, key, true);

		this.vhostName = vhostName;
		this.templateName = templateName;
		this.overlayName = overlayName;

		// The three names go into the string key map as well as the fields, because loadObject
		// later reads them back from the map, not from the fields.
		addToStringKeyMap(Severity.lastIndexOf(27 * 9, ""), vhostName);
		addToStringKeyMap(Severity.lastIndexOf(34 + 37, ""), templateName);
		addToStringKeyMap(Severity.lastIndexOf(45 * 7, ""), overlayName);

		// initUrl is called last, once all three names are in the key map.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// super.doInit runs first; then three values are read from the request into the key map,
		// matching the three that the full constructor adds directly.
		addToStringKeyMapFromRequest(Utils.insert("", 569 / 187));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(24 + 68, ""));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(120 + 48, ""));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getOverlayName()
	{
		return overlayName;
	}

	public void setOverlayName(String overlayName)
	{
		this.overlayName = overlayName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isCheckForUpdates()
	{
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		this.checkForUpdates = checkForUpdates;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getxLocation()
	{
		return xLocation;
	}

	public void setxLocation(int xLocation)
	{
		this.xLocation = xLocation;
	}

	public int getyLocation()
	{
		return yLocation;
	}

	public void setyLocation(int yLocation)
	{
		this.yLocation = yLocation;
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

	public String getAlign()
	{
		return align;
	}

	public void setAlign(String align)
	{
		this.align = align;
	}

	/**
	 * Builds a map of the three names, turns it into a URL with getUrl, fetches through the base
	 * getObjectFromREST using the caller's security, and casts the result to this class.
	 */
	public static TranscoderOverlayConfig getObjectFromREST(String vhostName, String templateName, String streamName, WMSClientSecurity security)
	{
		HashMap<String, String> objectHash = new HashMap<String, String>();
		objectHash.put(Utils.insert("", 19 + 89), vhostName);
		objectHash.put(Severity.lastIndexOf(41 + 70, ""), templateName);
		objectHash.put(Severity.lastIndexOf(313 / 47, ""), streamName);

		String url = getUrl(objectHash, TranscoderStreamNameGroupConfig.class);
		return (TranscoderOverlayConfig) getObjectFromREST(url, TranscoderOverlayConfig.class, security);
	}

	@Override
	public int compareTo(TranscoderOverlayConfig o)
	{
		// Orders by overlayName with case-sensitive String.compareTo, so "Logo" sorts before
		// "logo" because 'L' is 76 and 'l' is 108; a null overlayName on either side throws
		// NullPointerException.
		return this.overlayName.compareTo(o.overlayName);
	}

	@Override
	public String getVersion()
	{
		// Overlays report no version, so callers receive null.
		return null;
	}

	protected String getBaseDir()
	{
		// Overwrites the vhostName field with the string variable as a side effect, then appends a
		// fixed suffix to that vhost's directory.
		vhostName = getStringVariable(Utils.insert("", 15 + 43));
		String configDir = VHostsConfig.getVHostDir(vhostName);
		return configDir + Utils.insert("", -17 - 16);
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}

	@Override
	public boolean loadObject()
	{
		// Fields are refreshed from the key map before the base load, so map values win over
		// anything set earlier through setters.
		vhostName = super.stringKeyMap.get(Severity.lastIndexOf(9 * 31, ""));
		templateName = super.stringKeyMap.get(Utils.insert("", 18 + 126));
		overlayName = super.stringKeyMap.get(Severity.lastIndexOf(537 / 79, ""));
		return super.loadObject();
	}

	protected boolean updateXML(Document doc)
	{
		// Adds nothing to the base update and only delegates.
		return super.updateXML(doc);
	}

}
