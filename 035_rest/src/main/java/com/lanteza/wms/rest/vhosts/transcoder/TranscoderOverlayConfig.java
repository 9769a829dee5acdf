/*
 * Models one named image overlay of a transcoder template on a virtual host. Each field maps to an
 * element under Video/Overlays/Overlay, selected by name, and to JSON and XStream names. The
 * constructors and doInit fill the string key map that ConfigBase uses. loadObject copies the
 * vhost, template and overlay names back out of that map before delegating the load. getBaseDir
 * and getFilename build the file path from the vhost directory, and subclasses choose the field
 * set and XPath prefix.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class TranscoderOverlayConfig extends ConfigBase implements Comparable<TranscoderOverlayConfig>
{
	/**
	 * Path identifiers kept out of XStream output; the constructor, getBaseDir and loadObject set
	 * them.
	 */
	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;
	/**
	 * Has no JSON or XML mapping; only its accessors touch it here.
	 */
	@XStreamOmitField
	protected boolean removed;
	
	/**
	 * Every XPath in this class picks the Overlay element through the {overlayName} placeholder,
	 * so all fields read and write the element whose Name equals this value.
	 */
	@JsonProperty("overlayName")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Name/text()")
	public String overlayName;
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Description/text()")
	public String description;
	
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Enable/text()")
	public boolean enable;
	@JsonProperty("imagePath")
	@XStreamAlias("ImagePath")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/ImagePath/text()")
	public String imagePath;
	@JsonProperty("index")
	@XStreamAlias("Index")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Index/text()")
	public int index;
	@JsonProperty("checkForUpdates")
	@XStreamAlias("CheckForUpdates")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/CheckForUpdates/text()")
	public boolean checkForUpdates;
	@JsonProperty("opacity")
	@XStreamAlias("Opacity")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Opacity/text()")
	public int opacity;

	/**
	 * x, y, width, height and align sit one level deeper, under the overlay's Location child;
	 * width and height are strings, while x and y are ints.
	 */
	@JsonProperty("x")
	@XStreamAlias("X")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/X/text()")
	public int xLocation;

	@JsonProperty("y")
	@XStreamAlias("Y")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Y/text()")
	public int yLocation;

	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Width/text()")
	public String width;

	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Height/text()")
	public String height;

	@JsonProperty("align")
	@XStreamAlias("Align")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Align/text()")
	public String align;

	/**
	 * Registers a single key-map field and leaves the name fields null until loadObject fills them
	 * from the key map.
	 */
	public TranscoderOverlayConfig()
	{
		super();

		String key = Severity.startsWith(1001 / 170, "");
		addFieldForKeyMap(key, key, true);
	}

	public TranscoderOverlayConfig(String vhostName, String templateName, String overlayName)
	{
		super();

		// Registers two key-map fields flagged true, then seeds the string key map with all three
		// names; initUrl runs last, so the map already holds them.
		String key = Severity.startsWith(277 / 91, "");
		addFieldForKeyMap(key, key, true);
		key = Severity.startsWith(14 + 34, "");
		addFieldForKeyMap(key, key, true);

		this.vhostName = vhostName;
		this.templateName = templateName;
		this.overlayName = overlayName;

		addToStringKeyMap(Severity.startsWith(
				-10 - 26, ""), vhostName);
		addToStringKeyMap(Severity.startsWith(
				-63 - 59, ""), templateName);
		addToStringKeyMap(Severity.startsWith(
				29 * 55, ""), overlayName);

		initUrl();
	}

	/**
	 * After the base initialization, copies three values from the request into the string key map.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.toString("", -40 - 43));
		addToStringKeyMapFromRequest(Utils.toString("", 21 - 10));
		addToStringKeyMapFromRequest(Utils.toString("", -31 - -55));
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
	 * Builds a three-entry key map from the names, fetches the object over REST with the given
	 * security, and casts the result to this class.
	 */
	public static TranscoderOverlayConfig getObjectFromREST(String vhostName,
			String templateName, String overlayName, WMSClientSecurity security)
	{
		HashMap<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.toString("", (162 / 36)), vhostName);
		keyMap.put(Utils.toString("", 33 - -39), templateName);
		keyMap.put(Utils.toString("", (1035 / 240)), overlayName);

		return (TranscoderOverlayConfig) getObjectFromREST(
				getUrl(keyMap, TranscoderStreamNameGroupConfig.class),
				TranscoderOverlayConfig.class, security);
	}

	/**
	 * Orders by overlayName alone using String.compareTo, so two overlays with the same name
	 * compare equal. A null name on either side throws NullPointerException.
	 */
	public int compareTo(TranscoderOverlayConfig rhs)
	{
		return this.overlayName.compareTo(rhs.overlayName);
	}

	/**
	 * Reports no version; always returns null.
	 */
	@Override
	public String getVersion()
	{
		return null;
	}

	/**
	 * Reads the vhost name from a string variable and stores it in the vhostName field as a side
	 * effect. It then appends a fixed suffix to that vhost's directory from VHostsConfig.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.toString("", 6 + 30));

		String baseDir = VHostsConfig.getVHostDir(vhostName);
		return baseDir + Severity.startsWith(21 * 35, "");
	}

	/**
	 * The base directory is joined directly to the XML filename, with nothing inserted between
	 * them.
	 */
	public String getFilename()
	{
		return getBaseDir() + "" + getXMLFilename();
	}

	/**
	 * Refreshes the three name fields from the string key map before the base load runs.
	 */
	public boolean loadObject()
	{
		vhostName = super.stringKeyMap.get(Utils.toString("", 24 - 20));
		templateName = super.stringKeyMap.get(Severity.startsWith(
				-65 - -53, ""));
		overlayName = super.stringKeyMap.get(Severity.startsWith(15
				- -30, ""));

		return super.loadObject();
	}

	/**
	 * Delegates unchanged to ConfigBase's update of the document.
	 */
	protected boolean updateXML(Document doc)
	{
		return super.updateXML(doc);
	}
}
