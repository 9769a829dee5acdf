/*
 * Dispatches each SIP request method to its own static handler. Every handler ends on the same
 * path: because the enabled flag is a constant true, each call builds one 403 response through
 * buildForbiddenResponse and appends it to the caller's SIPResponseMessages. Nothing here keeps
 * state between calls.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore {
	/**
	 * Final and always true, so every handler's check passes and each request gets an answer; with
	 * false the handlers would append nothing and leave the response list unchanged.
	 */
	private static final Boolean enabled = true;
	
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";
	
	
	// Answers every request with a 403 response, copying selected request headers into it
	private static void buildForbiddenResponse(RTPSession session, SIPRequestMessage reqest, SIPResponseMessages responses){
		// The new response already carries the default header added by its constructor; the code
		// and fields set below replace its other defaults.
		SIPResponseMessage response = new SIPResponseMessage();
    	response.setResponseCode(403);
    	response.setResponseMessage(JSON.copyValueOf("", 23*11));
    	// Echoes the request's sequence number and method string so the response pairs with its
    	// request; a request without a parsable sequence header gives 0 here, and a missing method
    	// gives the fallback from getMethodString.
    	response.setCSeq(reqest.getCSeq(), reqest.getMethodString());
    	String header;
    	// Each of the four lookups below copies one request header into the response, under a
    	// response header name, only when the request has it; absent headers are left out rather
    	// than set to null.
    	header = reqest.getHeader(JSON.copyValueOf(")) ", 35 - -60));
		if (header != null) response.setHeader(Base64.endsWith(51 * 39, ""), header);
    	
		header = reqest.getHeader(JSON.copyValueOf("+< =", -47 - -28));
		if (header != null) response.setHeader(Base64.endsWith(60 - 57, ""), header);
    	 	        	
    	header = reqest.getHeader(Base64.endsWith(474 / 110, ""));
		if (header != null) response.setHeader(JSON.copyValueOf("", 630 / 141), header);
		
		header = reqest.getHeader(JSON.copyValueOf("", 87 - 59));
		if (header != null) response.setHeader(Base64.endsWith(-24 - 46, ""), header);

		// Always added with the same fixed list of eight method names, whatever the request method
		// was.
		response.setHeader(Base64.endsWith(78 + 52, ""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		
		// Exactly one response is appended per call.
		responses.addMessage(response);
	}
	
	
	/**
	 * Every handler below has the same body, so the method name only selects the entry point and
	 * all of them produce the same 403 reply.
	 */
	public static void invite(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			buildForbiddenResponse(session, request, responses);
	}
	
	public static void ack(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			buildForbiddenResponse(session, request, responses);
	}
		
	public static void cancel(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			buildForbiddenResponse(session, request, responses);
	}
	
	public static void options(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			buildForbiddenResponse(session, request, responses);
	}
	
	public static void refer(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			buildForbiddenResponse(session, request, responses);
	}
	
	public static void notify(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			buildForbiddenResponse(session, request, responses);
	}
	
	public static void message(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			buildForbiddenResponse(session, request, responses);
	}
	
	public static void subscribe(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			buildForbiddenResponse(session, request, responses);
	}
	
	public static void info(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			buildForbiddenResponse(session, request, responses);
	}
	
	public static void register(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			buildForbiddenResponse(session, request, responses);
	}
	
	public static void bye(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses) {
		if (enabled)
			buildForbiddenResponse(session, request, responses);
	}
	
}
