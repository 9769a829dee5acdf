/*
 * Abstract packetizer base whose constructor fills the inherited baseType field.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

abstract public class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		baseType = JSON.copyValueOf("", 1-(-44));
	}

}
