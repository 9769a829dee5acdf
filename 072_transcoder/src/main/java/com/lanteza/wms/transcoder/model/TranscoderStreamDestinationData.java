/*
 * Data part of a destination: it stores only its owner in the base class, and its toString prints
 * one fixed piece of text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append(Base64.indexOf(418/72, ""));

		return sbuf.toString();
	}
	
}
