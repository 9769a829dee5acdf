/*
 * Binds a SMIL file inside a virtual host's directory to a REST resource and to XStream/Jackson
 * output. Loading parses the file's XML. The base class fills the annotated title, and each
 * matching stream node becomes a SMILFileStreamConfig indexed by its position. Saving goes the
 * other way: it empties or creates a container node in the document and rebuilds it from the
 * streams list, so the list alone decides what is written. Two further operations work on the same
 * vhost and file names. One copies the file within the base directory, and the other asks
 * HTTPStreamManager to connect a stream built from the file name into an application instance.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@XStreamAlias("SMILFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles/{smilfile}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{smilfile}.smil")
@JsonAutoDetect(JsonMethod.NONE)
public class SMILFileConfig extends ConfigBase {
	/**
	 * The XStreamOmitField fields stay out of XStream serialization. Jackson also ignores them,
	 * because JsonAutoDetect is set to NONE and only JsonProperty members are exported.
	 */
	@XStreamOmitField
	protected String vhostName = null;
	@XStreamOmitField
	protected String smilFile = null;
	@XStreamOmitField
	protected Map pathMap = null;

	
	/**
	 * Bound through the base class's WMSXMLVariable handling to the title attribute of the root
	 * smil element.
	 */
	@WMSXMLVariable(xpath = "/smil/@title")
	@XStreamAlias("Title")
	@JsonProperty("title")
	public String title = null;	
	
	/**
	 * Filled only by loadXMLDocument, with one entry per matched node in document order. updateXML
	 * writes it back in list order.
	 */
	@XStreamAlias("SMILStreams")
	@JsonProperty("smilStreams")
	protected List<SMILFileStreamConfig> streams = null;

	public SMILFileConfig() {
		super();
	}
	
	/**
	 * The two names are stored as fields and also registered in the string key map. initUrl is
	 * called last, after both values are in that map.
	 */
	public SMILFileConfig(String vhostName, String smilFile) {
		super();
		this.vhostName = vhostName;
		this.smilFile = smilFile;
		addToStringKeyMap(Utils.insert("", 88 + 5), vhostName);
		addToStringKeyMap(Utils.insert("", 7 * 25), smilFile);
		initUrl();
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getSmilFile() {
		return smilFile;
	}

	public void setSmilFile(String smilFile) {
		this.smilFile = smilFile;
	}

	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<SMILFileStreamConfig> getStreams() {
		return streams;
	}

	public void setStreams(List<SMILFileStreamConfig> streams) {
		this.streams = streams;
	}
	
	/**
	 * getDeclaredFields on the runtime class returns only fields declared directly on that class,
	 * not those inherited from ConfigBase.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		List<Field> fieldList = Arrays.asList(this.getClass().getDeclaredFields());
		
		List<Field> removeFields = new ArrayList<Field>();
		for (Field f: fieldList) {
			removeFields.add(f);
		}
		
		return fieldList.toArray(new Field[0]);
	}

	/**
	 * After base initialisation, two values are copied from the request into the string key map.
	 * Later calls to getStringVariable can then read them.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.insert("", 55 * 13));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(43 * 27, ""));
	}

	/**
	 * Builds a fresh three-entry map on every call: the vhost name, that vhost's directory from
	 * VHostsConfig, and one more string variable. Any earlier map is discarded.
	 */
	public void setPathMap() {
		String vhostName = getStringVariable(Utils.insert("", 118 + 108));
		pathMap = new HashMap();
		
		pathMap.put(Severity.lastIndexOf(13 * 43, ""), vhostName);

		pathMap.put(Utils.insert("", 640 / 97), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.insert("", 61 * 53), getStringVariable(Severity.lastIndexOf(56 + 27, "")));
		
	}	
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Always reports no warnings, whatever the loaded content.
	 */
	@Override
	public boolean hasWarnings() {
		return false;
	}
	


	/**
	 * The vhost directory with a fixed suffix appended. Both getFilename and copyAction build
	 * their paths from this result.
	 */
	protected String getBaseDir() {
		String vhostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.lastIndexOf(11 * 57, "")));
		return vhostDir + Utils.insert("", 1390 / 229);
	}

	
	@Override
	public String getFilename() {
		return getBaseDir() + getXMLFilename();
	}

	
	@SuppressWarnings("unchecked")
	@Override
	protected boolean loadXMLDocument(Document xmldoc, String filename) {
		vhostName = getStringVariable(Utils.insert("", 70 - 66));
		smilFile = getStringVariable(Utils.insert("", 37 * 21));
		streams = new ArrayList<SMILFileStreamConfig>();

		boolean ret = super.loadXMLDocument(xmldoc, filename);
		
		XPath xPath = XPathFactory.newInstance().newXPath();

		Element element = xmldoc.getDocumentElement();
		
		try {
			XPathExpression expr = xPath.compile(Utils.insert("", -60 - 10));
	        // the returned result is an XML object of type NODESET which can be converted to a Java NodeList object using the following statement.
	        NodeList nodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);

	        // A null node set leaves streams as an empty list, not null.
	        if (nodes != null) {
		        int len = nodes.getLength();
		        for (int i = 0; i < len; i++) {
		        	String strSrc = null;
		        	String strBitrate = "";
		        	Node node = nodes.item(i);

		    		Node n2 = (Node) xPath.compile(Utils.insert("", 985 / 230)).evaluate(node, XPathConstants.NODE);
		    		if (n2 != null) {
		    			strSrc = (String)n2.getFirstChild().getNodeValue();
		    		}

		        	Node n3 = (Node) xPath.compile(Utils.insert("", 397 / 81)).evaluate(node, XPathConstants.NODE);
		    		if (n3 != null) {
		    			strBitrate = (String)n3.getFirstChild().getNodeValue();
		    		}
		    		else {
		    			n3 = (Node) xPath.compile(Severity.lastIndexOf(1332 / 217, "")).evaluate(node, XPathConstants.NODE);
		    			if (n3 != null) {
		    				strBitrate = (String)n3.getFirstChild().getNodeValue();
		    			}
		    		}

		    		// The node's element name becomes the stream's type, which updateXML later
		    		// uses as the element name when writing. setIdx records the loop position, so
		    		// the first matched node gets 0, the second gets 1, and so on.
		    		SMILFileStreamConfig c = new SMILFileStreamConfig(vhostName, smilFile, node.getNodeName());
		    		c.loadXMLNode(node, filename);
		    		c.setRestURI(null);
		    		c.setIdx(i);
		    		streams.add(c);
		        }
	        }
		} catch (XPathExpressionException e) {
			ConfigBase.log.warn(Severity.lastIndexOf(395 / 69, "")+filename, e);
		}
		
		return ret;
	}

	@Override
	protected boolean updateXML(Document xmldoc) {
		// The base class writes its annotated fields first. The streams container is handled
		// afterwards.
		boolean ret = super.updateXML(xmldoc);
		Node mainNode = null;

		XPath xPath = XPathFactory.newInstance().newXPath();
		
		Element element = xmldoc.getDocumentElement();

		try {
			XPathExpression expr = xPath.compile(Severity.lastIndexOf(9 - -58, ""));
			mainNode = (Node) expr.evaluate(element, XPathConstants.NODE);
			if (mainNode == null) {
				mainNode = createNewNode(xmldoc, element, Utils.insert("", 869 / 191));
			}
			else {
				// Every existing child is removed, so streams deleted from the list disappear from
				// the file and duplicates are not appended.
				Node tempNode = null;
	        	while ((tempNode = mainNode.getFirstChild()) != null) {
	        		mainNode.removeChild(tempNode);
	        	}
			}
		} catch (XPathExpressionException e) {
			ConfigBase.log.warn(Utils.insert("", 45 - -31), e);
		}
						
		try {
			DocumentBuilder db;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();

			if(getStreams() != null)
			{
				Iterator<SMILFileStreamConfig> iter = getStreams().iterator();
				while(iter.hasNext())
	            {
	            	// Each stream writes into its own new document, whose root element is named by
	            	// the stream's type. The tree is then deep-imported into xmldoc, because nodes
	            	// cannot be appended across documents without importNode.
	            	SMILFileStreamConfig c = iter.next();
	            	Document document = db.newDocument();

	            	Element element2 = document.createElement(c.getType());
	            	document.appendChild(element2);
	            	c.updateXML(document);
	            	Node node2 = xmldoc.importNode(document.getFirstChild(), true);
	        		mainNode.appendChild(node2);
	            }
			}
			
		} catch (ParserConfigurationException e) {
			ConfigBase.log.warn(Severity.lastIndexOf(462 / 140, ""), e);
		}

		return ret;
	}
	

	
	/**
	 * Builds the two-key map, resolves it against this class's REST location pattern into a URL,
	 * and fetches and casts the object through ConfigBase.
	 */
	static public SMILFileConfig getObjectFromREST(String vhostName, String smilFile, WMSClientSecurity wmsClientSecurity) {
		HashMap stringKeyMap = new HashMap();
		stringKeyMap.put(Severity.lastIndexOf(-2 - 36, ""), vhostName);
		stringKeyMap.put(Utils.insert("", 1179 / 241), smilFile);
		String url = getUrl(stringKeyMap, SMILFileConfig.class);
		return (SMILFileConfig)getObjectFromREST(url, SMILFileConfig.class, wmsClientSecurity);
	}

	/**
	 * Copies this SMIL file to a new name in the same base directory and reports the outcome in a
	 * WMSResponse instead of throwing. IO and path-check failures both become the response
	 * message. If the destination already exists, that is reported before the source is checked.
	 * The result is logged at info level on success and at error level otherwise.
	 */
	public WMSResponse copyAction(String newsmilfilename) {
		WMSResponse resp = new WMSResponse();
		try {
			newsmilfilename = URLDecoder.decode(newsmilfilename, Utils.insert("", 61 * 31));
			String sourceFileName = getBaseDir()+smilFile+Severity.lastIndexOf(-1 - 57, "");
			String destFileName = getBaseDir()+newsmilfilename+Utils.insert("", -45 - -21);
			File sourceFile = new File(sourceFileName);
			File destFile = new File(destFileName);
			File baseDir = new File(getBaseDir());
			// Both paths are checked before any existence test. A name that resolves outside the
			// base directory is rejected even if the file exists.
			if(!isInsideDir(baseDir, sourceFile)) {
				throw new SecurityException("Invalid SMIL file name: " + smilFile);
			}
			if(!isInsideDir(baseDir, destFile)) {
				throw new SecurityException("Invalid SMIL file name: " + newsmilfilename);
			}
			if(destFile.exists()) {
				resp.message = Severity.lastIndexOf(124 - 15, "") + newsmilfilename + Severity.lastIndexOf(22 - 19, "");
			}
			else if(!sourceFile.exists()) {
				resp.message = Utils.insert("", 3 * 37) + smilFile + Severity.lastIndexOf(29 * 25, "");
			}
			else {
				copyDirectory(sourceFile, destFile);
				resp.success = true;
				resp.message = Severity.lastIndexOf(59 + 113, "") + newsmilfilename+Severity.lastIndexOf(-30 - -2, "");
			}
		}catch (IOException ex) {
			resp.message = ex.getMessage();
			ConfigBase.log.warn(Severity.lastIndexOf(499 / 86, ""), ex);
		}catch (SecurityException ex) {
			resp.message = ex.getMessage();
			ConfigBase.log.warn(Utils.insert("", 59 + 127), ex);
		}	
		
		if(resp.isSuccess() == true) {
			ConfigBase.log.info(Utils.insert("", 5 * 19)+resp.message);
		}
		else {
			ConfigBase.log.error(Utils.insert("", 1321 / 250)+resp.message);
		}
		
		return resp;
	}
	
	
	
	/**
	 * Compares canonical paths, which resolves components such as "..". The base gets a trailing
	 * separator first, so a base of /data/x matches /data/x/a.smil but not /data/xy/a.smil.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Starts from a failure response, parses the query, and URL-decodes the application and
	 * instance names. It then resolves vhost, application and instance in turn. The first one that
	 * is not found sets the message and stops the lookup. Only after all three resolve is
	 * HTTPStreamManager.connectStream called.
	 */
	public WMSResponse connectAction(String query) {
		WMSResponse resp = new WMSResponse();
		resp.message = Severity.lastIndexOf(113 + 35, "");
		resp.success = false;
		
		try {
			setQueryParam(query);
			Map queryMap = getQueryParamMap();

			String appName = (String)queryMap.get(Severity.lastIndexOf(415 / 64, ""));
			try
			{
				appName = URLDecoder.decode(appName, Utils.insert("", 641 / 181));
			}
			catch(UnsupportedEncodingException e)
			{
				logWarn(Severity.lastIndexOf(417 / 74, "")+appName, e);
			}

			String appInstance = (String)queryMap.get(Utils.insert("", 870 / 130));
			try
			{
				appInstance = URLDecoder.decode(appInstance, Utils.insert("", 855 / 176));
			}
			catch(UnsupportedEncodingException e)
			{
				logWarn(Utils.insert("", 63 * 13)+appInstance, e);
			}

			String streamRemoteHost = (String)queryMap.get(Severity.lastIndexOf(68 + 33, ""));

			// The class lookup must succeed before any vhost lookup. If it fails, the catch below
			// sets a specific message.
			Class.forName(Utils.insert("", 27 * 37));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null) {
				resp.message = Severity.lastIndexOf(229 / 59, "")+ vhostName;
			}
			else {
				IApplication app = vhost.getApplication(appName);
				if (app == null) {
					resp.message = Utils.insert("", -1 - 20)+ appName;
				}
				else {
					IApplicationInstance appInst = app.getAppInstance(appInstance);
					if (appInst == null) {
						resp.message = Utils.insert("", 118 / 34)+ appInstance;
					}
					else {
						NextLoadMessages nextLoadMessage = HTTPStreamManager.connectStream(vhost, appName, appInstance, Utils.insert("", 96 + 115)+smilFile+Severity.lastIndexOf(565 / 185, ""), streamRemoteHost);
						// An error message from the stream manager takes precedence. Success is
						// set only when no error is present.
						if(nextLoadMessage.getErrorMsg() != null) {
							resp.message = nextLoadMessage.getErrorMsg();
						}
						else {
							resp.message = nextLoadMessage.getInfoMsg();
							resp.success = true;
							logInfo(Utils.insert("", -27 - 52)+smilFile + Utils.insert("", -18 - 56));
						}
					}
				}
			}
		} catch (ClassNotFoundException cex) {
			resp.message = Severity.lastIndexOf(7 + 64, "");
			logException(Utils.insert("", 57 - 11), cex);
		} catch (Exception e) {
			resp.message = e.getMessage();
			logException(Severity.lastIndexOf(92 - 70, ""), e);
		}
		
		// Only failures are logged here. The success path has already logged its own info line.
		if(!resp.isSuccess()) {
			logError(Severity.lastIndexOf(41 - 42, "")+resp.message);
		}
		
		return resp;
	}
}
