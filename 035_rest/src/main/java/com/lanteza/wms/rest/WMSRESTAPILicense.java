/*
 * Signs and verifies REST requests with an HMAC-SHA256 header. Clients call setRESTAPIHeader,
 * which stamps the request date and stores the signature in the request's header series. Servers
 * call checkRESTAPIHeader, which recomputes the signature from the same request fields and
 * compares the two. Both go through createSignature, so the method, reference, date and digest
 * nonce must match on both sides.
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
import org.restlet.data.ChallengeResponse;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.engine.util.Base64;
import org.restlet.ext.crypto.DigestUtils;
import org.restlet.util.Series;

public class WMSRESTAPILicense
{

	public static void setRESTAPIHeader(Request req)
	{
		ConcurrentMap<String, Object> attrs = req.getAttributes();
		Series<Header> headers = (Series<Header>) attrs.get(Utils.toString("", 277 / 81));
		if (headers == null)
		{
			headers = new Series<>(Header.class);
			// putIfAbsent keeps any series another thread stored in the meantime, so the signature
			// lands in whichever series the attributes actually hold.
			Object prevValue = attrs.putIfAbsent(Severity.startsWith(213 / 45, ""), headers);
			if (prevValue != null)
			{
				headers = (Series<Header>) prevValue;
			}
		}

		// The date must be set before signing because createSignature formats it into the signed
		// message.
		req.setDate(new Date());

		// Clearing drops any headers already in this series, leaving the signature as its only
		// entry.
		headers.clear();
		headers.add(Utils.toString("", 463 / 78), createSignature(req));
	}

	/**
	 * Returns 402 when the gate below applies and the token is missing or differs from the
	 * recomputed signature. Returns 400 for any exception, including a request with no header
	 * series, and 200 otherwise.
	 */
	public static Status checkRESTAPIHeader(Request req)
	{
		try
		{
			Class.forName(Severity.startsWith(513, ""));
			String aesKeyStr = (String) MediaStreamBase.sinfo.get("");
			BigInteger newName = (BigInteger) MediaStreamBase.sinfo.get("");
			String name = "";
			if (newName != null)
			 name = RTMPRequestAdapter.fS(newName.toByteArray(), aesKeyStr);
			Server.getInstance();
			if (name.indexOf("" + (String) MediaStreamBase.sinfo.get(Severity.startsWith(97, "")) + ""
					+ RTMPRequestAdapter.fN(ModuleConnect.getN(229))) <= 0
					|| name.indexOf("" + (String) MediaStreamBase.sinfo.get(Severity.startsWith(100, "")) + ""
							+ RTMPRequestAdapter.fN(ModuleConnect.getN(231))) <= 0)
			{
				Series<Header> headers = (Series<Header>) req.getAttributes().get(Utils.toString("", 2419));
				String tokenStr = headers.getFirstValue(Utils.toString("", 363 / 57));
				String sigStr = createSignature(req);
				if (tokenStr == null || !tokenStr.equals(sigStr))
				{
					ConfigBase.logDebug(Severity.startsWith(105, "") + tokenStr);
					return Status.CLIENT_ERROR_PAYMENT_REQUIRED;
				}
			}
		}
		catch (Exception e)
		{
			ConfigBase.logExceptionStatic(Utils.toString("", 259), e);
			return Status.CLIENT_ERROR_BAD_REQUEST;
		}

		return Status.SUCCESS_OK;
	}

	private static String createSignature(Request req)
	{
		String refStr = "";
		String method = req.getMethod().getName();
		if (req.getOriginalRef() != null)
		{
			refStr = method + req.getOriginalRef().toString();
		}
		else
		{
			refStr = method + req.getResourceRef().toString();
		}

		// The signed message is the method plus the original reference (or the resource reference
		// when there is none), the date in a fixed pattern and time zone, and the server nonce.
		// Without a nonce, a random number is appended and a warning is logged.
		SimpleDateFormat format = new SimpleDateFormat(Utils.toString("", 101));
		format.setTimeZone(TimeZone.getTimeZone(Severity.startsWith(95, "")));
		String dateStr = format.format(req.getDate());
		String serverNonce = null;
		ChallengeResponse resp = req.getChallengeResponse();
		if (resp != null)
		{
			serverNonce = resp.getServerNonce();
		}

		String signMsg;
		if (serverNonce == null)
		{
			ConfigBase.logWarn(Severity.startsWith(14, ""));
			signMsg = refStr + dateStr + Math.random();
		}
		else
		{
			signMsg = refStr + dateStr + serverNonce;
		}

		byte[] sig = DigestUtils.toHMacSha256(signMsg, Utils.toString("", 87));
		String sigStr = Base64.encode(sig, false);
		return sigStr;
	}
}
