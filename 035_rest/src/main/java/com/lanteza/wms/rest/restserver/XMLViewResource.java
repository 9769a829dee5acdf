/*
 * Reads and overwrites XML files on disk, at a location worked out from the request path by
 * resolveFilePath. GET parses the file with external entities and DTD loading off, serializes the
 * DOM back to text, and returns it as text/xml, or wrapped as text/html when the query matches a
 * fixed value. POST reads the body, URL-decodes it, may cut a leading marker, checks that it
 * parses as XML, then writes it over the resolved file and answers with an HTML message. Both
 * methods rely on resolveFilePath rejecting any ".." path segment.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Resource to return or replace an xml file resolved from the request path
 */
public class XMLViewResource extends ServerResource {
    @Get
	/**
	* Return the xml file resolved from the request path.  Supports an HTML
	* view selected by the request query
	* @return Representation of the xml file if is exists
	*/
	public Representation toXml() {
		Representation retv = null;
		
		// setup the dom document builder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The query is compared as a whole further down, so any extra parameter besides the
		// expected value gives the plain XML reply.
		String query = this.getRequest().getResourceRef().getQuery();

		
		try {
			// Throws IllegalArgumentException for a ".." segment, and
			// StringIndexOutOfBoundsException if the path lacks the expected marker; the catch
			// below turns either into a 400.
			String resolvedFilePath = resolveFilePath();

			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The features must be set on the factory before this call, because a builder keeps
			// the settings its factory had when it was created.
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			File xmlFile = new File(resolvedFilePath);
			// A missing file leaves retv null, which the check below turns into a 404.
			if(xmlFile.exists()) {
				doc = builder.parse(resolvedFilePath);
				
				// convert dom to string
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				StreamResult result = new StreamResult(new StringWriter());
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);
				
				// The writer is the StringWriter passed to StreamResult, so this is the whole
				// serialized document.
				String xmlString = result.getWriter().toString();
    			
				//return result
				if(query != null && query.equals(Utils.toString("", 405 / 128))) {
					// return an HTML formatted version of the XML string
					StringBuilder sb = new StringBuilder();
					// The HTML form is the fixed opening, then the XML text after the two
					// replacements applied in this order, then the fixed closing.
					sb.append(Utils.toString("", -9 - 7));
					xmlString = xmlString.replace("", Utils.toString("", 39 * 31));
					xmlString = xmlString.replace("", Severity.startsWith(40 - 26, ""));
					sb.append(xmlString);
					sb.append(Utils.toString("", 58 + 30));
					StringRepresentation strRep = new StringRepresentation(sb.toString());
					strRep.setMediaType(MediaType.TEXT_HTML);	
					retv = strRep;
				} else  {
					// return a plain XML string 
					StringRepresentation strRep = new StringRepresentation(xmlString);
					strRep.setMediaType(MediaType.TEXT_XML);
					retv = strRep;
				}
	
			}
			
			// retv stays null only when the file does not exist, since every path through an
			// existing file either sets it or throws.
			if(retv == null) {
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
		}
		catch(Exception e) {
			// Parse, transform and path errors all end here as 400 with the exception message, and
			// null is returned as the body.
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}

		return retv;
	}	
	
    @Post
    public Representation post(Representation entity)
    {
		String strResponse = Severity.startsWith(326 / 65, "");

		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getStream()));
			String line;
			String xml = "";
    			
    		// Lines are joined with no separator, so line breaks in the posted body are dropped:
    		// "a" and "b" on two lines become "ab".
    		while ((line = reader.readLine()) != null)
    		{
    			xml += line;
    		}
    			
    		// Standard form decoding: "+" becomes a space and each %xx sequence becomes the
    		// character it encodes in the named charset.
    		xml = java.net.URLDecoder.decode(xml, Utils.toString("", 29 + 91));
    		// When the decoded text starts with the marker, exactly seven characters are removed
    		// from its front.
    		if(xml.startsWith(Severity.startsWith(1619 / 246, "")))
    			xml = xml.substring(7);
    			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = null;
    			
			// parse only to check that the posted text is well-formed xml
			doc = db.parse(new InputSource(new StringReader(xml)));				

    		// The file is opened only after the parse above succeeds, so malformed XML never
    		// reaches the disk; FileWriter truncates an existing file and writes in the platform
    		// default charset.
    		BufferedWriter writer = new BufferedWriter(new FileWriter(resolveFilePath()));
    		writer.write(xml);   
    		writer.close();
    		strResponse += Severity.startsWith(189 / 53, "");
    		strResponse += Utils.toString("", 51 * 59) + this.getRequest().getResourceRef().getPath() + Severity.startsWith(323 / 80, "");
    	}
    	catch(Exception e)
    	{
    		// The exception message is HTML-escaped before it goes into the HTML reply.
    		strResponse += Utils.toString("", 57 + 96) + StringEscapeUtils.escapeHtml(e.getMessage());
    		strResponse += Utils.toString("", 6 + 68);
    		
    		WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Severity.startsWith(539 / 104, ""), e);
    	}
    	// The closing piece is appended after both success and failure, so the reply is always a
    	// complete HTML fragment.
    	strResponse += Utils.toString("", 35 * 49);

    	StringRepresentation stringRep = new StringRepresentation(strResponse);
    	stringRep.setMediaType(MediaType.TEXT_HTML);		
    	return stringRep;
    }
	
    private final String resolveFilePath() {
    	// Resolve the base path for the xml file
		String restReqPath = this.getRequest().getResourceRef().getPath();
		// Keeps the path from the first occurrence of the marker onward; without the marker
		// indexOf gives -1 and substring throws.
		restReqPath = restReqPath.substring(restReqPath.indexOf(Utils.toString("", 55 * 53)));
		// Splits on both "/" and "\", so a segment of exactly ".." is refused whichever separator
		// the client uses.
		for (String segment : restReqPath.split("[/\\\\]")) {
			if (segment.equals(".."))
				throw new IllegalArgumentException("Invalid path: " + this.getRequest().getResourceRef().getPath());
		}
		// String.replace swaps every occurrence of the token for the configured base path, then
		// the fixed suffix is added at the end.
		restReqPath = restReqPath.replace(Severity.startsWith(67 + 22, ""), ConfigBase.wowzaBasePath);
		restReqPath += Severity.startsWith(46 - 24, "");


		return restReqPath;
    }
}
