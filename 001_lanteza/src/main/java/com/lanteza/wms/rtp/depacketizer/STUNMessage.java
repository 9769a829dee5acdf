/*
 * Builds, serializes, parses and checks STUN messages: a 20-byte header holding the type, length,
 * magic cookie and 12-byte transaction ID, followed by type-length-value attributes. A message is
 * built by adding attributes in order and then calling serialize. The integrity and fingerprint
 * helpers each serialize the message as it stands at call time, so any attribute added after them
 * is not covered by their values. The attribute list is shared state guarded by one lock. The
 * static methods work on raw buffers: isSTUNMessage screens a packet, parseSTUNMessage rebuilds a
 * message from it, and isSTUNMessageValid rechecks its integrity and fingerprint attributes
 * against a password.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class STUNMessage
{
	/**
	 * Used as the logger key for the fingerprint results in isSTUNMessageValid.
	 */
	private static final Class<STUNMessage> selfClass = STUNMessage.class;

	public static final int STUN_BINDING_REQUEST = 0x0001;
	public static final int STUN_BINDING_INDICATION = 0x0011;
	public static final int STUN_BINDING_RESPONSE = 0x0101;
	public static final int STUN_BINDING_ERROR_RESPONSE = 0x0111;

	public static final int STUN_ATTR_MAPPED_ADDRESS = 0x0001;
	public static final int STUN_ATTR_USERNAME = 0x0006;
	public static final int STUN_ATTR_MESSAGE_INTEGRITY = 0x0008;
	public static final int STUN_ATTR_ERROR_CODE = 0x0009;
	public static final int STUN_ATTR_UNKNOWN_ATTRIBUTES = 0x000A;
	public static final int STUN_ATTR_REALM = 0x0014;
	public static final int STUN_ATTR_NONCE = 0x0015;
	public static final int STUN_ATTR_XOR_MAPPED_ADDRESS = 0x0020;
	public static final int STUN_ATTR_SOFTWARE = 0x8022;
	public static final int STUN_ATTR_ALTERNATE_SERVER = 0x8023;
	public static final int STUN_ATTR_FINGERPRINT = 0x8028;
	public static final int STUN_ATTR_RETRANSMIT_COUNT = 0xFF00;
	public static final int STUN_ATTR_PRIORITY = 0x0024;
	public static final int STUN_ATTR_USE_CANDIDATE = 0x0025;
	public static final int STUN_ATTR_ICE_CONTROLLED = 0x8029;
	public static final int STUN_ATTR_ICE_CONTROLLING = 0x802A;

	public static final int HEADER_SIZE = 20;
	public static final int TRANSACTIONID_SIZE = 12;

	/**
	 * Written at bytes 4 to 7 of every serialized header and required there by isSTUNMessage; its
	 * top 16 bits, 0x2112, also mask the port of an XOR address.
	 */
	public static final int MAGIC_COOKIE = 0x2112A442;
	
	public static final String HMAC_SHA1_ALGORITHM = "";
	/**
	 * XORed with the CRC32 of the message to form the fingerprint value, both when adding one and
	 * when checking one.
	 */
	public static final int STUN_FINGERPRINT_XOR_VALUE = 0x5354554e;
	
	public static final int ADDRESS_FAMILY_IPV4 = 0x0001;
	public static final int ADDRESS_FAMILY_IPV6 = 0x0002;
	
	/**
	 * Same value as the literal top byte that addAttributePriority puts into the priority word.
	 */
	public static final int ICE_TYPE_PREFERENCE_PRFLX = 0x6e;
	
	/**
	 * Kept in insertion order, which is the order serialize writes the attributes; only read or
	 * changed while holding lock.
	 */
	protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();
	protected Object lock = new Object();
	protected int msgType = 0;
	protected byte[] transactionId = null;
	
	/**
	 * Each instance has its own generator, used only when no transaction ID is supplied.
	 */
	protected SecureRandom rnd = new SecureRandom();
	
	/*
	 *  1                   2                   3
      0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
      |0 0|     STUN Message Type     |         Message Length        |
      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
      |                         Magic Cookie                          |
      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
      |                     Transaction ID (96 bits)                  |
      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	 */

	public STUNMessage()
	{
		initTransactionId();
	}

	public STUNMessage(int msgType)
	{
		this.msgType = msgType;
		initTransactionId();
	}

	/**
	 * Copies at most 12 bytes of the given ID, so a longer ID is cut and a shorter one leaves
	 * zeros: an 8-byte ID gives 4 trailing zero bytes. A null ID falls through to a random one.
	 */
	public STUNMessage(int msgType,byte transactionId[])
	{
		this.msgType = msgType;
		if(transactionId != null) {
			 this.transactionId = new byte[TRANSACTIONID_SIZE];
			 System.arraycopy(transactionId, 0, this.transactionId, 0, Math.min(this.transactionId.length,transactionId.length));
		}
		initTransactionId();
	}
	
	/**
	 * Fills a random 12-byte ID only if none is set yet, so it never overwrites an ID copied in by
	 * the constructor.
	 */
	private final void initTransactionId() {
		if(transactionId == null) {
			transactionId = new byte[TRANSACTIONID_SIZE];
			rnd.nextBytes(transactionId);
		}
	}
	
	/**
	 * Returns a copy taken under the lock, so callers can iterate while other threads keep adding
	 * attributes.
	 */
	public List<STUNMessageAttribute> getAttributes() {
		List<STUNMessageAttribute> retList = new ArrayList<STUNMessageAttribute>();
		synchronized(lock) {
			retList.addAll(attributes);
		}
		return retList;
	}

	/**
	 * The header size plus the sum of what each attribute reports as its length; serialize sizes
	 * its buffer from this.
	 */
	public int getLength()
	{
		int msgLength = HEADER_SIZE;
		synchronized(lock) {
			for(STUNMessageAttribute attributeItem:attributes) {
				msgLength += attributeItem.getLength();
			}
		}
		return msgLength;
	}
	
	public byte[] serialize()
	{
		int offset = 0;
		byte[] data = null;
		try
		{
			synchronized(lock) {
				// getLength takes the same lock again, which Java allows because monitors are
				// reentrant.
				data = new byte[getLength()];

				// Message Type
				BufferUtils.intToByteArray(msgType & 0x03FF, data, offset, 2);
				offset += 2;

				// Message Length. Does not include the size of the header
				BufferUtils.intToByteArray(data.length-HEADER_SIZE, data, offset, 2);
				offset += 2;

				// Magic Cookie
				BufferUtils.intToByteArray(MAGIC_COOKIE, data, offset, 4);
				offset += 4;

				// Transaction ID
				System.arraycopy(transactionId, 0, data, offset, transactionId.length);
				offset += transactionId.length;
				
				// Each attribute writes itself at the offset and returns where the next one
				// starts.
				for(STUNMessageAttribute attributeItem:attributes) {
					offset = attributeItem.serialize(data, offset);
				}
			}
		}
		catch (Exception e)
		{
			// On any exception the error is logged and the array is returned as far as it had been
			// filled.
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.endsWith(18 - -11, ""), e);
		}
		return data;
	}


	public void addAttribute(int attrType,byte []attrValue)
	{
		STUNMessageAttribute attribute = new STUNMessageAttribute(attrType, attrValue);
		synchronized(lock) {
			attributes.add(attribute);
		}
	}

	public void addAttribute(int attrType)
	{
		STUNMessageAttribute attribute = new STUNMessageAttribute(attrType);
		synchronized(lock) {
			attributes.add(attribute);
		}
	}
	

	/*
	 *    0                   1                   2                   3
      0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
      |0 0 0 0 0 0 0 0|    Family     |         X-Port                |
      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
      |                X-Address (Variable)
      +-+-+-+-+-+-+-+-+
	 */
	public void addAttributeMappedAddress(SocketAddress socketAddress,boolean xorAddress)
	{
		try
		{
			if(socketAddress instanceof InetSocketAddress)
			{
				InetSocketAddress inetAddress = (InetSocketAddress)socketAddress; 
				byte []inetAddressData = inetAddress.getAddress().getAddress();
				int port = inetAddress.getPort();
				if(inetAddressData != null)
				{
					int af = ADDRESS_FAMILY_IPV4;
					if(inetAddressData.length > 4)
						af = ADDRESS_FAMILY_IPV6;
					
					int addressLen = 4;
					if(af == ADDRESS_FAMILY_IPV6)
						addressLen = 16;
						
					byte[] attrValue = new byte[4 + addressLen]; 
					
					int offset = 0;
					
					if(xorAddress)
					{
						// Port 5000 (0x1388) becomes 0x329A.
						port = port^0x2112;
						byte []magicCookie = BufferUtils.intToByteArray(MAGIC_COOKIE);
						switch(af)
						{
						case ADDRESS_FAMILY_IPV4:
							// The four IPv4 bytes are XORed with the four cookie bytes.
							for(int x=0;x < Math.min(magicCookie.length, inetAddressData.length);x++)
								inetAddressData[x]=(byte)(inetAddressData[x]^magicCookie[x]);
							break;
						case ADDRESS_FAMILY_IPV6:
							int x;
							// For IPv6, the first 4 address bytes are XORed with the cookie and
							// the remaining 12 with the transaction ID, so the result depends on
							// this message's ID.
							for(x=0;x < Math.min(magicCookie.length, inetAddressData.length);x++)
								inetAddressData[x]=(byte)(inetAddressData[x]^magicCookie[x]);
							int y=0;
							for(;x < inetAddressData.length && y < transactionId.length;x++,y++)
								inetAddressData[x]=(byte)(inetAddressData[x]^transactionId[y]);
							break;
						}
					}
					
					BufferUtils.intToByteArray(af, attrValue, offset,2);
					offset += 2;
					BufferUtils.intToByteArray(port, attrValue, offset,2);
					offset += 2;
					// The address bytes at this point are already XORed when xorAddress is set,
					// and they fill the value after the 2-byte family and 2-byte port.
					System.arraycopy(inetAddressData, 0, attrValue, offset,Math.min(inetAddressData.length,addressLen));
					if(xorAddress)
						this.addAttribute(STUN_ATTR_XOR_MAPPED_ADDRESS,attrValue);
					else
						this.addAttribute(STUN_ATTR_MAPPED_ADDRESS,attrValue);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.endsWith(1369 / 226, ""), e);
		}
	}

	/**
	 * The message is serialized with its length field raised by 24, the 4-byte attribute header
	 * plus the 20-byte value this length assumes, so the MAC covers a header that already counts
	 * the integrity attribute. The MAC is then appended as the last attribute; the message's
	 * stored attributes are not changed by the length patch.
	 */
	public void addAttributeMessageIntegrity(byte[] key)
	{
		try
		{
			SecretKeySpec signingKey = new SecretKeySpec(key,JSON.copyValueOf("", 55 * 7));
			Mac mac =  Mac.getInstance(JSON.copyValueOf("", 17 + 7));
			mac.init(signingKey);
			byte []attrValue = serialize();
			
			// CHANGE THE LENGTH OF THE MESSAGE TO INCLUDE THE LENGTH OF THE MESSAGE INTEGRITY ATTRIBUTE
			int msgLength = BufferUtils.byteArrayToInt(attrValue, 2, 2);
			msgLength += 24;
			BufferUtils.intToByteArray(msgLength, attrValue, 2, 2);
			
			byte []hmac = mac.doFinal(attrValue);
			this.addAttribute(STUN_ATTR_MESSAGE_INTEGRITY,hmac);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.copyValueOf("", -59 - 2), e);
		}
	}

	/**
	 * Like addAttributeMessageIntegrity, but the length is raised by 8 (a 4-byte header plus a
	 * 4-byte CRC). The CRC32 of the patched bytes is XORed with the fingerprint constant and
	 * written into four bytes.
	 */
	public void addAttributeFingerprint()
	{
		try
		{
			byte []attrValue = serialize();

			// CHANGE THE LENGTH OF THE MESSAGE TO INCLUDE THE LENGTH OF THE ATTRIBUTE
			int msgLength = BufferUtils.byteArrayToInt(attrValue, 2, 2);
			msgLength += 8;
			BufferUtils.intToByteArray(msgLength, attrValue, 2, 2);
			
			// CRC ON COMPLETE PACKET
			CRC32 crc = new CRC32();
			crc.update(attrValue);
			long crcValue = crc.getValue();
			// XOR 
			byte []fingerprint = new byte[4];
			BufferUtils.longToByteArray(crcValue^STUN_FINGERPRINT_XOR_VALUE, fingerprint, 0, fingerprint.length);
		
			this.addAttribute(STUN_ATTR_FINGERPRINT,fingerprint);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.copyValueOf("", 73 + 52), e);
		}
	}
	
	public void addAttributeUsername(String username)
	{
		try
		{
			// getBytes uses the platform default charset; a null username throws inside the try,
			// and the error is only logged.
			this.addAttribute(STUN_ATTR_USERNAME,username.getBytes());
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.copyValueOf("", 55 * 51), e);
		}
	}

	public void addAttributeICEControlled(byte []value)
	{
		try
		{
			this.addAttribute(STUN_ATTR_ICE_CONTROLLED,value);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.copyValueOf("", 5 * 19), e);
		}
	}

	// The top byte carries the prflx type preference, the low 24 bits the given priority
	public void addAttributePriority(int priority)
	{
		try
		{
			// A priority of 0x01FFFFFF loses its top byte and becomes 0x6EFFFFFF.
			addAttribute(STUN_ATTR_PRIORITY, BufferUtils.intToByteArray(((0x6e000000)|(priority & 0x00FFFFFF))));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.endsWith(50 + 84, ""), e);
		}
	}
	
	/*
     *    The following is the header format:

      0                   1                   2                   3
      0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     |0 0|     STUN Message Type     |         Message Length        |
     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     |                         Magic Cookie                          |
     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     |                     Transaction ID (96 bits)                  |
     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	 * 
	 */
	public static boolean isSTUNMessage(byte []data,int offset,int size)
	{
		boolean returnValue = false;
		if(size >= HEADER_SIZE)
		{
			if((data[offset+4] & 0xFF) == ((MAGIC_COOKIE >>> 24) & 0xFF) &&
			   (data[offset+5] & 0xFF) == ((MAGIC_COOKIE >>> 16) & 0xFF) &&
			   (data[offset+6] & 0xFF) == ((MAGIC_COOKIE >>> 8 ) & 0xFF) &&
			   (data[offset+7] & 0xFF) == (MAGIC_COOKIE & 0xFF) &&
			   size == (BufferUtils.byteArrayToInt(data, offset+2, 2) + HEADER_SIZE))
				returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Returns null for fewer than 20 bytes. Otherwise the type is taken from the first two bytes
	 * masked to 10 bits, and the ID from bytes 8 to 19. Attributes are read until less than a
	 * 4-byte header remains. An attribute whose value runs past size stops the loop, and the
	 * attributes read so far are kept. A zero-length attribute is stored with a null value.
	 */
	public static STUNMessage parseSTUNMessage(byte []data,int offset,int size)
	{
		STUNMessage message = null;
		
		if(size < HEADER_SIZE)
			return null;
		int msgType = BufferUtils.byteArrayToInt(data,offset,2) & 0x03FF;

		byte []transactionId = new byte[TRANSACTIONID_SIZE];
		System.arraycopy(data, offset+8, transactionId, 0, transactionId.length);
		
		message = new STUNMessage(msgType,transactionId);
		int attributeOffset = HEADER_SIZE;
		
		// attributeOffset counts from the start of the message, so it is compared with size, not
		// with offset plus size.
		while(attributeOffset+4 <= size)
		{
			int attrType = BufferUtils.byteArrayToInt(data,offset + attributeOffset,2); attributeOffset+=2;
			int attrLength = BufferUtils.byteArrayToInt(data,offset + attributeOffset,2); attributeOffset+=2;
			// make sure the attribute can fit in the remaining space
			if(attributeOffset + attrLength > size)
				break;
			
			byte [] attrValue = null;
			if(attrLength > 0)
			{
				attrValue = new byte[attrLength];
				System.arraycopy(data, offset + attributeOffset, attrValue, 0, attrValue.length);
			}
			message.addAttribute(attrType, attrValue);

			// values are padded to a multiple of four bytes
			attributeOffset += (attrLength + 3) & ~3;
		}

		return message;

	}
	
	/**
	 * Starts as true and only turns false on a failed check, so a message with neither attribute,
	 * or one under 24 bytes, counts as valid. A null password throws NullPointerException when an
	 * integrity attribute is present, because getBytes runs outside the try.
	 */
	public static boolean isSTUNMessageValid(byte []data,int offset,int size, String _password)
	{
		boolean valid = true;
	
		int attributeOffset = HEADER_SIZE;
	
		while(attributeOffset+4 <= size)
		{
			int attrType = BufferUtils.byteArrayToInt(data,offset + attributeOffset,2); attributeOffset+=2;
			int attrLength = BufferUtils.byteArrayToInt(data,offset + attributeOffset,2); attributeOffset+=2;
			// make sure the attribute can fit in the remaining space
			if(attributeOffset + attrLength > size)
				break;
			
			byte [] attrValue = new byte[attrLength];
			System.arraycopy(data, offset + attributeOffset, attrValue, 0, attrValue.length);
			if(attrType == STUN_ATTR_MESSAGE_INTEGRITY)
			{
				byte []key = _password.getBytes();
				try {
					SecretKeySpec signingKey = new SecretKeySpec(key,Base64.endsWith(114 - 45, ""));
					Mac mac =  Mac.getInstance(JSON.copyValueOf("", 167 / 38));
					mac.init(signingKey);
					
					// attributeOffset now points past this attribute's header, so msgData is every
					// byte before that header. With a 20-byte header and one 8-byte attribute
					// ahead, msgData is 28 bytes and the length written is 32 + 20 - 20 = 32,
					// which counts this attribute as the last one.
					byte []msgData = new byte[attributeOffset-4]; // SUBTRACT THE ATTRIBUTE FIELD AND LENGTH TOTAL BYTES
					System.arraycopy(data, offset, msgData, 0, msgData.length);
					// Only the low byte of the length field is rewritten.
					msgData[3] = (byte)(attributeOffset+attrLength-HEADER_SIZE);
					
					byte []hmac = mac.doFinal(msgData);
					if(Arrays.equals(hmac,attrValue))
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(JSON.copyValueOf("", 18 + 47));
					}
					else
					{
						valid = false;
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(Base64.endsWith(55 + 107, ""));
						System.out.println(Base64.endsWith(35 + 102, "")+DebugUtils.formatBytes(msgData));
						System.out.println(JSON.copyValueOf("", 14 + 86)+DebugUtils.formatBytes(hmac));
						System.out.println(Base64.endsWith(-9 - 51, "")+DebugUtils.formatBytes(attrValue));
					}
				} catch (Exception e) {
					valid = false;
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.copyValueOf("", 85 + 35), e);
				}
			}

			// Checked the same way as the integrity attribute, so the CRC covers every byte before
			// the fingerprint header, including any integrity attribute before it.
			if(attrType == STUN_ATTR_FINGERPRINT)
			{
				byte []msgData = new byte[attributeOffset-4]; // SUBTRACT THE ATTRIBUTE FIELD AND LENGTH TOTAL BYTES
				System.arraycopy(data, offset, msgData, 0, msgData.length);
				msgData[3] = (byte)(attributeOffset+attrLength-HEADER_SIZE);
				CRC32 crc = new CRC32();
				crc.update(msgData);
				byte []fingerprint = BufferUtils.longToByteArray(crc.getValue()^STUN_FINGERPRINT_XOR_VALUE, 4);
				if(Arrays.equals(fingerprint,attrValue))
				{
					WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith(54 + 61, ""));
				}
				else
				{
					valid = false;
					WMSLoggerFactory.getLogger(selfClass).info(JSON.copyValueOf("", 32 - -48));
					System.out.println(Base64.endsWith(26 + 43, "")+DebugUtils.formatBytes(fingerprint));
					System.out.println(JSON.copyValueOf("", 977 / 171)+DebugUtils.formatBytes(attrValue));
				}
				
			}
			// values are padded to a multiple of four bytes
			attributeOffset += (attrLength + 3) & ~3;
		}
		return valid;
	}
}
