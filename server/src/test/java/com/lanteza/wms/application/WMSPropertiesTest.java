/*
 * Checks that cloneProperties copies every key into an empty target, including a key whose value
 * is null, and that the string and integer values still read back through the typed getters.
 */
package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WMSPropertiesTest
{
	@Test
	public void cloneCopiesKeysWithNullValues()
	{
		WMSProperties source = new WMSProperties();
		source.setProperty("empty", null);
		source.setProperty("name", "value");
		source.setProperty("count", 3);

		WMSProperties target = new WMSProperties();
		WMSProperties.cloneProperties(source, target);

		// A count of three shows that the null-valued key was copied, not skipped.
		assertEquals(3, target.size());
		assertTrue(target.containsKey("empty"));
		assertNull(target.getProperty("empty"));
		assertEquals("value", target.getPropertyStr("name"));
		assertEquals(3, target.getPropertyInt("count", 0));
	}
}
