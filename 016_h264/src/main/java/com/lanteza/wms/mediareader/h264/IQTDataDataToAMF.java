package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns one sample of a data (text or AMF) track into the serialized AMF data packet body.
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long sample, QTAtomtrak trak, byte[] data, int offset, int maxlength);
}
