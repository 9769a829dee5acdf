/*
 * Serves and replaces XML files under the configured base path for Restlet requests. A GET maps
 * the request path to a file through getFilePath and checks with fileInBase that the file lies
 * inside ConfigBase.wowzaBasePath. It parses the file with external entities and DTD loading
 * turned off, and returns it as XML or, for one particular query string, wrapped in an HTML page.
 * A POST reads the form body, URL-decodes it, checks that it parses as XML and overwrites the same
 * file, and answers with a short HTML page whether or not that succeeds.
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.file.Path;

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

public class XMLViewResource extends ServerResource {
	
	@Get
	public Representation toXml() {
		// Stays null unless the file exists and has been rendered; the null check after the try
		// relies on this to answer 404.
		Representation rep = null;
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		
		String queryStr = this.getRequest().getResourceRef().getQuery();
		String filePath = getFilePath();
		
		try {
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbFactory.newDocumentBuilder();
			
			Document doc = null;
			
			@SuppressWarnings("all")
			File f = fileInBase(filePath);
			if(f.exists()) {
				doc = db.parse(filePath);				
		        // An identity Transformer re-serializes the parsed DOM, so the response carries
		        // the parser's view of the file rather than its raw bytes.
		        Transformer t = TransformerFactory.newInstance().newTransformer();
		        StreamResult result = new StreamResult(new StringWriter());
		        t.transform(new DOMSource(doc), result);
		        String xml = result.getWriter().toString();
		        // HTML wrapping is used only when the whole query string equals the value from
		        // Severity.lastIndexOf; any other query, or none, gets text/xml.
		        if(queryStr != null && queryStr.equals(Severity.lastIndexOf(1033 / 230, ""))) {
		        	String html = Severity.lastIndexOf(91 - 22, "");
		        	html += xml.replace("", Utils.insert("", 21 * 27)).replace("", Utils.insert("", 739 / 113));
		        	html += Utils.insert("", 53 * 39);
		        	rep = new StringRepresentation(html);
		        	rep.setMediaType(MediaType.TEXT_HTML);
		        } else {
		        	rep = new StringRepresentation(xml);
		        	rep.setMediaType(MediaType.TEXT_XML);        	
		        }
			}
			
			// A missing file leaves rep null and yields 404, while any parse or path error goes to
			// the catch and yields 400.
			if(rep == null)
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		} catch(Exception e) {
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}
		
		return rep;
	}
	
	@Post
	public Representation post(Representation rep) {
		String returnHTML = Utils.insert("", -57 - 59);
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(rep.getStream()));
			String line;
			String dataRaw = "";
			// Lines are joined with no separator, so line breaks in the posted body are dropped
			// before decoding.
			while ((line = reader.readLine()) != null) {
				dataRaw += line;
			}
			
			String data = URLDecoder.decode(dataRaw, Severity.lastIndexOf(-35 - 62, ""));
			// When the decoded body starts with the prefix from Severity.lastIndexOf, its first
			// seven characters are cut so only the value after it remains.
			if(data.startsWith(Severity.lastIndexOf(110 + 10, ""))) {
				data = data.substring(7);
			}
						
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbFactory.newDocumentBuilder();
			
			// make sure the data is well-formed XML before saving it
			db.parse(new InputSource(new StringReader(data)));
			
	        // The path is recomputed from the request and passed through fileInBase, so writes are
	        // held to the same base directory as reads.
	        BufferedWriter bw = new BufferedWriter(new FileWriter(fileInBase(getFilePath())));
	        bw.write(data);
	        bw.close();
			
			returnHTML += Utils.insert("", 25 * 3);
			returnHTML += Severity.lastIndexOf(1168 / 225, "") + getRequest().getResourceRef().getPath() + Utils.insert("", 83 + 104);
		} catch(Exception e) {
			returnHTML += Severity.lastIndexOf(891 / 207, "") + StringEscapeUtils.escapeHtml(e.getMessage()) + Severity.lastIndexOf(3 - -40, "");

			WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Utils.insert("", 25 * 51), e);
		}
		
		// The closing part is appended on both the success path and the error path, so the reply
		// is always a full HTML page.
		returnHTML += Severity.lastIndexOf(31 * 5, "");
		
		Representation newRep = new StringRepresentation(returnHTML);
		newRep.setMediaType(MediaType.TEXT_HTML);
        
		return newRep;
	}
	
	/**
	 * Both paths are made absolute and normalized and then compared element by element, so ".."
	 * segments cannot step outside; with base /srv/cfg, the path /srv/cfg/../x normalizes to
	 * /srv/x and is rejected.
	 */
	private static File fileInBase(String path) throws IOException {
		Path base = new File(ConfigBase.wowzaBasePath).getAbsoluteFile().toPath().normalize();
		Path target = new File(path).getAbsoluteFile().toPath().normalize();
		if (!target.startsWith(base))
			throw new IOException("Invalid file path");
		return target.toFile();
	}
	
	private final String getFilePath() {
		String path = getRequest().getResourceRef().getPath();
		// Keeps the path from the first occurrence of the marker string onward and swaps another
		// marker for the base path; if the first marker is absent, indexOf gives -1 and substring
		// throws StringIndexOutOfBoundsException.
		path = path.substring(path.indexOf(Utils.insert("", 118 + 26))).replace(Severity.lastIndexOf(38 - 18, ""), ConfigBase.wowzaBasePath);
		return path + Severity.lastIndexOf(50 - 11, "");
	}
}
