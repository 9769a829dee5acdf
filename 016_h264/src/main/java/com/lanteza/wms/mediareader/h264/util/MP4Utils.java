/*
 * Parses an MP4 elementary stream descriptor box from a reader positioned at its version byte,
 * filling an ESDSData. parseESDSData walks the nested descriptors in order: the ES descriptor,
 * then the decoder config fields, then the optional decoder-specific bytes. Each descriptor header
 * is read by readDescriptorHeader as a tag byte plus a variable-length size. One 4-byte scratch
 * buffer is shared across these helpers.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

/** 
 * MP4 specific utility methods.
 */
public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;
	
	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;
		
		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}
	
	/**
	 * Size is big-endian, seven bits per byte, with the high bit meaning another byte follows, and
	 * at most four bytes are read. For example, bytes 0x81 0x10 give (1 << 7) | 0x10 = 144.
	 */
	static int readExpandableSize(IRandomAccessReader in, byte val[])
	{
		int size = 0;
		int b = 0;
		int i = 4;
			
		try {
			do
			{
				if (i-- == 0) return size;
			
				in.read(val, 0, 1);
				b = BufferUtils.byteArrayToInt(val, 0, 1);
				size = (size << 7) | (b & 0x7F);
				
			} 
			while ((b & 0x80) != 0);
		}
		catch(Exception e) {
			System.out.println(Base64.indexOf(59 * 21, "")+e.toString());
		}
		
		return size;
	}
	
	static MP4Descriptor readDescriptorHeader(IRandomAccessReader in, byte val[])
	{
		MP4Descriptor descr = null;
		int tag = 0;
		int len = 0;
		
		try {
			in.read(val, 0, 1);
			tag = BufferUtils.byteArrayToInt(val, 0, 1);
			len = readExpandableSize(in, val);
			descr = new MP4Descriptor(tag,len);
		}
		catch(Exception e) {
			System.out.println(Base64.indexOf(-28 - -8, "")+e.toString());
		}
		
		return descr;
	}	
	
	static ESDSData parseESDSData(IRandomAccessReader in)
	{
		ESDSData esdsData = new ESDSData();
		byte val[] = new byte[4];
		
		try {
			in.seek(in.getFilePointer() + 4); // skip version, flags
			
			MP4Descriptor descr = readDescriptorHeader(in,val);
			// With tag 0x03, three bytes are skipped (a two-byte id and a flags byte); otherwise
			// only two.
			if (descr.tag == MP4_TAG_ESDS_DESCRIPTOR) {
				in.seek(in.getFilePointer() + 3); // skip es id, flags
			}
			else {
				in.seek(in.getFilePointer() + 2); // skip es id
			}
			
			descr = readDescriptorHeader(in,val);
			if (descr.tag == MP4_TAG_CONFIG_DESCRIPTOR) {
				in.read(val, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(val, 0, 1);
				in.read(val, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(val, 0, 1);
				in.read(val, 0, 3);
				// The buffer size is a three-byte field, so only the first three bytes of val are
				// decoded.
				esdsData.bufferSize = BufferUtils.byteArrayToInt(val, 0, 3);
				in.read(val, 0, 4);
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(val);
				in.read(val, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(val);
				descr = readDescriptorHeader(in, val);
				// Decoder-specific data is copied only for tag 0x05 with a positive length, sized
				// exactly to descr.len.
				if (descr.tag == MP4_TAG_SPEC_DESCRIPTOR && descr.len > 0) {
					esdsData.specData = new byte[descr.len];
					in.read(esdsData.specData, 0, descr.len);
				}
			}
		}
		catch(Exception e) {
			System.out.println(Base64.indexOf(1045 / 152, "")+e.toString());
		}
		
		return esdsData;
	}
}
