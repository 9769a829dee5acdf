package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/**
 * STUN messages (RFC 5389) as an ICE peer sends them: attributes whose values are padded to four bytes.
 */
public class STUNMessageTest
{
	/** A binding request with an ICE username of 9 bytes (3 bytes of padding), a priority and a fingerprint. */
	private static byte[] bindingRequest()
	{
		STUNMessage request = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST);
		request.addAttributeUsername("abcd:efgh");
		request.addAttributePriority(0x123456);
		request.addAttributeFingerprint();
		return request.serialize();
	}

	@Test
	public void parsesTheAttributesAfterAUsernameOfUnalignedLength()
	{
		byte[] data = bindingRequest();
		assertTrue(STUNMessage.isSTUNMessage(data, 0, data.length));

		List<STUNMessageAttribute> attributes = STUNMessage.parseSTUNMessage(data, 0, data.length).getAttributes();
		assertEquals(3, attributes.size());
		assertEquals("abcd:efgh", new String(attributes.get(0).getValue()));
		assertEquals(STUNMessage.STUN_ATTR_PRIORITY, attributes.get(1).getType());
		assertArrayEquals(new byte[] { 0x6e, 0x12, 0x34, 0x56 }, attributes.get(1).getValue());
		assertEquals(STUNMessage.STUN_ATTR_FINGERPRINT, attributes.get(2).getType());
	}

	@Test
	public void checksTheFingerprintAfterAUsernameOfUnalignedLength()
	{
		byte[] data = bindingRequest();
		assertTrue(STUNMessage.isSTUNMessageValid(data, 0, data.length, "pw"));

		data[data.length - 1] ^= 1; // one bit of the fingerprint changed on the way
		assertFalse(STUNMessage.isSTUNMessageValid(data, 0, data.length, "pw"));
	}
}
