package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * The output stream an RTMP response is written to (the class is configurable per virtual host).
 * It carries the protocol of the connection it writes for and its WOWZSession, which the
 * static helpers read and set on any OutputStream (other streams give 0 and null).
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	protected int protocol = 0;
	protected WOWZSession wowzSession = null;

	/**
	 * Any other OutputStream has no protocol slot, so it reads as 0, the same as a stream whose
	 * protocol was never set.
	 */
	public static int getProtocol(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).protocol;
		return 0;
	}

	/**
	 * Does nothing on other streams, so callers can pass any stream they were handed.
	 */
	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).protocol = protocol;
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).wowzSession;
		return null;
	}

	/**
	 * Like setProtocol, ignored unless out is an IFasterByteArrayOutputStream.
	 */
	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).wowzSession = wowzSession;
	}

	/**
	 * Writes len bytes as RTMP chunk payload that starts at chunkPos within its message: a
	 * continuation header byte for chunk stream chunkId goes in front of every chunkSize bytes
	 * after the first. Returns the number of bytes written, headers included.
	 */
	public abstract int write(byte[] b, int off, int len, int chunkPos, int chunkId, int chunkSize);

	public abstract void write(int b);

	public abstract void write(byte[] b);

	public abstract void write(byte[] b, int off, int len);

	/**
	 * Encrypts everything written so far in place; with skipFirstByte the first byte (the
	 * tunnel response byte) is left clear.
	 */
	public abstract void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte);

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();
}
