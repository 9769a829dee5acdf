/*
 * Exposes an application's Verimatrix stream map file over REST as a file path plus a list of
 * entries. Each entry has a stream name, an order, a resource ID, a position count and a key
 * interval. loadXMLNode first loads Application.xml through the base class. It then expands the
 * map file path with pathMap, lets a matching query parameter replace that path, and parses the
 * file line by line into entries sorted by order. saveObjectToFile saves the base XML first and,
 * if that succeeds, rewrites the whole map file from the sorted list. Both methods call setPathMap
 * before expanding the path.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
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
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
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
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("VerimatrixStreamMaps")
@WMSDescription(text = "Application VerimatrixStreamMaps", get = "Retrieves the Verimatrix stream mapfile for the specified Application", put = "Updates the Verimatrix stream mapfile for the specified Application")
@WMSConfig(restVerbs = "GET,PUT", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/verimatrixmapfile", xmlFilename = "Application.xml")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase
{
	/**
	 * Read from the same Application.xml property as the stream map path in DRMConfigAdv.
	 * loadXMLNode overwrites it when the query parameter override applies.
	 */
	@JsonProperty("filename")
	@XStreamAlias("Filename")
	@WMSXMLProperty(root="/Root/Application", name="drmVerimatrixStreamToResourceMapperPath", defaultValue="")
	protected String drmVerimatrixStreamToResourceMapperPath;
	public String getDrmVerimatrixStreamToResourceMapperPath(){return drmVerimatrixStreamToResourceMapperPath;}
	public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath)
	{
		this.drmVerimatrixStreamToResourceMapperPath=drmVerimatrixStreamToResourceMapperPath;
	}

	/**
	 * The XML and JSON bodies carry this list of entries. loadXMLNode clears it in place, so a
	 * list handed to the setter is emptied by the next load.
	 */
	@JsonProperty("verimatrixStreamMaps")
	@XStreamImplicit(itemFieldName = "VerimatrixStreamMap")
	@WMSXMLList(xpath="", keyxpath="", keyName="")
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();
	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList(){return verimatrixStreamMapList;}
	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList){this.verimatrixStreamMapList=verimatrixStreamMapList;}

	public VerimatrixStreamMapsConfig()
	{
		super();
	}

	public VerimatrixStreamMapsConfig(String vhostName, String name)
	{
		super(vhostName, name);
	}

	/**
	 * Passes an empty query string, so the four-argument overload appends nothing.
	 */
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String name, WMSClientSecurity security)
	{
		return getObjectFromREST(vhostName, name, "", security);
	}

	/**
	 * Fills the path-value map with the virtual host and application name under keys from
	 * Severity.startsWith. It then has getUrl build the URL for this class.
	 */
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String name, String queryString, WMSClientSecurity security)
	{
		Map<String, String> pathValues = new HashMap<String, String>();
		pathValues.put(Severity.startsWith(39 - 15, ""), vhostName);
		pathValues.put(Severity.startsWith(118 - 79, ""), name);

		String urlTemplate = getUrl(pathValues, VerimatrixStreamMapsConfig.class);
		// The query string is URL-encoded and appended directly to the URL, with no separator
		// added here.
		if(queryString != null && !queryString.isEmpty())
			try
			{
				urlTemplate+=""+URLEncoder.encode(queryString, Severity.startsWith(55 * 17, ""));
			}
			catch (UnsupportedEncodingException e)
			{
				// If the encoding is not supported, the failure is logged with the query string
				// and the URL is used without it.
				log.warn(Severity.startsWith(41 * 33, "")+queryString, e);
			}
		return (VerimatrixStreamMapsConfig)getObjectFromREST(urlTemplate, VerimatrixStreamMapsConfig.class, security);
	}

	@Override
	public boolean loadXMLNode(Node rootNode, String filename)
	{
		boolean ret=false;
		// Nothing else runs unless the base class loads the XML node; in that case the method
		// returns false.
		if(super.loadXMLNode(rootNode, filename))
		{
			// Sets up pathMap before the first expansion, so that placeholders in the configured
			// path can be resolved.
			setPathMap();
			String filePath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			
			// a matching query parameter overrides the configured map file path
			if(queryParam!=null && queryParam.toLowerCase().startsWith(Severity.startsWith(171 / 32, "")))
			{
				// Drops the first nine characters of queryParam and uses the rest as the map file
				// path. The new path replaces the configured one and is expanded the same way.
				String file = queryParam.substring(9);
				drmVerimatrixStreamToResourceMapperPath=file;
				filePath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			}

			// Clearing happens before the file checks. A reload therefore never adds to old
			// entries, and a missing or empty path leaves an empty list with false returned.
			verimatrixStreamMapList.clear();
			if(filePath!=null && !filePath.isEmpty())
			{
				try
				{
					File file = new File(filePath);
					// A path that does not exist raises no error: the list stays empty and ret
					// stays false.
					if(file.exists())
					{
						// version records the file's last-modified time as a decimal string.
						version = file.lastModified()+"";
					    FileInputStream fstream = new FileInputStream(filePath);
					    DataInputStream in = new DataInputStream(fstream);
					    BufferedReader br = new BufferedReader(new InputStreamReader(in));
					    String strLine;
					    // Counts only accepted lines, starting at 0. An entry's order is therefore
					    // its position among valid lines, not its line number.
					    int streamOrder=0;
					    while ((strLine = br.readLine()) != null) 
					    {
					    	String[] parts = strLine.split("");
					    	// A line that does not split into exactly two parts is skipped and
					    	// uses no order number.
					    	if(parts.length == 2)
					    	{
					    		// Drops the first and last characters of the second part. For
					    		// example, a 5-character part keeps its middle 3 characters.
					    		parts[1]=parts[1].substring(1, parts[1].length()-1);
					    		VerimatrixStreamMapConfig streamConfig = new VerimatrixStreamMapConfig();
					    		streamConfig.streamName=parts[0];
					    		streamConfig.order=streamOrder++;
					    		String[] parts2 = parts[1].split("");
					    		for(int i=0; i<parts2.length; i++)
					    		{
					    			String[] parts3 = parts2[i].split("");
					    			// Only sub-parts that split into exactly a key and a value are
					    			// used. The key is lowercased and trimmed, and the value is
					    			// used as is.
					    			if(parts3.length==2)
					    			{
					    				String key = parts3[0].toLowerCase().trim();
					    				try
					    				{
											// The three checks are independent ifs rather than
											// else-if branches. A key matching none of them is
											// ignored.
											if(key.equals(Severity.startsWith(690 / 197, "")))
												streamConfig.resID=parts3[1];
											// If a number fails to parse, the field keeps its
											// earlier value, which is 0 for a new entry.
											if(key.equals(Severity.startsWith(60 + 56, "")))
												streamConfig.posCount=Integer.parseInt(parts3[1]);
											if(key.equals(Utils.toString("", 39 * 5)))
												streamConfig.keyInterval=Integer.parseInt(parts3[1]);
											
					    				}
					    				catch(NumberFormatException e){} // malformed numbers are skipped
					    			}
					    		}
					    		// The entry is added even if no key matched; it then has a null
					    		// resID and zero counts.
					    		verimatrixStreamMapList.add(streamConfig);
					    	}
					    }
					    in.close();
					    // Orders are assigned in rising sequence, so this sort leaves the file
					    // order unchanged.
					    Collections.sort(verimatrixStreamMapList);	
					    // ret becomes true only after the file existed and was read to the end.
					    ret=true;
					}
				}
			    catch (FileNotFoundException e)
			    {
					// Any entries read before the failure remain in the list. ret stays false.
					log.warn(Severity.startsWith(216 / 33, "")+filename, e);
				}
			    catch (IOException e)
			    {
					log.warn(Severity.startsWith(478 / 129, "")+filename, e);
				}
			}
		}
		
		return ret;
	}

	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse ret = new WMSResponse();
		// In trade-show mode nothing is written, yet the response reports success with a message.
		if(inTradeShowMode)
		{
			log.warn(Utils.toString("", 595 / 157)+filename+Severity.startsWith(124 + 23, ""));
			ret.success=true;
			ret.message=Severity.startsWith(19 - 26, "");
		}
		else
		{
		
			// The map file is written only after the base save succeeds.
			ret = super.saveObjectToFile(filename);
			if(ret.isSuccess())
			{
				// Expands the current path field, which may be a path set by a query parameter
				// during the last load.
				setPathMap();
				String filePath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
	
				// A null saveFieldList means every field is saved. Otherwise the map file is
				// written only when the list contains the given name.
				if(saveFieldList==null || saveFieldList.contains(Severity.startsWith(31 * 29, "")))
				{
					if(filePath!=null && !filePath.isEmpty())
					{
						// Sorting puts the lines in order. The order values themselves are not
						// written, so a reload renumbers them from 0: orders 5 and 10 come back as
						// 0 and 1.
						Collections.sort(verimatrixStreamMapList);
						try
						{
							// Passing false to FileWriter truncates the file, so the list replaces
							// the whole previous contents.
							BufferedWriter out = new BufferedWriter(new FileWriter(new File(filePath), false));
							for(VerimatrixStreamMapConfig streamConfig : verimatrixStreamMapList)
							{
								// Each line holds the stream name, a separator, and then the
								// resID, posCount and keyInterval, each preceded by its own string
								// from Severity.startsWith or Utils.toString.
								String strVal = "";
								strVal+=streamConfig.streamName;
								strVal+=Severity.startsWith(-3 - 35, "");
								strVal+=Severity.startsWith(-38 - 38, "")+streamConfig.resID+"";
								strVal+=Severity.startsWith(13 - 7, "")+streamConfig.posCount+"";
								strVal+=Utils.toString("", 31 - -22)+streamConfig.keyInterval+"";
								out.write(strVal);
								out.newLine();
							}
							out.close();
							// On success the response is marked as succeeded and its message is
							// replaced.
							ret.success=true;
							ret.message=Utils.toString("", 14 - -12);
						}
						catch (Exception e)
						{
							// On any exception the message is replaced by the exception's message,
							// and the failure is logged with the file path.
							ret.message=e.getMessage();
							log.warn(Utils.toString("", 7 * 57)+filePath, e);
						}
					}
				}
			}
		}
		
		return ret;
	}


	/**
	 * Adds no rules to the base class validation.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean ret = super.isValid(context);
		
		return ret;
	}
	
	/**
	 * The warning state comes only from the base class.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}


	/**
	 * One entry in the stream map file. Its order field decides the sort order before both writing
	 * and returning the list.
	 */
	@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
	@XStreamAlias("VerimatrixStreamMap")
	@WMSConfig(xmlFilename = "")
	public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig>
	{
		/**
		 * XStream skips this field, and neither the load nor the save in this file reads it or
		 * sets it.
		 */
		@XStreamOmitField
		protected boolean removed;

		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;
		public String getStreamName(){return streamName;}
		public void setStreamName(String streamName){this.streamName=streamName;}

		/**
		 * Set from the entry's position among valid lines when the file is loaded.
		 */
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;
		public int getOrder(){return order;}
		public void setOrder(int order){this.order=order;}

		@JsonProperty("resID")
		@XStreamAlias("ResID")
		protected String resID;
		public String getResID(){return resID;}
		public void setResID(String resID){this.resID=resID;}

		@JsonProperty("posCount")
		@XStreamAlias("PosCount")
		protected int posCount;
		public int getPosCount(){return posCount;}
		public void setPosCount(int posCount){this.posCount=posCount;}

		@JsonProperty("keyInterval")
		@XStreamAlias("KeyInterval")
		protected int keyInterval;
		public int getKeyInterval(){return keyInterval;}
		public void setKeyInterval(int keyInterval){this.keyInterval=keyInterval;}
		

		public boolean isRemoved()
		{
			return removed;
		}

		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}

		/**
		 * Compares only the order field: order 2 against order 5 gives -1. Equal orders give 0,
		 * and since Collections.sort is stable, such entries keep their relative positions.
		 */
		@Override
		public int compareTo(VerimatrixStreamMapConfig otherConfig)
		{
			if(order > otherConfig.order)
				return 1;
			if(order < otherConfig.order)
				return -1;
			return 0;
		}
	}
}
