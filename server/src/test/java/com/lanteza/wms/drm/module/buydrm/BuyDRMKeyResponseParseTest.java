package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The key server's answer is read by BuyDRMUtils.fastGetXMLValue: a value counts only when it lies
 * inside the named parent element.
 */
public class BuyDRMKeyResponseParseTest
{
	private static final String OPEN = "<KeyResponse>";
	private static final String CLOSE = "</KeyResponse>";

	@Test
	public void valueIsTakenFromInsideItsParentOnly()
	{
		StringBuilder xml = new StringBuilder("<Root><KeyResponse><KeyId> 1234-abcd </KeyId></KeyResponse><KeyId>outside</KeyId></Root>");
		// The spaces around the value are trimmed, and the KeyId after the parent's end is not
		// taken.
		assertEquals("1234-abcd", BuyDRMUtils.fastGetXMLValue(xml, OPEN, CLOSE, "<KeyId>", "</KeyId>"));

		// the element after the parent's end does not count
		StringBuilder late = new StringBuilder("<Root><KeyResponse><Other/></KeyResponse><KeyId>outside</KeyId></Root>");
		assertNull(BuyDRMUtils.fastGetXMLValue(late, OPEN, CLOSE, "<KeyId>", "</KeyId>"));

		// no parent, or a parent that is never closed
		assertNull(BuyDRMUtils.fastGetXMLValue(new StringBuilder("<KeyId>x</KeyId>"), OPEN, CLOSE, "<KeyId>", "</KeyId>"));
		// The value is found but no closing tag follows, so nothing is returned.
		assertNull(BuyDRMUtils.fastGetXMLValue(new StringBuilder("<KeyResponse><KeyId>x</KeyId>"), OPEN, CLOSE, "<KeyId>", "</KeyId>"));
	}
}
