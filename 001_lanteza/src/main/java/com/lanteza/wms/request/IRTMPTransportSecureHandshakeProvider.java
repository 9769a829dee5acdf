package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * Adds the key exchange of an encrypted RTMP connection (RTMPE) to the server's handshake block
 * and sets up the client's ciphers.
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Called only for client types other than 3; its result goes back as the version byte.
	 */
	public byte getServerHandshakeType(byte clientHandshakeType);

	/**
	 * serverVersion is 1 when the client's digest lies in the first half, otherwise 0.
	 */
	public void generateServerHandshake(byte[] serverHandshake, Client client, byte[] clientHandshake, int clientOffset, int serverVersion);
}
