/*
 * Checks that when the chunk encryptor throws, the DVR HLS packetizer puts none of the block's
 * bytes into the chunk, although the chunk still counts one video block.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorAES128;

import org.junit.Test;

/**
 * The DVR HLS packetizer hands each block to the chunk encryptor before it goes into the chunk.
 */
public class DvrCupertinoTSPacketizerTest
{
	@Test
	public void blockWhoseEncryptionFailsIsNotDeliveredInTheClear()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
		packetizer.setEncryptor(new CupertinoEncryptorAES128()
		{
			@Override
			public byte[] encryptChunk(byte[] data, int offset, int len, boolean lastFrag)
			{
				// Every encryption attempt fails, so no encrypted output is ever available to
				// write.
				throw new IllegalStateException("cipher failed");
			}
		});
		packetizer.init(chunk, null, 0, 7, null, -1, null, 0);

		// One 188-byte MPEG-TS packet starting with the 0x47 sync byte.
		byte[] clear = new byte[188];
		clear[0] = 0x47;
		packetizer.replaceHolder(new CupertinoTSHolder(9, 7, clear, 0, clear.length, 0, 0), false);
		// Replacing the block with null and the true flag passes the earlier block on, so its
		// encryption is attempted before the checks.
		packetizer.replaceHolder(null, true);

		assertEquals("bytes of the chunk", 0, chunk.getSize());
		assertEquals(1, chunk.getVideoCount());
	}
}
