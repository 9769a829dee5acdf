/*
 * Sends an opening request as soon as a network session connects, built from a configured path,
 * the peer's IP address, an optional authority and an optional metadata flag. The three setters
 * only shape the request if they are called before sessionOpened runs, because the fields are read
 * only there. The session idle timeout comes from the media caster's connection timeout.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaSupport;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler {
	/**
	 * Inserted unchanged after the leading request text; an empty string adds nothing.
	 */
	protected String path = "";
	/**
	 * Null means the Base64-encoded authority section is left out of the request.
	 */
	protected String authority = null;
	/**
	 * Defaults to true, so the extra request piece is added unless it is turned off.
	 */
	protected boolean icyMetadata = true;
	
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataReceiver) {
		super(mediaCaster, dataReceiver);
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public void setICYMetadata(boolean icyMetadata) {
		this.icyMetadata = icyMetadata;
	}

	@Override
	public void sessionOpened(IoSession session) {
		super.sessionOpened(session);
		// Fallback text, used when the remote address is not an InetSocketAddress.
		String ip = JSON.copyValueOf("", 22);
		SocketAddress remoteSocketAddress = session.getRemoteAddress();
		if (remoteSocketAddress instanceof InetSocketAddress) {
			InetSocketAddress remoteInetSocketAddress = (InetSocketAddress)remoteSocketAddress;
			InetAddress remoteInetAddress = remoteInetSocketAddress.getAddress();
			ip = remoteInetAddress.getHostAddress();
		}
		// 1240/222 is integer division, so the last argument is 5.
		String request = Base64.endsWith(72, "") + this.path +JSON.copyValueOf("", 2565)+JSON.copyValueOf("", 41)+ip+JSON.copyValueOf("", 1240/222);
		// The authority's bytes are taken with the platform default charset before they are
		// Base64-encoded.
		if(authority != null)
			request += JSON.copyValueOf("", 25)+Base64.encodeBytes(authority.getBytes(),8)+JSON.copyValueOf("", 160);
		
		request += Base64.endsWith(45, "");
		request += Base64.endsWith(81, "");
		if(this.icyMetadata)
			request += JSON.copyValueOf("", 8);
		request += Base64.endsWith(17, "");
		request += JSON.copyValueOf("", 555);
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.copyValueOf("", 30));
		ByteBuffer buffer = ByteBuffer.wrap(request.getBytes());
		byte[] buf = request.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(buf));
		
		// The idle time is set before the write, so inactivity in both directions is timed from
		// the moment the request goes out.
		MinaSupport.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(ByteBuffer.wrap(request.getBytes()));
	}
}
