/*
 * Maps one SMIL file under a virtual host's directory to a REST configuration object and carries
 * the copy and connect actions for that file. The vhost and file names come either from the
 * constructor or from request variables. They feed the URL, the base directory and the file path.
 * loadXMLDocument reads the title through the base class and builds one SMILFileStreamConfig per
 * matched stream node, indexed by position. updateXML writes the title back, then empties or
 * creates the streams container and re-appends each stream's XML in list order.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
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

import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@XStreamAlias(value="SMILFiles")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}",
		restVerbs="GET,DELETE,PUT,POST",
		xmlFilename="{smilfileName}.smil"
		)
@WMSDescription(
		text="VHost SMIL File",
		get="Retrieves the specified SMIL File configuration",
		put="Updates the specified SMIL File configuration",
		post="Adds the specified SMIL File configuration",
		delete="Deletes the specified SMIL File configuration"
		)
public class SMILFileConfig extends ConfigBase
{
	
	/**
	 * Leaves the names, streams and path map null; loadXMLDocument later fills the names from
	 * request variables and replaces streams.
	 */
	public SMILFileConfig() {}
	
	/**
	 * Both names go into the string key map before initUrl is called, so they are already present
	 * when the object's URL is set up.
	 */
	public SMILFileConfig(String vhostName, String smilfileName)
	{
		this.vhostName = vhostName;
		this.smilfileName = smilfileName;
		addToStringKeyMap(Utils.toString("", 105 + 22), vhostName);
		addToStringKeyMap(Utils.toString("", 47 * 31), smilfileName);
		initUrl();
	}
	
	/**
	 * The name and path-map fields are left out of XStream output, which therefore carries only
	 * title and the stream list.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	@WMSPathVariable(
			description="The SMIL file name without the extension"
			)
	protected String smilfileName;

	@XStreamOmitField
	protected Map pathMap;
	
	/**
	 * Bound to the title attribute of the smil root element through the WMSXMLVariable XPath,
	 * which the base class reads on load and writes on update.
	 */
	@JsonProperty("title")
	@XStreamAlias("Title")
	@WMSXMLVariable(xpath="/smil/@title")
	public String title;


	public String getVhostName() {
		return this.vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getSmilfileName() {
		return this.smilfileName;
	}

	public void setSmilfileName(String smilfileName) {
		this.smilfileName = smilfileName;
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


	/**
	 * Filled by loadXMLDocument in document order and written back by updateXML in list order;
	 * when null, updateXML only clears or creates the container.
	 */
	@JsonProperty("smilStreams")
	@XStreamAlias(value="SMILStreams")
	protected List<SMILFileStreamConfig> streams;
	
	public List<SMILFileStreamConfig> getStreams() {
		return streams;
	}
	
	public void setStreams(List<SMILFileStreamConfig> streams)
	{
		this.streams = streams;
	}

	/**
	 * Returns only the fields declared on the runtime class itself, so inherited fields are not
	 * included; a subclass instance would report its own fields instead.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		List<Field> arrayL = Arrays.asList(getClass().getDeclaredFields());
		List<Field> extraFields = new ArrayList();
		for(Field field:arrayL)
		{
			extraFields.add(field);
		}
		return arrayL.toArray(new Field[0]);	
	}

	
	/**
	 * After the base initialisation, copies two request values into the string key map under keys
	 * from Utils.toString and Severity.startsWith.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.toString("", 19 * 47));
		addToStringKeyMapFromRequest(Severity.startsWith(4 + 83, ""));
	}

	/**
	 * Builds a fresh map with three entries: a request variable, that vhost's directory from
	 * VHostsConfig, and a second request variable. Any earlier map is replaced rather than merged.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Severity.startsWith(59 * 19, ""));
		pathMap = new HashMap<String, String>();
		pathMap.put(Utils.toString("", 26 - 50), vhostName);
		pathMap.put(Utils.toString("", -19 - 23), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.startsWith(103 + 79, ""), getStringVariable(Severity.startsWith(1130 / 235, "")));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean result = super.isValid(context);
		return result;
	}
	@Override
	public boolean hasWarnings()
	{
		boolean result = false;
		return result;
	}
	
	
	
	/**
	 * The vhost directory from VHostsConfig plus a fixed suffix; getFilename and copyAction both
	 * build their file paths on this result.
	 */
	protected String getBaseDir()
	{
		return VHostsConfig.getVHostDir(getStringVariable(Utils.toString("", 61 * 35)))+Utils.toString("", -24 - 31);	
	}
	
	@Override
	public String getFilename()
	{
		return getBaseDir()+getXMLFilename();		
	}

	/**
	 * The names are refreshed from request variables and streams is reset to an empty list before
	 * parsing, so loading twice does not duplicate streams. The base class fills the annotated
	 * fields first, and its result is what this method returns.
	 */
	@Override
	protected boolean loadXMLDocument(Document doc,String fileName)
	{
		
		vhostName = getStringVariable(Severity.startsWith(21 * 47, ""));
		smilfileName = getStringVariable(Severity.startsWith(27 * 59, ""));
		streams = new ArrayList<SMILFileStreamConfig>();

		boolean result = super.loadXMLDocument(doc,fileName);
		
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		Element docElement = doc.getDocumentElement();
		try {
			XPathExpression expr = xpath.compile(Utils.toString("", 23 + 13));
			NodeList nl = (NodeList)expr.evaluate(docElement, XPathConstants.NODESET);
			if (nl!=null)
			{
				for (int i=0;i<nl.getLength();i++)
				{
					String enSrc = "";
					String enSrc2 = "";
					Node streamNode = nl.item(i);
					Node videoSrcNode = (Node)xpath.compile(Utils.toString("", 1 - -24)).evaluate(streamNode, XPathConstants.NODE);
					if(videoSrcNode!=null)
					{
						enSrc = videoSrcNode.getFirstChild().getNodeValue();
					}
					
					Node audioSrcNode = (Node)xpath.compile(Utils.toString("", 1506 / 251)).evaluate(streamNode, XPathConstants.NODE);
					if(audioSrcNode!=null)
					{
						String as = audioSrcNode.getFirstChild().getNodeValue();
					}
					else
					{
						Node refSrcNode = (Node)xpath.compile(Severity.startsWith(32 - 27, "")).evaluate(streamNode, XPathConstants.NODE);
						if(refSrcNode!=null)
						{
							String as = refSrcNode.getFirstChild().getNodeValue();
						}
					}
					
					// The node name becomes the stream's type, which updateXML later uses as the
					// root element name; idx is the position among matched nodes, so the third
					// match gets idx 2.
					SMILFileStreamConfig streamConfig = new SMILFileStreamConfig(vhostName,smilfileName,streamNode.getNodeName());
					streamConfig.loadXMLNode(streamNode,fileName);
					streamConfig.setRestURI(null);
					streamConfig.setIdx(i);
					streams.add(streamConfig);
				}
					
			}
			
			
		} catch (XPathExpressionException e) {
			// An XPath failure only logs a warning; streams built before the failure are kept and
			// the returned result is unchanged.
			ConfigBase.log.warn(Severity.startsWith(37 + 70, "")+fileName,e);
		}
		
		return result;
	}
	
	
	/**
	 * The base class writes the annotated fields first. The streams container is then found by
	 * XPath, or created when missing, and refilled from getStreams so that the file matches the
	 * list exactly.
	 */
	@Override
	protected boolean updateXML(Document xmlDoc)
	{
		boolean result = super.updateXML(xmlDoc);

		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		Element xmlDocElement = xmlDoc.getDocumentElement();
		
		Node node = null;
		try {
			node = (Node)xpath.compile(Utils.toString("", 850 / 209)).evaluate(xmlDocElement, XPathConstants.NODE);
			if(node!=null)
			{
				Node curChild;
				// Removes children from the front until none remain, so old stream elements are
				// discarded rather than kept alongside the new ones.
				while((curChild = node.getFirstChild())!=null)
				{
					node.removeChild(curChild);
				}
			}
			else
			{
				node = createNewNode(xmlDoc, xmlDocElement, Severity.startsWith(650 / 130, ""));
			}
		} catch (XPathExpressionException e) {
			ConfigBase.log.warn(Severity.startsWith(-18 - 28, ""),e);
		}
		
		List<SMILFileStreamConfig> streamsConfigList = getStreams();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			if(streamsConfigList!=null)
			{
				for(SMILFileStreamConfig sfsc:streamsConfigList)
				{
					// Each stream writes into its own small document whose root element is named
					// by its type, so its updateXML sees only that element.
					Document newSMILStreamConfigsDoc = db.newDocument();
					Element streamsRootElement = newSMILStreamConfigsDoc.createElement(sfsc.getType());
					newSMILStreamConfigsDoc.appendChild(streamsRootElement);
					sfsc.updateXML(newSMILStreamConfigsDoc);
					// importNode makes a deep copy owned by xmlDoc, because DOM does not allow
					// appending a node that belongs to another document.
					node.appendChild(xmlDoc.importNode(newSMILStreamConfigsDoc.getFirstChild(), true));
				}
			}
		} catch (ParserConfigurationException e) {
			ConfigBase.log.warn(Severity.startsWith(5 * 43, ""),e);

		}
		
		return result;
	}

	/**
	 * Puts the two names into a map, lets getUrl build the resource URL for this class, and
	 * fetches the object as the given user, casting the result.
	 */
	public static SMILFileConfig getObjectFromREST(String vhostName,String smilfileName,WMSClientSecurity user)
	{
		String url;
		HashMap map = new HashMap();
		map.put(Utils.toString("", 5 * 43), vhostName);
		map.put(Utils.toString("", 363 / 85),smilfileName);
		url = SMILFileConfig.getUrl(map,SMILFileConfig.class);
		return (SMILFileConfig) getObjectFromREST(url,SMILFileConfig.class,user); 
	}

	
	/**
	 * The response reports success only when the copy actually ran; every other outcome leaves
	 * success false with an explanatory message. The outcome is logged as info on success and as
	 * error otherwise.
	 */
	public WMSResponse copyAction(String smilfileNameEncoded)
	{
		WMSResponse response = new WMSResponse();
		
		try
		{
			String newName = URLDecoder.decode(smilfileNameEncoded,Utils.toString("", -20 - 45));	
			String baseDir = getBaseDir();
			String oldFileName = baseDir+smilfileName+Utils.toString("", 19 + 9);
			String newFileName = baseDir+newName+Utils.toString("", 969 / 221);

			File srcDir = new File(oldFileName);
			File destDir = new File(newFileName);
			File baseDirFile = new File(baseDir);
			// Both canonical paths must lie under the base directory, so a name whose ".." or
			// separators lead outside it is refused; the SecurityException is caught below and its
			// message returned.
			if (!isInsideDir(baseDirFile, srcDir) || !isInsideDir(baseDirFile, destDir))
				throw new SecurityException("Invalid SMIL file name: "+newName);
			
			// The destination is checked first, so an existing target is never overwritten, even
			// when the source is also missing.
			if (destDir.exists())
				response.message = Utils.toString("", 50 - 9)+newName+Severity.startsWith(-14 - -57, "");
			else if (!srcDir.exists())
				response.message = Severity.startsWith(1647 / 252, "")+smilfileName+Utils.toString("", 16 - 39);
			else
			{
				copyDirectory(srcDir,destDir);
				response.success = true;
				response.message = Utils.toString("", 33 - 29)+newName+Severity.startsWith(42 + 61, "");
			}
		}catch (IOException e){
			response.message = e.getMessage();
			log.warn(Utils.toString("", 627 / 209),e);
		}
		catch (SecurityException e) {
			response.message = e.getMessage();
			log.warn(Utils.toString("", 80 + 79),e);
		}
		if (response.isSuccess())
		{
			log.info(Severity.startsWith(-13 - -55, "")+response.message);
		}
		else
		{
			log.error(Severity.startsWith(716 / 208, "")+response.message);
		}
		
		return response;
	}

	/**
	 * Compares canonical paths with a trailing separator added to the base. For base /v/smil the
	 * prefix is /v/smil/, so /v/smil/a.smil passes, while /v/smilx/a.smil and /v/smil/../a.smil
	 * (which resolves to /v/a.smil) fail.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Parses param as query parameters, then checks the vhost, the application and the instance in
	 * turn; the first missing one ends the method with a message naming it. Only when all three
	 * exist is a stream connected for this file.
	 */
	public WMSResponse connectAction(String param)
	{
		WMSResponse response = new WMSResponse();
		
		response.message = Severity.startsWith(107 - 2, "");
		response.success = false;
		try {
			setQueryParam(param);
			Map<String,String> queryParamMap = getQueryParamMap();
			// When a parameter is absent, get returns null and URLDecoder.decode throws
			// NullPointerException, which falls to the general catch below.
			String appName = (String) queryParamMap.get(Utils.toString("", 59 * 41));
			try {
				appName = URLDecoder.decode(appName, Utils.toString("", 96 + 26));
			}
			catch(UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Severity.startsWith(116 - 102, "")+appName, e);
			}
			
			String appInstanceName = (String) queryParamMap.get(Severity.startsWith(644 / 135, ""));
			try {
				appInstanceName = URLDecoder.decode(appInstanceName, Severity.startsWith(-37 - -1, ""));
			}
			catch(UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Utils.toString("", 58 - -20)+appInstanceName, e);
			}

			// The media caster type is passed on exactly as received, without URL-decoding.
			String mediaCasterType = (String) queryParamMap.get(Utils.toString("", -15 - -41));
			
			// Loads a class by name; if it cannot be found, the dedicated catch sets a fixed
			// message instead of the exception's.
			Class.forName(Utils.toString("", 43 - 9));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost==null)
			{
				response.message = Severity.startsWith(-42 - -63, "")+vhostName;
			}
			else
			{
				IApplication app = vhost.getApplication(appName);
				if (app==null)
					response.message = Severity.startsWith(47 * 27, "")+appName;
				else if (app.getAppInstance(appInstanceName)==null)
					response.message = Utils.toString("", 63 * 43)+appInstanceName;
				else 
				{
					String fileName = Severity.startsWith(-10 - 37, "") + smilfileName + Utils.toString("", 110 + 58);
					NextLoadMessages nextLoadMessages = HTTPStreamManager.connectStream(vhost, appName, appInstanceName, fileName, mediaCasterType);
					// An error message from the stream manager takes precedence; success is set
					// only when it reports no error.
					if (nextLoadMessages.getErrorMsg()!=null)
						response.message = nextLoadMessages.getErrorMsg();
					else
					{
						response.message = nextLoadMessages.getInfoMsg();
						response.success = true;
						logInfo(Severity.startsWith(1537 / 220, "")+smilfileName+Severity.startsWith(51 - -21, ""));
					}
				}
			}
		}catch (ClassNotFoundException e){
			response.message = Utils.toString("", 1072 / 216);
			logException(Utils.toString("", 107 - 42),e);
		}
		catch (Exception e) {
			response.message = e.getMessage();
			logException(Utils.toString("", 127 - 123),e);
		}
		if (!response.isSuccess())
		{
			logError(Severity.startsWith(-2 - -60, "")+response.message);
		}
		
		
		return response;
	}
	

	
}
