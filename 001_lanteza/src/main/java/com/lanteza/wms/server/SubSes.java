package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	/**
	 * The key length in bits is 128, so ENCKEYBYTELENGTH is 128 / 8 = 16 bytes.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;

	/**
	 * Cookies gathered across every processHeaders call on this session; a later value for the
	 * same name replaces the earlier one.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	/**
	 * Created lazily by generateNonce and then reused, so authorize always checks against the
	 * nonce that was handed out first.
	 */
	private String nonce = null;
	private boolean authenticated = false;

	// encryption
	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;

	private String serverNonce = null;
	private String serverRealm = null;

	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	/**
	 * Hex text of the full Diffie-Hellman secret, set by calculateEncryptionKey; until then
	 * getValidateResponse hashes the text "null".
	 */
	private String sharedSecret = null;

	private Date lastHeaderDate = null;

	/**
	 * The map key is the header name, and the null key holds the HTTP status line, as in
	 * HttpURLConnection.getHeaderFields. Returns an empty map for null input, and never returns
	 * null.
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> headerPragmas = new HashMap<String, String>();
		if (headers == null)
			return headerPragmas;

		List<String> dateFields = headers.get(Base64.endsWith(45*53, ""));

		if (dateFields != null && dateFields.size() > 0)
		{
			String dateString = dateFields.get(0);

			Date d = null;

			// A date that cannot be parsed is ignored, and the last good value in lastHeaderDate
			// is kept.
			try
			{
				d = DateUtils.parseDate(dateString, new String[] { JSON.copyValueOf("", 31 * 15) });
			}
			catch (Exception e)
			{
			}

			if (d != null)
				lastHeaderDate = d;
		}

		for (String headerHeader : headers.keySet())
		{
			for (String headerText : headers.get(headerHeader))
			{
				// Splits the status line at its first two spaces: "HTTP/1.1 200 OK" gives
				// "HTTP/1.1", "200" and "OK". A line with fewer than two spaces adds nothing.
				if (headerHeader == null)
				{
					int i1 = headerText.indexOf(" ");
					int i2 = headerText.indexOf(" ", i1 + 1);

					if (i1 >= 0 && i2 >= 0)
					{
						String rev = headerText.substring(0, i1);
						String code = headerText.substring(i1 + 1, i2);
						String descr = headerText.substring(i2 + 1);

						headerPragmas.put(Base64.endsWith(560/181, ""), rev);
						headerPragmas.put(JSON.copyValueOf("", 114 + 39), code);
						headerPragmas.put(Base64.endsWith(23-2, ""), descr);
					}
				}
				else if (headerHeader.equalsIgnoreCase(RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(11))))
				{
					String[] cookieValues = headerText.split(JSON.copyValueOf("", 32 + 85));
					if (cookieValues.length > 0)
					{
						int cVItr = cookieValues[0].indexOf("");
						String c0 = cookieValues[0].substring(0, cVItr).trim();
						String c1 = cookieValues[0].substring(cVItr + 1).trim();
						cookies.put(c0, c1);
					}
				}
				else if (headerHeader.equalsIgnoreCase(RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(10))))
				{
					String[] pragmaLines = HTTPUtils.splitPragmas(headerText);
					if (pragmaLines != null)
					{
						for (int i = 0; i < pragmaLines.length; i++)
						{
							String pragmaLine = pragmaLines[i];
							int pragmaIndex = pragmaLine.indexOf("");
							if (pragmaIndex >= 0)
							{
								String name = pragmaLine.substring(0, pragmaIndex).trim();
								String value = pragmaLine.substring(pragmaIndex + 1).trim();
								// Strips at most one quote from each end, so "abc" (with quotes)
								// is stored as abc.
								if (value.charAt(0) == '"')
									value = value.substring(1);
								if (value.charAt(value.length() - 1) == '"')
									value = value.substring(0, value.length() - 1);
								headerPragmas.put(name, value);
							}
						}
					}
				}
			}
		}

		return headerPragmas;
	}

	/**
	 * Only gives a useful hash after calculateEncryptionKey has set sharedSecret. Returns null if
	 * hashing throws.
	 */
	public String getValidateResponse(String serverNonce, String serverRealm)
	{
		String s = null;

		try
		{
			s = MD5DigestUtils.generateHash(serverNonce + "" + sharedSecret + "" + serverRealm);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(5*55, "") + e.toString());
		}

		return s;
	}

	public String generateNonce()
	{
		if (nonce == null)
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis() + "" + RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(3)));
		return nonce;
	}

	/**
	 * Hashes the given nonce with fixed text and the realm. Returns null if hashing throws.
	 */
	public String getAuhtorizeResponse(String serverNonce, String serverRealm)
	{
		String s = null;

		try
		{
			s = MD5DigestUtils.generateHash(serverNonce + "" + RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(3)) + "" + serverRealm);
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 37 - -22) + e.toString());
		}

		return s;
	}

	/**
	 * Hashes this session's own nonce, not one passed in, so generateNonce must run first. If
	 * anything throws, for example a null hashedServerNonce, authenticated keeps its previous
	 * value.
	 */
	public boolean authorize(String hashedServerNonce, String serverRealm)
	{
		try
		{
			authenticated = hashedServerNonce.equalsIgnoreCase(getAuhtorizeResponse(nonce, serverRealm));
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(118-18, "") + e.toString());
		}

		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/**
	 * Entries follow HashMap iteration order, which is unspecified, with a separator placed only
	 * between them.
	 */
	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();

		for (String cookieName : cookies.keySet())
		{
			String cookieValue = cookies.get(cookieName);
			if (sb.length() > 0)
				sb.append(Base64.endsWith(242/41, ""));
			sb.append(cookieName + "" + cookieValue);
		}

		return sb.toString();
	}

	/**
	 * Uses the generator g = 2 and a private value length of 1023 bits. Returns the public value Y
	 * as hex, or null if key generation fails; in that case keyPair keeps whatever value it had
	 * before.
	 */
	public String getDHKey()
	{
		String hexY = null;

		try
		{
			BigInteger dhP = new BigInteger(RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(1)), 16);
			BigInteger dhG = BigInteger.valueOf(2);
			int bitLength = 1023;

			DHParameterSpec dhSpec = new DHParameterSpec(dhP, dhG, bitLength);

			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(6)));
			keyGen.initialize(dhSpec);
			keyPair = keyGen.genKeyPair();

			DHPublicKey dhPublicKey = (DHPublicKey)keyPair.getPublic();

			hexY = BufferUtils.encodeHexString(BufferUtils.decodeHexString(dhPublicKey.getY().toString(16)));
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 92 + 34) + e.toString());
		}

		return hexY;
	}

	/**
	 * Needs getDHKey to have run first; otherwise keyPair is null and the exception is only
	 * printed. On any failure, encKeySpec is left as it was, and encode and decode keep returning
	 * null until a key exists.
	 */
	public void calculateEncryptionKey(String dhServerKey)
	{
		try
		{
			BigInteger dhP = new BigInteger(RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(1)), 16);
			BigInteger dhG = BigInteger.valueOf(2);

			BigInteger dhY = new BigInteger(dhServerKey, 16);

			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(6)));

			DHPublicKey dhPublicKey = (DHPublicKey)keyFactory.generatePublic(new DHPublicKeySpec(dhY, dhP, dhG));

			KeyAgreement keyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(6)));

			keyAgree.init(keyPair.getPrivate());

			keyAgree.doPhase(dhPublicKey, true);

			// The local sharedSecret array hides the field of the same name, which is why the next
			// line writes to this.sharedSecret.
			byte[] sharedSecret = keyAgree.generateSecret();

			this.sharedSecret = BufferUtils.encodeHexString(sharedSecret);

			// Only the first 16 bytes (ENCKEYBYTELENGTH) of the shared secret become the symmetric
			// key, and the rest is dropped.
			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(sharedSecret, 0, encKey, 0, encKey.length);

			KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(7)));

			keyGen.init(ENCKEYBITLENGTH);

			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 33 - 9) + e.toString());
		}

	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	/**
	 * Returns null if the hex text does not decode or if decryption fails.
	 */
	public byte[] decodeFromStr(String hexStr)
	{
		byte[] inArr = BufferUtils.decodeHexString(hexStr);

		if (inArr != null)
			return decode(inArr, 0, inArr.length);
		return null;
	}

	/**
	 * Returns null when no key exists yet or when the cipher throws, for example because of bad
	 * padding. A new Cipher is made on each call, so no cipher state carries over between calls.
	 */
	public byte[] decode(byte[] inArr, int off, int len)
	{
		if (encKeySpec == null)
			return null;

		byte outArr[] = null;

		try
		{
			Cipher decrCipher = Cipher.getInstance(RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(7)));

			decrCipher.init(Cipher.DECRYPT_MODE, encKeySpec);

			outArr = decrCipher.doFinal(inArr, off, len);
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("", 52 - 49) + e.toString());
		}

		return outArr;
	}

	/**
	 * Returns the ciphertext as hex, or null whenever encode returns null.
	 */
	public String encodeToStr(byte[] inArr, int off, int len)
	{
		String s = null;

		byte[] e = encode(inArr, off, len);
		if (e != null)
			s = BufferUtils.encodeHexString(e);

		return s;
	}

	/**
	 * Mirrors decode: null without a key or on any cipher error, and a new Cipher on each call.
	 */
	public byte[] encode(byte[] inArr, int off, int len)
	{

		if (encKeySpec == null)
			return null;

		byte outArr[] = null;

		try
		{
			Cipher encrCipher = Cipher.getInstance(RTMPRequestAdapter.decodeXorString(ModuleConnect.getNS(7)));

			encrCipher.init(Cipher.ENCRYPT_MODE, encKeySpec);

			outArr = encrCipher.doFinal(inArr, off, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(732/143, "") + e.toString());
		}

		return outArr;

	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * Stays null until some processHeaders call finds a date header that can be parsed.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
