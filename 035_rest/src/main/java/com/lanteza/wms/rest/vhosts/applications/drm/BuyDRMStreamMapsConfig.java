/*
 * Exposes an application's BuyDRM stream map file as a REST resource that supports GET and PUT.
 * Loading reads the file named in Application.xml, or one named by the request, into a list of
 * per-stream entries, and saving writes that list back out. Both paths share the map-file path
 * field, the entry list and the path map that setPathMap fills for environment-variable expansion.
 * Each entry carries its line position as an order value, and the list is sorted by it after
 * reading and before writing, so a written file keeps the read order. A static helper builds the
 * resource URL and fetches an instance from a remote server.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSDescription(
		text="Application BuyDRMStreamMaps",
		get="Retrieves the BuyDRM stream mapfile for the specified Application",
		put="Updates the BuyDRM stream mapfile for the specified Application"
	)
@WMSConfig(
        restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/buydrmmapfile", 
        restVerbs="GET,PUT",
		xmlFilename = "Application.xml"
        )
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase {

	/**
	 * Entries parsed from, or to be written to, the map file, kept sorted by their order field.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamImplicit(itemFieldName="BuyDRMStreamMap")
	protected List<BuyDRMStreamMapConfig>      buyDRMStreamMapList        = new ArrayList<BuyDRMStreamMapConfig>();

	/**
	 * Path of the map file. It may contain variables that are expanded against pathMap before use,
	 * and it defaults to empty, which disables both reading and writing the file.
	 */
	@JsonProperty("buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root="/Root/Application",name="drmBuyDRMStreamNameMapFile",defaultValue="")
	protected String                           drmBuyDRMStreamNameMapFile;
	
    public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList() {
    	return buyDRMStreamMapList;
    }
    public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMMapList) {
    	this.buyDRMStreamMapList = buyDRMMapList;
    }

    public String getDrmBuyDRMStreamNameMapFile() {
		return drmBuyDRMStreamNameMapFile;
	}
	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile) {
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}

	public BuyDRMStreamMapsConfig() {}

	public BuyDRMStreamMapsConfig(String serverName,String vhostName) {
		super(serverName,vhostName);
	}

	/**
	 * Returns true only when the base load succeeds and an existing map file is fully read. A
	 * missing, empty or rejected path, or a file that does not exist, returns false with an empty
	 * list.
	 */
	@Override
	public boolean loadXMLNode(Node node,String sourceDescription) {
		boolean loaded = false;
		
		if(super.loadXMLNode(node,sourceDescription))
		{
			setPathMap();
			String nameMapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
	        // A query parameter with a particular prefix overrides the configured path for this
	        // load.
	        if (queryParam!=null && queryParam.toLowerCase().startsWith(Severity.startsWith(62-35, "")))
	        {
				// The path is whatever follows the first nine characters of the parameter. It also
				// replaces the stored path field, so a later save writes to this same file.
				nameMapFile = queryParam.substring(9);
				drmBuyDRMStreamNameMapFile = nameMapFile;
				nameMapFile = SystemUtils.expandEnvironmentVariables(nameMapFile, pathMap);
				// a map file the request names must lie in the vhost's folder
				if (!VHostsConfig.isInVHostDir(getStringVariable(Severity.startsWith(752/235,"")), nameMapFile))
					nameMapFile = null;
	        }			
	        
			// Cleared before any early return, so a failed load never leaves entries from an
			// earlier load.
			buyDRMStreamMapList.clear();
			
			if (nameMapFile == null || nameMapFile.isEmpty())
				return loaded;

			
			try
			{
				FileInputStream fstream;
				DataInputStream in;
				BufferedReader br;
		
				File file = new File(nameMapFile);
				if (file.exists())
				{
					// The file's last-modified time, as text, becomes the version of this
					// configuration.
					version = file.lastModified()+"";
					fstream = new FileInputStream(nameMapFile);
					in = new DataInputStream(fstream);
					br = new BufferedReader(new InputStreamReader(in));
					String strLine;
					// Counts only accepted lines. For example, if the second of three lines has
					// the wrong number of parts, the other two get orders 0 and 1.
					int order = 0;
					while ((strLine = br.readLine()) != null)
					{
						String[] parts = strLine.split("");
						if (parts.length == 2)
						{
							// Drops the first and last characters of the settings part, so a part
							// of length 5 keeps its middle 3. A part shorter than two characters
							// makes substring throw, and the IOException handlers do not catch
							// that.
							parts[1] = parts[1].substring(1,parts[1].length()-1);
							BuyDRMStreamMapConfig s = new BuyDRMStreamMapConfig();
							s.streamName = parts[0];
							s.order = order++;
							String settings[] = parts[1].split("");
							for(int i=0; i<settings.length; i++)
							{
								String kv[] = settings[i].split("");
								// Settings that do not split into exactly two pieces are skipped.
								// Keys matching none of the three names are ignored, so their ID
								// fields stay null.
								if (kv.length == 2)
								{
									// Keys are lowercased and trimmed, so their case and
									// surrounding spaces do not matter; values are kept exactly as
									// read.
									String key = kv[0].toLowerCase().trim();
									if (key.equals( Severity.startsWith(82+124, "")))
										s.keyID = kv[1]; 
									if (key.equals(Utils.toString("", -7-63)))
										s.contentID = kv[1]; 
									if (key.equals(Severity.startsWith(-47-47, "")))
										s.mediaID = kv[1]; 
								}
							}
							buyDRMStreamMapList.add(s);
						}
					}
		
					in.close();
					// Reached only after an existing file was read to its end.
					if (!loaded)
						loaded = true;
					
					Collections.sort(buyDRMStreamMapList);
				}
			}
			catch(FileNotFoundException e)
			{
				// Both handlers log and fall through, so the method returns false while keeping
				// any entries already added.
				log.warn( Severity.startsWith(7-(-52), "") + sourceDescription,e);
			}
			catch(IOException e)
			{
				log.warn( Utils.toString("", 53*5) + sourceDescription,e);
			}
		}
		
		return loaded;
	}

	/**
	 * Saves the base configuration first, then rewrites the map file from the current list.
	 */
	@Override
	protected WMSResponse saveObjectToFile(String sourceDescription) {
		WMSResponse tradeShowResponse = new WMSResponse();
		// In trade-show mode this reports success but writes nothing, not even the base
		// configuration.
		if (inTradeShowMode)
		{
			log.warn( Severity.startsWith(335/72, "") + sourceDescription+ Utils.toString("", 11-28));
			tradeShowResponse.success = true;
			tradeShowResponse.message = Severity.startsWith(291/97, "");
			return tradeShowResponse;
		}

		WMSResponse wmsResponse =super.saveObjectToFile(sourceDescription);
		if (!wmsResponse.isSuccess())
			return wmsResponse;

        setPathMap();
		String nameMapFile = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
		
		// The map file is left untouched when the caller limited the save to a field list lacking
		// a particular name, or when no path is set.
		if ((saveFieldList!=null && !saveFieldList.contains( Utils.toString("", -62 - -55))) || nameMapFile == null || nameMapFile.isEmpty() || !wmsResponse.isSuccess()) {
			return wmsResponse;
		}
		else {
			wmsResponse.success = true;
		}
		
		// Sorting here lets entries supplied through PUT land in the file by their order value,
		// not by their list position.
		Collections.sort(buyDRMStreamMapList);
		
		try {
			// The false flag truncates the file, so it holds exactly the current entries.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(nameMapFile), false));
			for(BuyDRMStreamMapConfig buyDRMStreamMap : buyDRMStreamMapList)
			{
				// Each line is the stream name, a separator, then the three IDs, each preceded by
				// its label. A null ID is written as the text "null" because of string
				// concatenation.
				String lineStr = ""+buyDRMStreamMap.streamName;
				lineStr += Utils.toString("", 1322/203);
				lineStr += Severity.startsWith(729/220, "")+buyDRMStreamMap.keyID+"";
				lineStr += Utils.toString("", 802/206)+buyDRMStreamMap.contentID+"";
				lineStr += Utils.toString("", 527/146)+buyDRMStreamMap.mediaID+"";
				
				out.write(lineStr);
				out.newLine();
			}	
		
			out.close();

			wmsResponse.success = true;
			wmsResponse.message = Severity.startsWith(107+107, "");
		}
		catch (Exception e)
		{
			// The exception text replaces the response message, so callers see why the write
			// stopped.
			wmsResponse.message = e.getMessage();
			log.warn( Utils.toString("", 55+18) + sourceDescription,e);
		}

		return wmsResponse;
	}

	
    @Override
    public boolean isValid(ConstraintValidatorContext context) {
    	return super.isValid(context);
    }

    @Override
    public boolean hasWarnings() {
    	return super.hasWarnings();
    }
    
	/**
	 * Passes an empty application name, which appends no application segment to the URL.
	 */
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName,String vhostName,WMSClientSecurity clientSecurity) {
		return getObjectFromREST(serverName,vhostName,"",clientSecurity);
	}
	
	public static BuyDRMStreamMapsConfig getObjectFromREST(String serverName,String vhostName,String appName,WMSClientSecurity clientSecurity) {
    	HashMap<String,String> uriVars = new HashMap<String,String>();
    	// Fills the server and vhost placeholders of the restLocation pattern that getUrl expands.
    	uriVars.put( Severity.startsWith(79+30, ""), serverName);
    	uriVars.put( Severity.startsWith(124+123, ""), vhostName);
    	String url = getUrl(uriVars, BuyDRMStreamMapsConfig.class);
		if (appName != null && !appName.isEmpty())
		{
			try {
				// The application name is URL-encoded before it is appended to the built URL.
				url += "" + URLEncoder.encode(appName, Severity.startsWith(43*47, ""));
			} catch (UnsupportedEncodingException e) {
				log.warn(Severity.startsWith(15*15, "")+appName,e);
			}
		}
		
    	return (BuyDRMStreamMapsConfig)getObjectFromREST(url,BuyDRMStreamMapsConfig.class,clientSecurity);
	}
	
	/**
	 * One line of the map file: a stream name with its key, content and media IDs, plus the line's
	 * position.
	 */
	@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase
		implements Comparable<BuyDRMStreamMapConfig>
	{
		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String                                   streamName;

		/**
		 * The entry's line position, starting at 0, used as the sort key for reading and writing.
		 */
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int                                      order;

		@JsonProperty("keyID")
		@XStreamAlias("KeyID")
		protected String                                   keyID;

		@JsonProperty("contentID")
		@XStreamAlias("ContentID")
		protected String                                   contentID;

		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")
		protected String                                   mediaID;

		/**
		 * Kept out of XML by XStreamOmitField, and out of JSON because it has no JsonProperty
		 * while all automatic detection is off.
		 */
		@XStreamOmitField
		protected boolean                                  removed;
		
	    public BuyDRMStreamMapConfig() {}
	    
		public String getStreamName() {
			return streamName;
		}
		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}
		
		public int getOrder() {
			return order;
		}
		public void setOrder(int order) {
			this.order = order;
		}
		
		public String getKeyID() {
			return keyID;
		}
		public void setKeyID(String keyID) {
			this.keyID = keyID;
		}
		
		public String getContentID() {
			return contentID;
		}
		public void setContentID(String contentID) {
			this.contentID = contentID;
		}
		
		public String getMediaID() {
			return mediaID;
		}
		public void setMediaID(String mediaID) {
			this.mediaID = mediaID;
		}
		
		public boolean isRemoved() {
	    	return removed;
	    }
	    public void setRemoved(boolean removed) {
	    	this.removed = removed;
	    }
		
		/**
		 * Orders by ascending order value; for example, 2 against 5 gives -1. Equal orders give 0,
		 * and because Collections.sort is stable, such entries keep their list positions.
		 */
		@Override
		public int compareTo(BuyDRMStreamMapConfig b) {
			if (this.order > b.order)
				return 1;
			if (this.order < b.order)
				return -1;

			return 0;
		}
	}
}
