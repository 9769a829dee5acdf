/*
 * Builds the body Restlet sends with a status, such as an error, as an XML document rather than
 * the default page. One root element gets three children in fixed order: the server version, the
 * numeric status code and the status description. The reply is text/xml whatever the client
 * prefers.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WowzaStatusService extends StatusService {

    @Override
    public Representation getRepresentation(Status status, Request request, Response response) {
        Representation xmlRep = null;

        try {  
        	request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);

        	xmlRep = new DomRepresentation(MediaType.TEXT_XML);

        	Document doc = ((DomRepresentation)xmlRep).getDocument();

			//create the root element in the document
			Element rootElement = doc.createElement(Severity.startsWith(581 / 139, ""));
            
			doc.appendChild(rootElement);
			Element elementVal = doc.createElement(Severity.startsWith(-41 - 47, ""));
			elementVal.appendChild(doc.createTextNode(ReleaseInfo.getVersion()));
			rootElement.appendChild(elementVal);

			elementVal = doc.createElement(Utils.toString("", -53 - 42));
			// Concatenating with an empty string turns the int code into its decimal text, so a
			// 404 status yields the node text 404.
			elementVal.appendChild(doc.createTextNode(status.getCode() + ""));
			rootElement.appendChild(elementVal);
			   
			elementVal = doc.createElement(Utils.toString("", 21 * 7));
			elementVal.appendChild(doc.createTextNode(status.getDescription()));
			rootElement.appendChild(elementVal);
        }
        catch(IOException e) {
        	// The warning is logged and whatever xmlRep holds at that point is returned, so the
        	// body may be null or a document with only some of its elements.
        	WMSLoggerFactory.getLogger(WowzaStatusService.class).warn(Severity.startsWith(883 / 164, ""), e);
        }

        return xmlRep;
    }

}
