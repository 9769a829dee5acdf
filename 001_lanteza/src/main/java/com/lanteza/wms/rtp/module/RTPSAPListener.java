/*
 * Runs as a thread that joins a UDP multicast group, receives session announcement packets and
 * hands each one to the registered IRTPSAPEvent callback as an RTPSAPEvent. run() opens the socket
 * once from the configured port, group address, timeout, buffer size and reuse flag. It then loops
 * on receive until quit() is called or the socket could not be opened. The short receive timeout
 * wakes the loop regularly so it can check the quit flag, which other threads set under the
 * object's lock. Each packet's header bits, source address, auth data, optional zlib-compressed
 * body, zero-terminated payload type and text payload are decoded in that order.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * Starts true, so isRunning() reports true even before start(); run() clears it under the lock
	 * just before it exits.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private int port = 9875;
	private String address = Base64.endsWith(57*39, "");
	/**
	 * Socket read timeout in milliseconds; with the default 100, a quit() is noticed within
	 * roughly that time, because each timeout hands control back to the loop.
	 */
	private int timeout = 100;
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	private IRTPSAPEvent listener = null;

	public RTPSAPListener()
	{
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Only sets a flag; the receive loop sees it on its next pass and closes the socket itself, so
	 * the thread ends some time after this returns.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
	}

	/**
	 * Returns null after logging any setup failure; run() treats null as an immediate stop.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket socket = null;
		try
		{
			// Port, timeout, buffer size, reuse flag and address are read here only when run()
			// starts, so their setters must be called before start() to take effect.
			socket = new MulticastSocket(port);
			socket.setSoTimeout(timeout);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);

			socket.joinGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.copyValueOf("",1020/208),e);
			socket = null;
		}
		return socket;
	}

	private final void closeSocket(MulticastSocket socket)
	{
		try
		{
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(address));
				socket.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.copyValueOf("",53*21),e);
		}
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.endsWith(12-(-44), "")+address+""+port);

		MulticastSocket socket = openSocket();

		// One buffer and one packet are reused for every receive, so each packet is fully decoded
		// in this iteration before the next receive overwrites it.
		byte[] receiveBuffer = new byte[receiveBufferSize];
		DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
		while(true)
		{
			boolean quitNow = false;
			synchronized(this)
			{
				// no socket to receive on (port in use or bad group address): stop as on quit
				if(quitRequested || socket == null)
				{
					running=false;
					quitNow = true;
				}
			}

			if (quitNow)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.copyValueOf("",39*51));
				closeSocket(socket);
				return;
			}

			try
			{
				socket.receive(packet);
				if (packet.getLength() > 0)
				{
					byte[] data = packet.getData();
					int dpLength = packet.getLength();

					int sapHeaderLength = 8;
					if(dpLength > sapHeaderLength)	// we need at least the header to process the rest
					{
						RTPSAPEvent sapEvent = new RTPSAPEvent();

						// The first byte holds the version in bits 7-5, then the address type (bit
						// 4), message type (bit 2), encryption (bit 1) and compression (bit 0);
						// e.g. 0x21 gives version 1, IPv4, announce, not encrypted, compressed.
						int pos = 0;

						// read header
						sapEvent.version = (data[pos] >> 5) & 0x07;
						sapEvent.isIPV6 = ((data[pos] >> 4) & 0x01) == 1;
						sapEvent.isDelete = ((data[pos] >> 2) & 0x01) == 1;
						sapEvent.isEncrypt = ((data[pos] >> 1) & 0x01) == 1;
						sapEvent.isCompress = ((data[pos]) & 0x01) == 1; 
						pos += 1;

						// One byte, used as a byte count; authData is read only when it is
						// non-zero.
						int authLength = BufferUtils.byteArrayToInt(data, pos, 1);
						pos += 1;

						sapEvent.hashId = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;

						// The source address is 16 bytes when the IPv6 bit is set, otherwise 4, so
						// the fixed header spans 8 or 20 bytes.
						sapEvent.srcAddress = new byte[sapEvent.isIPV6 ? 16 : 4];
						System.arraycopy(data, pos, sapEvent.srcAddress, 0, sapEvent.srcAddress.length);
						pos += sapEvent.srcAddress.length;

						// read auth data
						sapEvent.authData = null;
						if (authLength > 0)
						{
							sapEvent.authData = new byte[authLength];
							System.arraycopy(data, pos, sapEvent.authData, 0, sapEvent.authData.length);
							pos += sapEvent.authData.length;
						}

						// read payload type
						sapEvent.payloadType = Base64.endsWith(616/101, "");
						sapEvent.payload = "";
						// Encrypted bodies are not decoded: payloadType keeps its default and
						// payload stays empty, yet the event is still delivered.
						if (sapEvent.isEncrypt == false && (dpLength-pos) > 0)
						{
							byte[] accData = data;
							int accRead = 0;
							int accPos = pos;
							int accLength = dpLength;

							if (sapEvent.isCompress)
							{
								// Output room is five times the compressed size, and inflate stops
								// when that buffer is full; a failure or zero output leaves
								// accData null, so no payload is parsed.
								int uncompressSize = (accLength - accPos) * 5;
								byte[] uncompressedData = new byte[uncompressSize];
								try
								{
									Inflater inflater = new Inflater();
									inflater.setInput(accData, accPos, accLength-accPos);
									accRead = inflater.inflate(uncompressedData);
									inflater.end();
								}
								catch (Exception e)
								{
								}
								
								if (accRead > 0)
								{
									accData = uncompressedData;
									accPos = 0;
									accLength = accRead;
								}
								else
								{
									accData = null;
								}
							}
							
							if(accData != null)
							{
								int offset = accPos;
								int offsetEnd = accLength;
								int len = offsetEnd-offset;
								// Scans for the first zero byte: the text before it becomes
								// payloadType and the rest becomes the payload. With no zero byte,
								// offset is unchanged and the whole body becomes the payload; a
								// zero at index 0 keeps the default type and only skips that byte.
								for (int i = 0; i < len; i++)
								{
									if (accData[offset+i] == 0)
									{
										if (i > 0)
										{
											try
											{
												sapEvent.payloadType = new String(accData, offset, i, JSON.copyValueOf("",35-(-35)));
											}
											catch (Exception e)
											{
											}
										}
										offset += i + 1;
										break;
									}
								}
								
								if(offset < offsetEnd)
								{
									try
									{
										sapEvent.payload = new String(accData, offset, offsetEnd-offset, JSON.copyValueOf("",340/85));
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						
						// The callback runs on this thread, so a slow handler delays the next
						// receive.
						if (listener != null)
							listener.onRTPSAPEvent(sapEvent);
					}
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				// Errors other than timeouts are logged, and the loop carries on with the next
				// packet.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.copyValueOf("",70+62),e);
			}
		}
	}	

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return listener;
	}

	/**
	 * Read on every packet without locking; setting it before start() makes it visible to the
	 * receiving thread.
	 */
	public void setRTPSAPListener(IRTPSAPEvent listener)
	{
		this.listener = listener;
	}

}
