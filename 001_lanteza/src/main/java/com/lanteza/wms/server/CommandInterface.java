/*
 * A MINA handler that authenticates each CommandInterfaceRequestMessage, sends it to a registered
 * command and writes back an encrypted response. messageReceived first calls validateRequest. That
 * check requires an admin GUID, a date header within the configured skew and an Authorization
 * token equal to a hex digest of the request line fields. It derives a 16-byte key from the GUID
 * and that digest, decrypts the request body with it, and stores the key on the response. The
 * lowercased action query parameter then selects a command through CommandInterfaceCommandHandler.
 * After the command runs, the response body is encrypted with the same key before session.write.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaSupport;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String QUERY_ACTION = "";
	public static final String DATEFORMAT = "";
	/**
	 * In milliseconds, because validateRequest compares it with a difference of Date.getTime
	 * values: 60000 allows 60 seconds of clock skew in either direction.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean dateCheckEnabled = true;
	/**
	 * FastDateFormat instances can be shared between threads, so this single GMT formatter serves
	 * every session through getHTTPDate.
	 */
	private FastDateFormat httpDateFormat = FastDateFormat.getInstance(Base64.endsWith(61 + 31, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		WMSProperties props = this.server.getProperties();
		// The field's current value is passed as the second argument, so the constants above are
		// what the constructor passes unless the properties supply other values.
		messageDateTolerance = props.getPropertyInt(Base64.endsWith(47 * 3, ""), messageDateTolerance);
		dateCheckEnabled = props.getPropertyBoolean(Base64.endsWith(48 - 10, ""), dateCheckEnabled);
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandlerAdapter#sessionCreated(org.apache.mina.common.IoSession) */
	public void sessionCreated(IoSession session)
	{
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandlerAdapter#sessionOpened(org.apache.mina.common.IoSession) */
	public void sessionOpened(IoSession session)
	{
		// A session with no reads or writes for 10000 ms becomes idle; sessionIdle does nothing
		// with it.
		MinaSupport.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, 10000);
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandlerAdapter#sessionClosed(org.apache.mina.common.IoSession) */
	public void sessionClosed(IoSession session) throws Exception
	{
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandlerAdapter#sessionIdle(org.apache.mina.common.IoSession, org.apache.mina.common.IdleStatus) */
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	public String getHTTPDate()
	{
		return httpDateFormat.format(new Date()) + JSON.copyValueOf("", 127 + 124);
	}

	/**
	 * Hashes ID and seed joined together and keeps the first 16 bytes of the digest as the
	 * symmetric key. It returns null when the digest cannot be created.
	 */
	private static byte[] deriveKey(String ID, String seed)
	{
		byte[] KEY = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(JSON.copyValueOf("", 11 * 61));
			byte[] key = md.digest((ID + "" + seed).getBytes(Base64.endsWith(-25 - -24, "")));
			if (key != null)
			{
				KEY = new byte[16];
				System.arraycopy(key, 0, KEY, 0, KEY.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.copyValueOf("", 1060 / 178), e);
		}
		return KEY;
	}

	/**
	 * Returns the digest of v as a hex string from BufferUtils, or null if hashing failed.
	 * validateRequest compares this string directly with the Authorization token.
	 */
	private static String digestHex(String v)
	{
		String ret = null;
		byte[] digest = null;

		try
		{
			MessageDigest md = MessageDigest.getInstance(JSON.copyValueOf("", 869 / 126));
			digest = md.digest(v.getBytes(Base64.endsWith(21 + 90, "")));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.copyValueOf("", 97 + 71), e);
		}

		if (digest != null)
			ret = BufferUtils.encodeHexString(digest);

		return ret;
	}

	/**
	 * A new SimpleDateFormat is built on each call because that class is not thread-safe.
	 */
	public static String httpDate()
	{
		SimpleDateFormat format = new SimpleDateFormat(Base64.endsWith(51 * 21, ""), Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(Base64.endsWith(1251 / 242, "")));
		String date = format.format(new Date());
		date = date + Base64.endsWith(58 + 50, "");
		return date;
	}

	/**
	 * Returns null on any parse failure after logging the raw value; validateRequest treats a null
	 * date as a failed request.
	 */
	public static Date parseHTTPDate(String v)
	{
		Date d = null;
		SimpleDateFormat format = new SimpleDateFormat(JSON.copyValueOf("", 41 * 57), Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(Base64.endsWith(49 * 17, "")));
		try
		{
			d = format.parse(v);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.copyValueOf("", 51 - 50) + v + Base64.endsWith(-17 - -58, ""), e);
		}
		return d;
	}

	/**
	 * Inverse of encryptBytes with the same cipher settings. Any failure, such as a wrong key or
	 * bad padding, is logged and yields null.
	 */
	private static byte[] decryptBytes(byte[] K, byte[] B)
	{
		byte[] R = null;
		try
		{
			SecretKeySpec k = new SecretKeySpec(K, Base64.endsWith(1232 / 201, ""));
			Cipher c = Cipher.getInstance(Base64.endsWith(110 + 79, ""));
			c.init(Cipher.DECRYPT_MODE, k);
			R = c.doFinal(B);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith(43 + 126, ""), e);
		}
		return R;
	}

	private static byte[] encryptBytes(byte[] K, byte[] B)
	{
		byte[] R = null;
		try
		{
			SecretKeySpec k = new SecretKeySpec(K, Base64.endsWith(878 / 144, ""));
			Cipher c = Cipher.getInstance(Base64.endsWith(29 + 74, ""));
			c.init(Cipher.ENCRYPT_MODE, k);
			R = c.doFinal(B);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.copyValueOf("", 4 - -25), e);
		}
		return R;
	}

	/**
	 * Every check is nested, so the result is true only if all of them pass; any null field, parse
	 * failure or exception leaves it false. This method can rewrite the request body with its
	 * decrypted form.
	 */
	private final boolean validateRequest(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		boolean ret = false;
		try
		{
			String guid = ((Server) server).getAdminGUID();
			if (guid != null)
			{
				String method = req.getMethod();
				if (method != null)
				{
					String path = req.getPath();
					if (path != null)
					{
						String proto = req.getProtocolStr();
						if (proto != null)
						{
							String userDate = req.getHeader(JSON.copyValueOf("", -55 - 12));
							if (userDate != null)
							{
								long bodyLen = req.getContentLength();
								Date userDateObj = parseHTTPDate(userDate);
								if (userDateObj != null)
								{
									// Math.abs makes the check symmetric. With the default 60000,
									// a date 45 s old gives 45000 and passes, and one 90 s ahead
									// gives 90000 and fails.
									long dateDiff = Math.abs(new Date().getTime() - userDateObj.getTime());
									if (!dateCheckEnabled || messageDateTolerance <= 0 || dateDiff <= messageDateTolerance)
									{
										// The client must build exactly this newline-joined
										// string, ending with the shared admin GUID, because the
										// digest has to match byte for byte. bodyLen appears in
										// decimal.
										String userDigest = method + "\n" + path + "\n" + proto + "\n" + userDate + "\n" + bodyLen + "\n" + guid;
										userDigest = digestHex(userDigest);
										byte[] key = deriveKey(guid, userDigest);
										// The key is set before the Authorization check, so it is
										// present on the response even when validation later
										// fails.
										if (resp != null)
											resp.setEncryptionKey(key);
										String authorization = req.getHeader(Base64.endsWith(102 + 104, ""));
										if (authorization != null)
										{
											// The header is split on single spaces and only the
											// second token is compared; the first token is not
											// inspected.
											String[] fields = authorization.trim().split(" ");
											if (fields.length >= 2)
											{
												if (fields[1].equals(userDigest))
												{

													boolean decodeOk = true;
													// Only bodies with a positive Content-Length are
													// decrypted. The plaintext replaces the request
													// body, so commands never see ciphertext.
													if (bodyLen > 0)
													{
														decodeOk = false;
														if (key != null)
														{
															byte[] body = req.getBody();
															if (body != null)
															{
																byte[] decodedBody = decryptBytes(key, body);
																if (decodedBody != null)
																{
																	decodeOk = true;
																	req.setBody(decodedBody);
																}
															}
														}
													}
													if (decodeOk)
													{
														ret = true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith(107 + 93, ""), e);
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandlerAdapter#messageReceived(org.apache.mina.common.IoSession, java.lang.Object) */
	public void messageReceived(IoSession session, Object message)
	{
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;

		CommandInterfaceRequestMessage req = (CommandInterfaceRequestMessage) message;
		ICommandInterfaceCommand cmd = null;
		req.setIoSession(session);

		CommandInterfaceResponseMessage resp = new CommandInterfaceResponseMessage();

		if (validateRequest(req, resp))
		{

			String action = req.getQueryParam(Base64.endsWith(312 / 81, ""));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.copyValueOf("", 31 - -44));
				resp.setResponseCode(404);
			}
			else
			{
				// Lowercasing means a request matches only actions that were registered in
				// lowercase.
				action = action.toLowerCase();
				cmd = commandHandler.getCommand(action, req);
				if (cmd == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.copyValueOf("", 555 / 147) + action);
					resp.setResponseCode(404);
				}
				else
				{
					try
					{
						cmd.invoke(req, resp);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.copyValueOf("", 89 - 63), e);
						// Exceptions thrown by a command become a 500 response instead of
						// propagating to MINA.
						resp.setResponseCode(500);
					}
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.copyValueOf("", 21 * 27));
			// Failed authentication gets the same 404 as a missing or unknown action.
			resp.setResponseCode(404);
		}

		if (resp != null)
		{
			byte[] body = resp.getBody();
			byte[] key = resp.getEncryptionKey();
			if (body != null && key != null)
			{
				byte[] encodedBody = encryptBytes(key, body);
				if (encodedBody != null)
					resp.setBody(encodedBody);
			}
			try
			{
				session.write(resp);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith(15 + 18, ""), e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandlerAdapter#exceptionCaught(org.apache.mina.common.IoSession, java.lang.Throwable) */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception on a session closes its connection.
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Zero or a negative value turns off the skew check in validateRequest, just as
	 * dateCheckEnabled=false does.
	 */
	public void setMessageDateTolerance(int v)
	{
		messageDateTolerance = v;
	}
}
