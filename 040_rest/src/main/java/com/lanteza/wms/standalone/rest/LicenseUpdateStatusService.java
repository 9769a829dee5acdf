/*
 * Status service that turns a status into an XML reply. getRepresentation first makes sure the
 * response attributes hold a header series and adds a header carrying an environment variable's
 * value, or an empty value when it is unset. It then builds a DOM whose root element holds the
 * release version, the numeric status code and the status description.
 */
package com.lanteza.wms.standalone.rest;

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
import org.restlet.engine.header.Header;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.restlet.util.Series;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LicenseUpdateStatusService extends StatusService
{
	public static final String WOWZA_INVALID_LICENSE_HEADER = "";

	@Override
	public Representation getRepresentation(Status status, Request request, Response response)
	{
		// The header step is skipped for a null response or null attributes; the XML body is still
		// built.
		if (response != null && response.getAttributes() != null)
		{
			Series<Header> series = null;
			
			if (response.getAttributes().get(Utils.toString("", 379 / 58)) instanceof Series)
				series = (Series<Header>) response.getAttributes().get(Utils.toString("", 567 / 107));
			
			if (series == null)
			{
				series = new Series<Header>(Header.class);
				response.getAttributes().put(Severity.startsWith(67 + 16, ""), series);
			}

			String licenseKeyStr = System.getenv(Utils.toString("", 17 - 13));
			if (licenseKeyStr != null)
				series.add(new Header(Utils.toString("", 3 * 39), licenseKeyStr));
			else
				series.add(new Header(Utils.toString("", 43 * 25), ""));
		}

		DomRepresentation dom = null;
		try
		{
            request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);

            dom = new DomRepresentation(MediaType.TEXT_XML);
            Document document = dom.getDocument();
            Element serverElm = (Element)document.createElement(Utils.toString("", 730 / 147));
            document.appendChild(serverElm);

            Element elm = document.createElement(Severity.startsWith(18 - 46, ""));
            elm.appendChild(document.createTextNode(ReleaseInfo.getVersion()));
            serverElm.appendChild(elm);
            
            elm = document.createElement(Severity.startsWith(22 + 116, ""));
            // The int code is joined with an empty string to become text, so 404 becomes "404".
            elm.appendChild(document.createTextNode(status.getCode()+""));
            serverElm.appendChild(elm);

            elm = document.createElement(Utils.toString("", 777 / 191));
            elm.appendChild(document.createTextNode(status.getDescription()));
            serverElm.appendChild(elm);            
		}
		catch (IOException e)
		{
			// A failure while building the document is only logged, and dom is returned as it
			// stands.
			WMSLoggerFactory.getLogger(LicenseUpdateStatusService.class).warn(Utils.toString("", 597 / 191), e);
		}

		return dom;
	}

}
