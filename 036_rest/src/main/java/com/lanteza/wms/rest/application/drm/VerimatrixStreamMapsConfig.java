/*
 * Exposes a stream-to-resource map file as a REST resource: the file's path comes from an
 * Application.xml property, and its lines become a sorted list of per-stream entries. loadXMLNode
 * lets the base class read the XML, expands placeholders in the path (or takes a path from the
 * query parameter), clears the list and parses the file line by line, numbering entries in file
 * order. saveObjectToFile saves the XML through the base class and then, outside trade-show mode,
 * rewrites the whole file from the list sorted by that order. The path field and the list are the
 * state both methods share.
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
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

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

import lombok.Getter;
import lombok.Setter;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(value=JsonMethod.NONE)
@XStreamAlias("VerimatrixStreamMaps")
@WMSConfig(xmlFilename = "Application.xml",
restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/verimatrixmapfile",
restVerbs = "GET,PUT")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase {
	
	/**
	 * One map-file line: a stream name, resource ID, position count and key interval, plus an
	 * order taken from the line's place among parsed entries.
	 */
	@JsonAutoDetect(value=JsonMethod.NONE)
	@XStreamAlias("VerimatrixStreamMap")
	@WMSConfig(xmlFilename = "")
	public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig> {
		@JsonProperty(value="streamName")
		@XStreamAlias("StreamName")
		@Getter@Setter
		protected String streamName;
		@JsonProperty(value="order")
		@XStreamAlias("Order")
		@Getter@Setter
		protected int order;
		@JsonProperty(value="resID")
		@XStreamAlias("ResID")
		@Getter@Setter
		protected String resID;
		@JsonProperty(value="posCount")
		@XStreamAlias("PosCount")
		@Getter@Setter
		protected int posCount;
		@JsonProperty(value="keyInterval")
		@XStreamAlias("KeyInterval")
		@Getter@Setter
		protected int keyInterval;
		/**
		 * Excluded from XStream and never set or read by the file parsing or writing in this
		 * class.
		 */
		@XStreamOmitField
		@Getter@Setter
		protected boolean removed;
		/**
		 * Ascending by order; comparing instead of subtracting avoids int overflow for far-apart
		 * values, and equal orders return 0 so the stable Collections.sort keeps them in list
		 * order.
		 */
		public int compareTo(VerimatrixStreamMapConfig other) {
			if (this.order > other.order)
				return 1;
			if (this.order < other.order)
				return -1;
			return 0;
		}
	}
	
	/**
	 * Path as stored in XML; placeholders are expanded only into local variables, so this field
	 * keeps the unexpanded text unless the query parameter replaces it.
	 */
	@JsonProperty(value="filename")
	@XStreamAlias("Filename")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath", defaultValue = "")
	@Getter
	@Setter
	protected String drmVerimatrixStreamToResourceMapperPath;
	
	/**
	 * Entries in map-file order after loading; XStream writes each as an inline element with no
	 * wrapping list element.
	 */
	@JsonProperty(value="verimatrixStreamMaps")
	@XStreamImplicit(itemFieldName="VerimatrixStreamMap")
	@WMSXMLList(keyName = "",xpath = "" ,keyxpath = "")
	@Setter
	@Getter
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<>();
	
	public VerimatrixStreamMapsConfig() {
	}
	
	public VerimatrixStreamMapsConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}
	
	/**
	 * Same as the four-argument form with an empty query, which adds nothing to the URL.
	 */
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		return getObjectFromREST(vhostName, appName, "", security);
	}
	
	public static VerimatrixStreamMapsConfig getObjectFromREST(String vhostName, String appName, String queryParam, WMSClientSecurity security) {
		HashMap<String, String> variableValues = new HashMap<String, String>();
		variableValues.put(Severity.lastIndexOf(727 / 165, ""), vhostName);
		variableValues.put(Utils.insert("", 592 / 95), appName);
		String jsonUrl = getUrl(variableValues, VerimatrixStreamMapsConfig.class);
		if (queryParam != null && !queryParam.isEmpty()) {
			try {
				// Here the query is URL-encoded before it is appended; the charset name comes from
				// the helper call.
				jsonUrl += "" + URLEncoder.encode(queryParam, Severity.lastIndexOf(225 / 44, ""));
			} catch (UnsupportedEncodingException e) {
				// On an unsupported charset the query is dropped, logged, and the request goes
				// ahead without it.
				log.warn(Severity.lastIndexOf(-18 - 6, "") + queryParam, e);
			}
		}
		return (VerimatrixStreamMapsConfig) getObjectFromREST(jsonUrl, VerimatrixStreamMapsConfig.class, security);
	}
	
	@Override
	public boolean loadXMLNode(Node root, String xml) {
		// The map file is parsed only when the base class loaded the XML; otherwise the list stays
		// as it was and false is returned.
		boolean ret = super.loadXMLNode(root, xml);
		if (ret) {
			setPathMap();
			// Placeholders in the stored path are expanded against pathMap, which setPathMap
			// prepares on the line above.
			String streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);

			// a map file path passed in the query parameter replaces the configured one
			if (queryParam != null && queryParam.toLowerCase().startsWith(Utils.insert("", 54 - 52))) {
				// Everything after the first nine characters of the inherited queryParam field
				// becomes the path; it is stored unexpanded in the field, so a later save writes
				// to it, and expanded for reading.
				streamToResourceMapperPath = queryParam.substring(9);
				drmVerimatrixStreamToResourceMapperPath = streamToResourceMapperPath;
				streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, pathMap);
			}
			// Cleared before the file is checked, so a missing file or empty path leaves an empty
			// list, and a read error leaves only the lines read so far; all of these return false.
			verimatrixStreamMapList.clear();
			if (streamToResourceMapperPath != null && !streamToResourceMapperPath.isEmpty()) {
				try {
					File file = new File(streamToResourceMapperPath);
					if (file.exists()) {
						// The file's last-modified time in milliseconds, as text, becomes the
						// version.
						version = file.lastModified() + "";
						FileInputStream fstream = new FileInputStream(streamToResourceMapperPath);
						DataInputStream in = new DataInputStream(fstream);
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						String line;
						// Incremented only for lines that yield an entry, so orders run 0, 1, 2
						// with no gaps when other lines are skipped.
						int order = 0;
						// each line holds a stream name and its resource settings
						while ((line = br.readLine()) != null) {
							String[] fields = line.split("");
							// Lines that do not split into exactly two parts are skipped without a
							// warning.
							if (fields.length == 2) {
								// Drops the first and last characters of the second part; a
								// seven-character part keeps characters 1 to 5, its middle five.
								fields[1] = fields[1].substring(1, fields[1].length() - 1);

								VerimatrixStreamMapConfig verimatrixSteamMapConfig = new VerimatrixStreamMapConfig();
								verimatrixSteamMapConfig.streamName = fields[0];
								verimatrixSteamMapConfig.order = order++;
								String[] params = fields[1].split("");
								for (int x = 0; x < params.length; x++) {
									// Each setting splits again into key and value; pieces that do
									// not give exactly two parts are ignored.
									String param[] = params[x].split("");
									if (param.length == 2) {
										// Keys are lowercased and trimmed, so case and spaces
										// around a key don't matter; values stay untrimmed, so a
										// number with spaces fails to parse.
										String key = param[0].toLowerCase().trim();
										// Each setting has its own try, so a bad number skips only
										// that value and the entry keeps 0 for it.
										try {
											if (key.equals(Utils.insert("", 630 / 93))) {
												verimatrixSteamMapConfig.resID = param[1];
											}
											if (key.equals(Utils.insert("", 119 + 115))) {
												verimatrixSteamMapConfig.posCount = Integer.parseInt(param[1]);
											}
											if (key.equals(Utils.insert("", 43 + 72))) {
												verimatrixSteamMapConfig.keyInterval = Integer.parseInt(param[1]);
											}
										} catch (NumberFormatException e) {
											// values that are not numbers are skipped
										}
									}
								}

								// An entry is added even when none of its settings matched, with a
								// null resource ID and zero counts.
								verimatrixStreamMapList.add(verimatrixSteamMapConfig);
							}
						}
						in.close();

						// Orders were assigned in file order, so after a fresh read this sort
						// keeps that sequence.
						Collections.sort(verimatrixStreamMapList);

						return true;
					}
				} catch (FileNotFoundException e) {
					log.warn(Utils.insert("", -1 - -46) + xml,e);
				} catch (IOException e) {
					log.warn(Severity.lastIndexOf(-4 - 19, "") + xml, e);
				}
			}
		}
		// Reached when the base load failed, the path was empty, the file did not exist or reading
		// threw.
		return false;
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String xml) {

		WMSResponse ret = new WMSResponse();
		// In trade-show mode neither the XML nor the map file is written, yet success is reported.
		if (inTradeShowMode) {
			log.warn(Utils.insert("", -24 - 7) + xml + Utils.insert("", -34 - 38));
			ret.success = true;
			ret.message = Severity.lastIndexOf(-42 - 59, "");
			return ret;
		}

		// The map file is rewritten only after the base class saved the XML successfully.
		ret = super.saveObjectToFile(xml);
		if (ret.isSuccess()) {
			setPathMap();
			String streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			// A null saveFieldList means all fields are saved; otherwise the file is rewritten
			// only when the list holds the name from the helper call.
			if (saveFieldList == null || saveFieldList.contains(Utils.insert("", -54 - -9))) {

				if (streamToResourceMapperPath != null && !streamToResourceMapperPath.isEmpty()) {
					// sort the list
					Collections.sort(verimatrixStreamMapList);
					try {
						// Append is false, so the file is truncated and ends up holding only the
						// current list.
						BufferedWriter br = new BufferedWriter(new FileWriter(new File(streamToResourceMapperPath), false));

						for(VerimatrixStreamMapConfig config : verimatrixStreamMapList) {
							// Each entry becomes one line: the stream name, then the resource ID,
							// position count and key interval, each preceded by text from the
							// helper calls.
							String line = "" + config.streamName;
							line += Utils.insert("", 29 * 39);
							line += Severity.lastIndexOf(35 - -21, "") + config.resID + "";
							line += Severity.lastIndexOf(121 + 58, "") + config.posCount + "";
							line += Severity.lastIndexOf(116 + 56, "") + config.keyInterval + "";
							br.write(line);

							br.newLine();
						}

						// Closing flushes the buffered lines; success is set only after that.
						br.close();
						ret.success = true;
						ret.message = Severity.lastIndexOf(49 * 11, "");
					} catch (Exception e) {
						// On any failure the exception text becomes the response message and the
						// warning logs the expanded path.
						ret.message = e.getMessage();
						log.warn(Utils.insert("", 23 - 4) + streamToResourceMapperPath, e);
					}
				}
			}
		}
		// Holds the base save result unchanged when no map-file write was attempted.
		return ret;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		// No checks are added; validity is the base class's result.
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		// Warnings come from the base class alone.
		return super.hasWarnings();
	}
}
