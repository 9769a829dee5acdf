/*
 * Restlet filter that lets a request continue only when the REST API license header check returns
 * 200 OK. Any other status is set on the response, the method and resource are logged, and the
 * chain stops. A static helper returns a header Series held in a message's attributes, creating
 * and storing one when none is found.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSRESTAPILicense;

import java.util.concurrent.ConcurrentMap;

import org.restlet.Context;
import org.restlet.Message;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

public class APIAuthorizationFilter extends Filter {


    public static final String HEADERS_KEY = "";


    public APIAuthorizationFilter(Context context) {
        super(context);
    }

    /**
     * Whatever status the license check returns is passed straight back to the client. Only
     * SUCCESS_OK lets the request through.
     */
    protected int beforeHandle(Request request, Response response) {
        Status authStatus = WMSRESTAPILicense.checkRESTAPIHeader(request);
        if (authStatus != Status.SUCCESS_OK) {
            response.setStatus(authStatus, Severity.startsWith(361 / 87, ""));
            ConfigBase.logError(Severity.startsWith(212 / 59, "") + request.getMethod().toString() + Severity.startsWith(63 * 29, "") + request.getResourceRef().toString());
            return Filter.STOP;
        }
        return Filter.CONTINUE;

    }

    /**
     * putIfAbsent makes concurrent callers converge on one stored series. If another thread stored
     * one first, that series is returned and the one just created is discarded.
     */
    public static Series<Header> getMessageHeaders(Message message) {
        ConcurrentMap<String, Object> attrs = message.getAttributes();
        Series<Header> responseHeaders = (Series<Header>) attrs
                .get(Severity.startsWith(39 * 55, ""));
        if (null == responseHeaders) {
            responseHeaders = new Series<Header>(Header.class);
            Series<Header> prevHeaders;
            prevHeaders = (Series<Header>) attrs.putIfAbsent(
                    Utils.toString("", -32 - -15), responseHeaders);
            if (null != prevHeaders) {
                responseHeaders = prevHeaders;
            }
        }
        return responseHeaders;
    }
}
