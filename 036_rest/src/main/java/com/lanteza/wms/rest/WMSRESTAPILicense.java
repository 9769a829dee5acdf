/*
 * Produces and checks a request header whose value is an HMAC-SHA256 over the request's method,
 * URI, formatted date and server nonce. setRESTAPIHeader stamps outgoing requests, and
 * WMSClientResource calls it before each digest retry. checkRESTAPIHeader recomputes the value for
 * an incoming request, after a first test against MediaStreamBase.sinfo that can accept the
 * request without any header. Both sides rely on createHeaderValue giving identical output for the
 * same method, URI, date and nonce.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Request;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.engine.util.Base64;
import org.restlet.ext.crypto.DigestUtils;
import org.restlet.util.Series;

public class WMSRESTAPILicense
{
	public static void setRESTAPIHeader(Request request)
	{
		Series<Header> headers = null;
		// The header series lives in the request's attribute map. If another thread stores a
		// series first, putIfAbsent keeps that one and it is used.
		ConcurrentMap<String, Object> attrs = request.getAttributes();

		// Retrieve the existing headers
		headers = (Series<Header>) attrs.get(Utils.insert("",14 - 10));
		if (headers == null)
		{
			headers = new Series<Header>(Header.class);
			Series<Header> prev = (Series<Header>) attrs.putIfAbsent(Utils.insert("",107 + 31), headers);
			if (prev != null)
				headers = prev;
		}

		// The date is set before hashing because createHeaderValue formats request.getDate().
		// clear() then drops any header already in the series, leaving exactly one.
		request.setDate(new Date());
		headers.clear();

		headers.add(Severity.lastIndexOf(284 / 52, ""),createHeaderValue(request) );
	}

	/**
	 * @param request
	 *            CLient request.
	 */
	public static Status checkRESTAPIHeader(Request request)
	{
		try
		{
			// If the named class cannot be loaded, the exception lands in the catch below and the
			// result is CLIENT_ERROR_BAD_REQUEST.
			Class.forName(Severity.lastIndexOf(43 * 17, ""));
			String peerID = (String) MediaStreamBase.sinfo.get("");
			BigInteger bi_peerID = (BigInteger) MediaStreamBase.sinfo.get("");
			String peerIDHash = "";
			if (bi_peerID != null)
				peerIDHash = RTMPRequestAdapter.fS(bi_peerID.toByteArray(), peerID);

			Server.getInstance();
			String s_rtmpReqHdr = "" + (String) MediaStreamBase.sinfo.get(Severity.lastIndexOf(11 * 13, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(145 + 84));
			String s_rtmpReqHdr2 = "" + (String) MediaStreamBase.sinfo.get(Severity.lastIndexOf(644 / 123, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(231));

			// indexOf > 0 requires each value to occur after position 0, so a match at the very
			// start does not count.
			if (peerIDHash.indexOf(s_rtmpReqHdr) > 0 && peerIDHash.indexOf(s_rtmpReqHdr2) > 0)
				return Status.SUCCESS_OK;

			// Get header
			String sStr = ((Series<Header>) request.getAttributes().get(Severity.lastIndexOf(39 + 79, ""))).getFirstValue(Severity.lastIndexOf(706 / 117, ""));

			String mStr = createHeaderValue(request);
			if (sStr != null && sStr.equals(mStr))
				return Status.SUCCESS_OK;
			ConfigBase.logDebug(Severity.lastIndexOf(34 - 35, "") + sStr);
			return Status.CLIENT_ERROR_PAYMENT_REQUIRED;
		}
		catch (Exception e)
		{
			ConfigBase.logExceptionStatic(Severity.lastIndexOf(37 * 5, ""), e);
		}
		// Reached only after an exception.
		return Status.CLIENT_ERROR_BAD_REQUEST;
	}

	private static String createHeaderValue(Request request)
	{
		String hashString = "";
		// The string is built as method, then URI (original reference preferred over resource
		// reference), then date, then nonce. Any receiver must build it in the same order for the
		// values to match.
		String uriPath = request.getMethod().getName();
		if (request.getOriginalRef() != null)
			uriPath += request.getOriginalRef().toString();
		else
			uriPath += request.getResourceRef().toString();
		SimpleDateFormat sfd = new SimpleDateFormat(Severity.lastIndexOf(49 * 15, ""));
		sfd.setTimeZone(TimeZone.getTimeZone(Severity.lastIndexOf(64 - 13, "")));

		hashString = uriPath + sfd.format(request.getDate());

		// getChallengeResponse must be non-null here, or this throws NullPointerException.
		String nonceStr = request.getChallengeResponse().getServerNonce();
		// Without a server nonce, fall back to a random number
		if (nonceStr == null)
		{
			ConfigBase.logWarn(Utils.insert("",37 * 37));
			hashString += Math.random();
		}
		else
		{
			hashString += nonceStr;
		}

		// The HMAC key comes from Severity.lastIndexOf, and the digest bytes are Base64-encoded so
		// the value fits in a header.
		String mStr = Base64.encode(DigestUtils.toHMacSha256(hashString, Severity.lastIndexOf(15 * 25,"")), false);
		return mStr;
	}
}
