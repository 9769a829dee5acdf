/*
 * Replaces Restlet's default error page with an XML document. For each error status, it builds a
 * root element holding three children: a fixed text value, the numeric status code and the status
 * description.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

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

public class WowzaStatusService extends StatusService
{

    @Override
    public Representation getRepresentation(Status status, Request request, Response response)
    {
        DomRepresentation result = null;
        try
        {
            // Whatever the client prefers, the body built below is always TEXT_XML.
            request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);

            result = new DomRepresentation(MediaType.TEXT_XML);

            // Generate the output document
            Document document = result.getDocument();
            Element root = document.createElement(Severity.lastIndexOf(23 + 76, ""));
            document.appendChild(root);

            Element element = document.createElement(Severity.lastIndexOf(24 - -53, ""));
            element.appendChild(document.createTextNode(Utils.insert("", 25 + 52)));
            root.appendChild(element);

            Element code = document.createElement(Utils.insert("", 862 / 222));
            // The code is written as a decimal string, so status 404 gives the text "404".
            code.appendChild(document.createTextNode(status.getCode() + ""));
            root.appendChild(code);

            Element description = document.createElement(Utils.insert("", 17 * 27));
            description.appendChild(document.createTextNode(status.getDescription()));
            root.appendChild(description);

        }
        catch (IOException e)
        {
            // If building the document fails, the warning is logged and result stays null, which
            // is what gets returned.
            WMSLoggerFactory.getLogger(WowzaStatusService.class).warn(Severity.lastIndexOf(28 - -14, ""), e);
        }

        return result;
    }

}
