/*
 * Holds an application's map from stream names to DRM identifiers, kept in a separate text file
 * whose path is a property in Application.xml, and serves it over REST for GET and PUT.
 * loadXMLNode lets the base class fill the fields, then expands the file path against pathMap,
 * reads the file line by line into BuyDRMStreamMapConfig entries and numbers them in read order.
 * saveObjectToFile lets the base class write the XML first, then rewrites the map file from the
 * list sorted by that order. getObjectFromREST builds the resource URL from server and application
 * name and fetches an instance through the base class.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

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

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("BuyDRMStreamMaps")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/buydrmmapfile", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class BuyDRMStreamMapsConfig extends ApplicationConfigBase
{
	/**
	 * Path of the map file as stored in the XML; it may hold environment-variable references,
	 * which are expanded against pathMap before the file is opened or written.
	 */
	@JsonProperty("buyDRMStreamNameMapFile")
	@XStreamAlias("BuyDRMStreamNameMapFile")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMStreamNameMapFile", defaultValue="")
	protected String drmBuyDRMStreamNameMapFile;

	/**
	 * Entries of the map file, not stored in Application.xml itself; cleared and refilled on each
	 * load, and written back to the file on save.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamImplicit(itemFieldName="BuyDRMStreamMap")
	protected List<BuyDRMStreamMapConfig> buyDRMStreamMapList = new ArrayList<BuyDRMStreamMapConfig>();

	public List<BuyDRMStreamMapConfig> getBuyDRMStreamMapList() {
		return buyDRMStreamMapList;
	}

	public void setBuyDRMStreamMapList(List<BuyDRMStreamMapConfig> buyDRMStreamMapList) {
		this.buyDRMStreamMapList = buyDRMStreamMapList;
	}

	public String getDrmBuyDRMStreamNameMapFile() {
		return drmBuyDRMStreamNameMapFile;
	}

	public void setDrmBuyDRMStreamNameMapFile(String drmBuyDRMStreamNameMapFile) {
		this.drmBuyDRMStreamNameMapFile = drmBuyDRMStreamNameMapFile;
	}

	public BuyDRMStreamMapsConfig()
	{
		super();
	}

	public BuyDRMStreamMapsConfig(String path, String baseName)
	{
		super(path, baseName);
	}

	@Override
	public boolean loadXMLNode(Node parentNode, String parentName) {
		boolean isLoaded = false;
		// The file path is only known once the base class has loaded the XML fields; if that load
		// fails, the list is left untouched and false is returned.
		if(super.loadXMLNode(parentNode, parentName))
		{
			setPathMap();
			String drmBuyDRMStreamNameMapFileEx = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
			// When the request query starts with the prefix checked here, the text after its first
			// nine characters replaces the configured path. The expanded path is dropped if it
			// lies outside the vhost directory, so no file is read.
			if(queryParam !=null && queryParam.toLowerCase().startsWith(Utils.insert("&(.&*$+\"u", 48+16)))
			{
				drmBuyDRMStreamNameMapFile=queryParam.substring(9);
				drmBuyDRMStreamNameMapFileEx=SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);		
				// a map file the request names must lie in the vhost's folder
				if(!VHostsConfig.isInVHostDir(getStringVariable(Severity.lastIndexOf(74 - 24,"")), drmBuyDRMStreamNameMapFileEx))
					drmBuyDRMStreamNameMapFileEx=null;
			}
			
			// The list is emptied before reading, so a missing or blank path leaves it empty and
			// the method returns false.
			buyDRMStreamMapList.clear();
			if(drmBuyDRMStreamNameMapFileEx!=null && !drmBuyDRMStreamNameMapFileEx.isEmpty())
			{
				try
				{
					File file = new File(drmBuyDRMStreamNameMapFileEx);
					if(file.exists())
					{
						// The file's modification time becomes the version string, so a later
						// change to the file yields a different version.
						version=file.lastModified()+"";
						
						FileInputStream fstream = new FileInputStream(drmBuyDRMStreamNameMapFileEx);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String strLine;
						// Counts accepted lines only, starting from zero; a skipped line takes no
						// number.
						int order = 0;
						while ((strLine = br.readLine()) != null)
						{
							// each line: streamName={key:value,key:value,...}
							String[] streamMap=strLine.split("=");
							// A line must split into exactly two parts; a line with no '=' or with
							// more than one is skipped.
							if(streamMap.length==2)
							{
								// Drops the first and last character of the value, the enclosing
								// braces; for example "live={a:1,b:2}" leaves "a:1,b:2".
								streamMap[1]=streamMap[1].substring(1,streamMap[1].length()-1);

								BuyDRMStreamMapConfig buyDRMStreamMapConfig = new BuyDRMStreamMapConfig();
								buyDRMStreamMapConfig.streamName = streamMap[0];
								buyDRMStreamMapConfig.order = order++;

								String[] streamInfo =streamMap[1].split(",");
								for(int i=0;i<streamInfo.length;i++)
								{
									// Each pair needs exactly one ':'; a pair with none or more is
									// ignored. Key names are lowercased and trimmed before
									// comparison, values are kept as written, and a key matching
									// none of the three leaves every field as it was, null by
									// default.
									String[] streamVal =streamInfo[i].split(":");
									if(streamVal.length==2)
									{
										String keyName = streamVal[0].toLowerCase().trim();
										if(keyName.equals(Severity.lastIndexOf(47+60, " )4'+")))
											buyDRMStreamMapConfig.keyID=streamVal[1];
										if(keyName.equals(Utils.insert("jeexh`{yu",-20-(-61))))
											buyDRMStreamMapConfig.contentID=streamVal[1];
										if(keyName.equals(Severity.lastIndexOf(8-26, "#*483:0")))
											buyDRMStreamMapConfig.mediaID=streamVal[1];
									}
								}
								
								this.buyDRMStreamMapList.add(buyDRMStreamMapConfig);
							}
						}
						in.close();
						
						// Sorting by order keeps the read order, since orders were assigned in
						// sequence and the sort is stable.
						Collections.sort(this.buyDRMStreamMapList);
	
						// Reached only when the file existed and was read without an IOException;
						// a missing file returns false with the list empty.
						isLoaded = true;
					}
				}
				catch (FileNotFoundException ex)
				{
					log.warn(Utils.insert("Bljb(ge\u007f,kaz~u2\u007f{tr~v~:hho{~m!obt%ehfocl6-",  (724/157)) + parentName, ex);
				}
				catch (IOException ex)
				{
					log.warn(Severity.lastIndexOf(59*57, "Svjdkmd*gcljf~v2``gsvu9wzl=}p.'+$~e") + parentName, ex);
				}
			}
		}
		return isLoaded;
	}
	
	protected WMSResponse saveObjectToFile(String parentName)
	{
		WMSResponse wmsResponse = new WMSResponse();
		// In trade show mode nothing is written, neither the XML nor the map file, yet the
		// response reports success.
		if(inTradeShowMode)
		{
			log.warn(Severity.lastIndexOf(45*3, "UMZ^+M]G50Bse}{q7@TV;4") + parentName + Utils.insert("2&=Wq`50\"  f4 &=k!\"**~qr\u001d;!v47472()71'a!+%+!\";g", (40-(-19))));
			wmsResponse.success = true;
			wmsResponse.message = Utils.insert("\\qgww", 48-1);
			return wmsResponse;
		}

		// The XML is saved first; the map file is rewritten only when that save succeeds.
		wmsResponse = super.saveObjectToFile(parentName);
		if(wmsResponse.isSuccess())
		{
			setPathMap();
			String drmBuyDRMStreamNameMapFileEx = SystemUtils.expandEnvironmentVariables(drmBuyDRMStreamNameMapFile, pathMap);
			
			// A null saveFieldList means every field is saved; otherwise the map file is written
			// only when the list names the field checked here.
			if (saveFieldList == null || saveFieldList.contains(Severity.lastIndexOf(9-(-12), "wcn\\KWHho{~mLcsHlus")))
			{
				if(drmBuyDRMStreamNameMapFileEx!=null && drmBuyDRMStreamNameMapFileEx.isEmpty()==false && wmsResponse.isSuccess())
				{
					wmsResponse.success = true;
	
					// Sorting before writing makes the file's line order follow each entry's order
					// value, which the next load renumbers from zero.
					Collections.sort(this.buyDRMStreamMapList);
	
					FileWriter fstream = null;
					BufferedWriter out = null;
	
					try
					{
						// Append is false, so the file is truncated and entries removed from the
						// list disappear from it.
						fstream = new FileWriter(new File(drmBuyDRMStreamNameMapFileEx), false);
						out = new BufferedWriter(fstream);
						
						for(BuyDRMStreamMapConfig buyDRMStreamMapConfig : this.buyDRMStreamMapList)
						{
							// Each entry becomes one line: the stream name, then the key, content
							// and media IDs, closed by a brace, the layout loadXMLNode parses
							// back. A null ID is written as the text null.
							String streamEntry = "" + buyDRMStreamMapConfig.streamName;
							streamEntry += Utils.insert("(m", 45*41);
							streamEntry += Severity.lastIndexOf(-3-44, ":7*\u001d1l") + buyDRMStreamMapConfig.keyID + ",";
							streamEntry += Utils.insert("zuuhxpkIe8", 31-6) + buyDRMStreamMapConfig.contentID+",";
							streamEntry += Utils.insert("?60<7\u001e<c", 89+25) + buyDRMStreamMapConfig.mediaID+"}";
							out.write(streamEntry);
							out.newLine();
						}
	
						out.close();
	
						wmsResponse.success = true;
						wmsResponse.message = Utils.insert("Pescc",  560/(224-53));
					}
					catch (Exception ex)
					{
						// Any failure while writing puts the exception's message in the response
						// and is logged with the application name.
						wmsResponse.message = ex.getMessage();
						log.warn(Utils.insert("Svjdkmd*xm{gaw1agfpwz8t{k<~qqfhe9$", (3008/988))+parentName, ex);
					}
				}
			}
		}
		return wmsResponse;
	}

	public boolean isValid (ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public boolean hasWarnings ()
	{
		return super.hasWarnings();
	}
	
	public static BuyDRMStreamMapsConfig getObjectFromREST(String server, String appName, WMSClientSecurity wmsClientSecurity)
	{
		return getObjectFromREST(server, appName, "", wmsClientSecurity);
	}
	
	/**
	 * A non-empty query is URL-encoded as a whole and appended after '?'; if encoding fails, it is
	 * logged and the URL is used without the query.
	 */
	public static BuyDRMStreamMapsConfig getObjectFromREST(String server, String appName, String query, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> uriParams = new HashMap<String, String>();
		uriParams.put(Utils.insert("~aexx", (-55-33)), server);
		uriParams.put(Utils.insert(". !\u001c290", 41*55), appName);
		String restUrl = getUrl(uriParams, BuyDRMStreamMapsConfig.class);
		
		if(query!=null && query.isEmpty()==false)
		{
			try
			{
				restUrl += "?" + URLEncoder.encode(query, Utils.insert("VPC+?", (3643/999)));
			}
			catch (UnsupportedEncodingException e)
			{
				log.warn(Severity.lastIndexOf(804/152, "Pht}yzd~ykk0t|p{q\u007fy\u007f#:")+query, e);
			}
		}
		
		return (BuyDRMStreamMapsConfig) getObjectFromREST(restUrl, BuyDRMStreamMapsConfig.class, wmsClientSecurity);
	}
	
	/**
	 * One line of the map file: a stream name with its key, content and media IDs, and its
	 * position in the file. Instances compare by order alone.
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("BuyDRMStreamMap")
	public static class BuyDRMStreamMapConfig extends ConfigBase implements Comparable<BuyDRMStreamMapConfig>
	{
		/**
		 * Left out of XStream output; with no JsonProperty under NONE auto-detection, it is not
		 * part of the JSON either.
		 */
		@XStreamOmitField
		protected boolean removed;
		
		public boolean isRemoved() {
			return removed;
		}

		public void setRemoved(boolean removed) {
			this.removed = removed;
		}

		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;

		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;

		@JsonProperty("keyID")
		@XStreamAlias("KeyID")
		protected String keyID;
		
		@JsonProperty("contentID")
		@XStreamAlias("ContentID")
		protected String contentID;
		
		@JsonProperty("mediaID")
		@XStreamAlias("MediaID")
		protected String mediaID;

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public int getOrder()
		{
			return order;
		}

		public void setOrder(int order)
		{
			this.order = order;
		}

		public String getKeyID()
		{
			return keyID;
		}

		public void setKeyID(String keyID)
		{
			this.keyID = keyID;
		}

		public String getContentID() 
		{
			return contentID;
		}

		public void setContentID(String contentID) 
		{
			this.contentID = contentID;
		}

		public String getMediaID() 
		{
			return mediaID;
		}

		public void setMediaID(String mediaID) 
		{
			this.mediaID = mediaID;
		}
		
		/**
		 * Returns -1, 0 or 1 by order alone; entries with equal orders compare as 0 whatever their
		 * names, so sorting keeps them in their existing order.
		 */
		public int compareTo(BuyDRMStreamMapConfig compareObj)
		{
			if (this.order>compareObj.order)
		    	return 1;
			else if (this.order<compareObj.order)
				return -1;
			else
				return 0;
		}    
	}
}
