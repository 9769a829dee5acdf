package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake. After the one byte version each side sends a 1536 byte block: 4 bytes
 * time, 4 bytes version, 1528 bytes of random data; then each side echoes the other's block.
 * When the version is not zero the block carries a 32 byte HMAC-SHA256 digest inside one of its
 * two 764 byte halves (scheme 0: digest half first, its offset taken from bytes 8-11; scheme 1:
 * key half first, digest offset taken from bytes 772-775), and the echo is replaced by a block
 * whose last 32 bytes are a digest keyed with the digest of the other side.
 * <p>
 * The keys come from the server at start up (magicStrServer, magicStrPlayer and clientMagicKey:
 * the server key is magicStrServer, the player key magicStrPlayer, each followed by
 * clientMagicKey in its long form). Without keys the plain handshake is used: version zero and
 * plain echoes, which every client accepts.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;

	/**
	 * These are set before initHandshake; the blocks built there keep the keys of that call, so
	 * changing a key needs initHandshake again.
	 */
	public static byte[] clientMagicKey = null;
	public static String magicStrServer = null;
	public static String magicStrPlayer = null;
	public static String dhpKeyStr = null;

	/** Diffie-Hellman prime and generator of the encrypted handshake. */
	public static BigInteger pHandshake = null;
	public static BigInteger gHandshake = BigInteger.valueOf(2);

	public static IRTMPTransportSecureHandshakeProvider rtmpTransportSecureHandshakeProvider = null;

	/** Server block (S1) for clients. */
	public static byte[] clientHandshakeRTMPFMS3 = new byte[HANDSHAKE_SIZE];
	/** Server block (S1) for clients that speak the framing of WOWZSession. */
	public static byte[] clientHandshakeRTMPFMS3_wowz1 = new byte[HANDSHAKE_SIZE];
	/** Client block (C1) this server sends when it connects to another server. */
	public static byte[] clientHandshakeRTMPFLASH10 = new byte[HANDSHAKE_SIZE];
	/** Client block (C1) that announces the framing of WOWZSession. */
	public static byte[] clientHandshakeRTMPFLASH10_wowz1 = new byte[HANDSHAKE_SIZE];

	/**
	 * Written into bytes 4-7 only when the matching key exists; without a key those bytes stay
	 * zero.
	 */
	private static final byte[] SERVER_VERSION = {3, 5, 1, 1};
	private static final byte[] PLAYER_VERSION = {10, 0, 32, 18};

	private static SecureRandom random = new SecureRandom();

	/**
	 * Builds the handshake blocks from the keys set by the server.
	 */
	public static synchronized void initHandshake()
	{
		try
		{
			// Bad hex text is logged and pHandshake keeps its previous value; the blocks are still
			// built.
			if (dhpKeyStr != null && dhpKeyStr.length() > 0)
				pHandshake = new BigInteger(dhpKeyStr, 16);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.initHandshake: " + e.toString());
		}

		byte[] serverKey = getServerKey(false);
		byte[] playerKey = getPlayerKey(false);

		// Version zero marks a plain block, so it carries no digest when there is no server key.
		clientHandshakeRTMPFMS3 = createHandshakeBlock(serverKey == null ? null : SERVER_VERSION);
		if (serverKey != null)
			setDigest(clientHandshakeRTMPFMS3, 0, getDigestOffset(clientHandshakeRTMPFMS3, 0, 0), serverKey);

		clientHandshakeRTMPFMS3_wowz1 = createHandshakeBlock(null);
		// The framing version is written over the random data and the block is not signed.
		WOWZUtils.setFramingVersion(clientHandshakeRTMPFMS3_wowz1, 0, WOWZUtils.FRAMING_VERSION);

		clientHandshakeRTMPFLASH10 = createHandshakeBlock(playerKey == null ? null : PLAYER_VERSION);
		if (playerKey != null)
			setDigest(clientHandshakeRTMPFLASH10, 0, getDigestOffset(clientHandshakeRTMPFLASH10, 0, 0), playerKey);

		clientHandshakeRTMPFLASH10_wowz1 = createHandshakeBlock(null);
		WOWZUtils.setFramingVersion(clientHandshakeRTMPFLASH10_wowz1, 0, WOWZUtils.FRAMING_VERSION);
	}

	/**
	 * The version byte the server answers with: the client's encryption type (6) when an
	 * encryption provider takes it, otherwise 3 (plain RTMP).
	 */
	public static byte getServerHandshakeType(byte clientHandshakeType)
	{
		// Type 3 is always answered as plain RTMP, even when a provider is set.
		if (clientHandshakeType != 3 && rtmpTransportSecureHandshakeProvider != null)
			return rtmpTransportSecureHandshakeProvider.getServerHandshakeType(clientHandshakeType);
		return 3;
	}

	/**
	 * Finds the digest in a client block (C1) at offset. Returns its offset inside the block, or
	 * 0 when the block carries no digest that checks out with the player key.
	 */
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		byte[] playerKey = getPlayerKey(false);
		if (playerKey == null)
			return 0;
		// Scheme 0 is tried first. Digest offsets are at least 12, so 0 is free to mean no digest.
		for (int scheme = 0; scheme < 2; scheme++)
		{
			int digestOffset = getDigestOffset(data, offset, scheme);
			byte[] expected = calculateDigest(data, offset, digestOffset, playerKey);
			if (expected != null && equals(expected, 0, data, offset+digestOffset, DIGEST_SIZE))
				return digestOffset;
		}
		return 0;
	}

	/**
	 * Builds the server's answer (S2) to a client block (C1) at offset: a plain echo when the
	 * client block has no digest (digestOffset 0), otherwise random data signed with a key
	 * derived from the client's digest.
	 */
	public static byte[] generateServerHandshake(byte[] data, int offset, int digestOffset, boolean encrypted)
	{
		byte[] serverFullKey = getServerKey(true);
		// A missing long server key falls back to the echo even when the client signed its block.
		if (digestOffset <= 0 || serverFullKey == null)
		{
			byte[] echo = new byte[HANDSHAKE_SIZE];
			// data must hold 1536 bytes from offset.
			System.arraycopy(data, offset, echo, 0, HANDSHAKE_SIZE);
			return echo;
		}
		return signResponse(data, offset+digestOffset, serverFullKey);
	}

	/**
	 * Builds the server block (S1) of an encrypted connection: the server block with the key
	 * exchange of the encryption provider put in, signed again.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int digestOffset, boolean encrypted)
	{
		byte[] serverHandshake = new byte[HANDSHAKE_SIZE];
		// A copy, so the provider's writes never reach the shared block.
		System.arraycopy(clientHandshakeRTMPFMS3, 0, serverHandshake, 0, HANDSHAKE_SIZE);
		if (encrypted && rtmpTransportSecureHandshakeProvider != null)
		{
			// the provider reads the client's key from the half that does not hold the digest:
			// 1 when the digest is in the first half (scheme 0), 0 when it is in the second
			int serverVersion = (digestOffset > 0 && digestOffset < 772) ? 1 : 0;
			rtmpTransportSecureHandshakeProvider.generateServerHandshake(serverHandshake, client, data, offset, serverVersion);
			byte[] serverKey = getServerKey(false);
			if (serverKey != null)
				setDigest(serverHandshake, 0, getDigestOffset(serverHandshake, 0, 0), serverKey);
		}
		// Without encryption or a provider this is an unchanged copy of the plain block.
		return serverHandshake;
	}

	/**
	 * Builds this server's answer (C2) when it connects to another server. data holds S0, S1 and
	 * S2 (S1 at offset). The answer is an echo of S1 unless S1 carries a digest that checks out
	 * with the server key.
	 */
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		byte[] serverKey = getServerKey(false);
		byte[] playerFullKey = getPlayerKey(true);
		// All four version bytes zero means a plain block: no digest is looked for and the echo is
		// sent.
		boolean hasVersion = data[offset+4] != 0 || data[offset+5] != 0 || data[offset+6] != 0 || data[offset+7] != 0;
		if (hasVersion && serverKey != null && playerFullKey != null)
		{
			for (int scheme = 0; scheme < 2; scheme++)
			{
				int digestOffset = getDigestOffset(data, offset, scheme);
				// The server's block is checked with the short server key; the answer is signed
				// with the long player key.
				byte[] expected = calculateDigest(data, offset, digestOffset, serverKey);
				if (expected != null && equals(expected, 0, data, offset+digestOffset, DIGEST_SIZE))
					return signResponse(data, offset+digestOffset, playerFullKey);
			}
		}
		byte[] echo = new byte[HANDSHAKE_SIZE];
		System.arraycopy(data, offset, echo, 0, HANDSHAKE_SIZE);
		return echo;
	}

	/**
	 * Builds this server's answer (C2) to a server that speaks the framing of WOWZSession: an echo of S1.
	 */
	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		byte[] echo = new byte[HANDSHAKE_SIZE];
		System.arraycopy(data, offset, echo, 0, HANDSHAKE_SIZE);
		return echo;
	}

	private static byte[] createHandshakeBlock(byte[] version)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		// time zero
		block[0] = 0;
		block[1] = 0;
		block[2] = 0;
		block[3] = 0;
		for (int i = 0; i < 4; i++)
			block[4+i] = version == null ? 0 : version[i];
		return block;
	}

	/**
	 * Offset of the digest inside a block for the given scheme.
	 */
	private static int getDigestOffset(byte[] data, int offset, int scheme)
	{
		// Scheme 1 example: bytes 772-775 all 255 sum to 1020; 1020 % 728 = 292, plus 776 gives
		// 1068.
		int base = scheme == 0 ? 8 : 772;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += data[offset+base+i] & 0xFF;
		return (sum % 728) + base + 4;
	}

	/**
	 * HMAC-SHA256 over the block without its digest bytes.
	 */
	private static byte[] calculateDigest(byte[] data, int offset, int digestOffset, byte[] key)
	{
		// 1504 bytes: the block with its 32 digest bytes cut out. digestOffset plus 32 must not
		// pass 1536.
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(data, offset, message, 0, digestOffset);
		System.arraycopy(data, offset+digestOffset+DIGEST_SIZE, message, digestOffset, HANDSHAKE_SIZE-digestOffset-DIGEST_SIZE);
		return hmacSHA256(key, message, 0, message.length);
	}

	private static void setDigest(byte[] block, int offset, int digestOffset, byte[] key)
	{
		byte[] digest = calculateDigest(block, offset, digestOffset, key);
		if (digest != null)
			System.arraycopy(digest, 0, block, offset+digestOffset, DIGEST_SIZE);
	}

	/**
	 * Random block whose last 32 bytes sign the rest, keyed with HMAC(key, peer digest).
	 */
	private static byte[] signResponse(byte[] data, int peerDigestPos, byte[] key)
	{
		byte[] response = new byte[HANDSHAKE_SIZE];
		random.nextBytes(response);
		byte[] tempKey = hmacSHA256(key, data, peerDigestPos, DIGEST_SIZE);
		// When HMAC fails the block goes out unsigned, and the peer's check of it fails.
		if (tempKey == null)
			return response;
		// The signature covers the first 1504 bytes and takes the last 32.
		byte[] signature = hmacSHA256(tempKey, response, 0, HANDSHAKE_SIZE-DIGEST_SIZE);
		if (signature != null)
			System.arraycopy(signature, 0, response, HANDSHAKE_SIZE-DIGEST_SIZE, DIGEST_SIZE);
		return response;
	}

	private static byte[] hmacSHA256(byte[] key, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmacSHA256: " + e.toString());
		}
		// Callers treat null as no digest or an unsigned block.
		return null;
	}

	private static boolean equals(byte[] a, int aOffset, byte[] b, int bOffset, int len)
	{
		// A b too short for the compare gives false instead of an exception; a's bounds are not
		// checked.
		if (b.length < bOffset+len)
			return false;
		for (int i = 0; i < len; i++)
		{
			if (a[aOffset+i] != b[bOffset+i])
				return false;
		}
		return true;
	}

	private static byte[] getServerKey(boolean full)
	{
		return getKey(magicStrServer, full);
	}

	private static byte[] getPlayerKey(boolean full)
	{
		return getKey(magicStrPlayer, full);
	}

	/**
	 * The key text, followed by clientMagicKey for the long form. Null when the keys are missing.
	 */
	private static byte[] getKey(String keyStr, boolean full)
	{
		if (keyStr == null || keyStr.length() == 0)
			return null;
		// getBytes uses the platform's default charset, which only matters for non-ASCII key text.
		byte[] text = keyStr.getBytes();
		if (!full)
			return text;
		// No long key without clientMagicKey, so the callers that need one fall back to the echo.
		if (clientMagicKey == null || clientMagicKey.length == 0)
			return null;
		byte[] key = new byte[text.length + clientMagicKey.length];
		System.arraycopy(text, 0, key, 0, text.length);
		System.arraycopy(clientMagicKey, 0, key, text.length, clientMagicKey.length);
		return key;
	}
}
