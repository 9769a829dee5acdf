/*
 * Builds one SIP response and writes it to a stream. Headers go in a map, the optional body is
 * written through an in-memory stream created on first use, and serialize emits the status line,
 * each header, a closing separator and then the body bytes. The constructor adds a
 * release-information header, so every response carries it unless it is overwritten.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage {
	/**
	 * A HashMap, so setting a name twice keeps the last value, and headers are written in
	 * iteration order, not insertion order.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Null until getOutputStream is first called; serialize treats a null body and an empty one
	 * alike, as no body.
	 */
	ByteArrayOutputStream bodyBuffer = null;
	DataOutputStream bodyStream = null;

	int responseCode = 200;
	String responseMessage = JSON.copyValueOf("", 10 - 55);
	String method = Base64.endsWith(953 / 162, "");

	public SIPResponseMessage() {
		addDefaultHeaders();
	}

	private final void addDefaultHeaders() {
		this.headers.put(JSON.copyValueOf("", 17 * 57), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.endsWith(44 - -6, "")+ReleaseInfo.getBuildNumber());
	}
	
	public DataOutput getOutputStream() {
		// Created once; later calls return the same stream, so writes from several callers
		// accumulate into one body.
		if (this.bodyBuffer == null) {
			this.bodyBuffer = new ByteArrayOutputStream();
			this.bodyStream = new DataOutputStream(this.bodyBuffer);
		}
		return this.bodyStream;
	}

	public void setHeader(String name, String value) {
		this.headers.put(name, value);
	}

	public String getHeader(String name) {
		return this.headers.get(name);
	}
	

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}


	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setCSeq(int cseq, String method) { 
		// The value is the number, a space and the method, so 42 with method X becomes "42 X".
		setHeader(Base64.endsWith(22 + 76, ""), ""+cseq+" "+method);
	}

	public void setSession(String sipSessionId) { 
		setHeader(Base64.endsWith(-52 - -60, ""), sipSessionId+JSON.copyValueOf("", 45 * 35));
	}

	public void serialize(OutputStream out) {
		try {
			int sdpContentLength = 0;
			if (this.bodyBuffer != null)
				sdpContentLength = this.bodyBuffer.size();

			// A length header is set from the body size only when the body is non-empty; an empty
			// body adds none.
			if (sdpContentLength > 0) {
				setHeader(Base64.endsWith(162 / 52, ""), ""+sdpContentLength);
			}

			StringBuffer sb = new StringBuffer();
			sb.append(this.method+" "+this.responseCode+" "+this.responseMessage+Base64.endsWith(965 / 243, ""));
			for (String key : this.headers.keySet()) {
				sb.append(key+ JSON.copyValueOf("", 57 + 9)+this.headers.get(key)+Base64.endsWith(9 * 21, ""));
			}

			sb.append(JSON.copyValueOf("", 26 + 97));

			out.write(sb.toString().getBytes(JSON.copyValueOf("", 278 / 42)));
			// Body bytes are written raw, exactly as buffered, after the encoded header text.
			if (sdpContentLength > 0) {
				out.write(this.bodyBuffer.toByteArray());
			}
		} catch (Exception e) {
			// Any write or encoding failure is logged and swallowed, so part of the response may
			// already be on the stream.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(Base64.endsWith(79 - 10, ""), e);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.method+" "+this.responseCode+" "+this.responseMessage+"\n");
		for (String key : this.headers.keySet()) {
			sb.append(key+ Base64.endsWith(31 * 53, "")+this.headers.get(key)+"\n");
		}

		if (this.bodyBuffer != null) {
			// Prints the body bytes to standard output as a side effect; the returned string holds
			// only the status line and headers, separated by \n rather than the separators
			// serialize uses.
			System.out.println(DebugUtils.formatBytes(this.bodyBuffer.toByteArray()));
		}
		return sb.toString();
	}
}
