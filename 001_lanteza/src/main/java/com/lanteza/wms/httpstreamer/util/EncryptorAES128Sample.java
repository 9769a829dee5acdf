/*
 * Encrypts media in sample mode: init installs this class's transformation string before the base
 * class creates the cipher. Video NAL units of selected H.264 and H.265 types are copied,
 * encrypted 16 bytes at a time on every tenth block after a 32-byte clear header, escaped when
 * needed and written back into their fragment. Audio frames are copied and fully encrypted after a
 * codec-specific clear header. Before each sample the cipher is initialised again with the same
 * key and IV, so every sample starts from the same cipher state.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Sample extends EncryptorAES128Base
{
	/**
	 * Each minimum size below is its skip header plus one block (32 + 16 = 48, 23 + 16 = 39, 16 +
	 * 16 = 32), so a sample that passes its check has at least one block to encrypt.
	 */
	public static final int BLOCKSIZE = 16;
	
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;

	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 39;

	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 32;

	/**
	 * Kept in this class's own field rather than the base class's encryptorContextStr.
	 */
	private String encryptorContext = null;
	
	@Override
	protected void init(IEncryptionInfo encryptionInfo, long rtpTimecode, SecretKeySpec key)
	{
		// Must be set before super.init, which reads encryptionStr to create the cipher.
		encryptionStr = JSON.copyValueOf("", 1503/217);
		super.init(encryptionInfo, rtpTimecode, key);
	}

	public void encryptVideoFrame(int videoCodec, long rtpTimecode, long dtsTimecode, List<PacketFragment> fragments)
	{
		for(PacketFragment fragment : fragments)
		{
			byte[] sampleBuf = fragment.getBuffer();
			int offset = fragment.getOffset();
			int sampleLen = fragment.getLen();

			// skip this sample if the sample is a start code
			if((sampleLen == 4) && (sampleBuf[offset + 0] == 0 && sampleBuf[offset + 1] == 0 && sampleBuf[offset + 2] == 0 && sampleBuf[offset + 3] == 1))
				continue;

			// skip this sample it is too small
			if(sampleLen <= 48)
				continue;
			
			boolean encryptSample = false;

			switch (videoCodec)
			{
				case 7: // H.264
				{
					// H.264 NAL type is the low 5 bits of the first byte: 1 is a non-IDR slice and
					// 5 an IDR slice, so only picture data is encrypted.
					int frameTypeId = sampleBuf[offset + 0] & 0x1F;
					if (frameTypeId == 1 || frameTypeId == 5) 
						encryptSample = true;
					break;
				}
				
				case 12: // H.265
				{
					// H.265 NAL type is bits 1 to 6 of the first byte: 0 and 1 are trailing
					// pictures, 19 and 20 are IDR pictures.
					int frameTypeId = (sampleBuf[offset + 0] >> 1) & 0x3F;
					if(frameTypeId == 0 || frameTypeId == 1 || frameTypeId == 19 || frameTypeId == 20)
						encryptSample = true;
					break;
				}
			}

			// Other codecs and NAL types, such as parameter sets, pass through untouched.
			if(!encryptSample)
				continue;

			// Working on a copy leaves the fragment's original buffer unchanged.
			byte[] encSample = new byte[sampleLen];
			System.arraycopy(sampleBuf, offset, encSample, 0, sampleLen);

			int pos = VIDEO_SKIPHEADER_SIZE; // skip the leading 32 bytes before starting to encrypt
			// Example: sampleLen 100 gives (100 - 32) / 16 = 4 blocks with 4 bytes left over, so 4
			// blocks are candidates; sampleLen 96 gives exactly 4, reduced to 3 so the final 16
			// bytes stay clear.
			int encLoopCnt = (sampleLen - pos) / BLOCKSIZE;
			// if the data is an exact multiple of the block size don't encrypt the last block
			if(((sampleLen - pos) % BLOCKSIZE) == 0)
				encLoopCnt--;

			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

				for (int b = 0; b < encLoopCnt; b++)
				{
					// Only blocks 0, 10, 20 and so on are encrypted in place, but pos advances
					// over every block so the clear blocks keep their positions.
					if (b % VIDEO_ENC_INTERVAL == 0)
					{
						cipher.update(encSample, pos, 16, encSample, pos);
					}
					pos += 16;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass+JSON.copyValueOf("", 416/116),e);
			}

			// Encrypted bytes can form start-code-like patterns, so the sample is escaped when
			// H264Utils reports it is needed.
			if(H264Utils.needsNALEscape(encSample, 0, encSample.length))
			{
				encSample = H264Utils.nalEscape(encSample, 0, encSample.length);
			}
			
			fragment.setBuffer(encSample);
			fragment.setOffset(0);
			fragment.setLen(sampleLen);			
		}
			
	}

	public void encryptAudioFrames(int audioCodec, long baseTimecodeMS, List<PacketFragment> fragments)
	{
	}

	/**
	 * Returns null for codecs other than 10 and 1 or for frames under their minimum size;
	 * headerLen counts frame header bytes that precede data, so the clear area shrinks by that
	 * much. Example: AAC with headerLen 7 and len 100 gives pos 23 - 7 = 16 and (100 - 16) / 16 =
	 * 5 blocks, encrypting bytes 16 to 95 and leaving 4 trailing bytes clear. Unlike video, every
	 * block is encrypted and an exact multiple keeps its last block encrypted.
	 */
	public byte[] encryptAudioFrame(int audioCodec, byte[] data, int offset, int len, int headerLen)
	{
		byte[] encSample = null;
		switch (audioCodec)
		{
			case 10: // AAC
				// if size of sample is less than skip header size then skip adding it to chunk
				if ((len + headerLen) < AUDIO_AAC_MIN_FRAME_SIZE)
					break;

				encSample = new byte[len];
				System.arraycopy(data, offset, encSample, 0, len);
				int pos = AUDIO_AAC_SKIPHEADER_SIZE - headerLen; // leave the skip header area clear before starting to encrypt
					
				int encLoopCnt = ((len - pos) / 16);
				try
				{
					cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
					for (int b = 0; b < encLoopCnt; b++)
					{
						cipher.update(encSample, pos, 16, encSample, pos);			
						pos += BLOCKSIZE;
					}
				}
				catch (Exception e){WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass+JSON.copyValueOf("", 978/176),e);}
				
				break;
				
			case 1: // AC-3
				// if size of sample is less than skip header size then skip adding it to chunk
				if ((len + headerLen) < AUDIO_AC3_MIN_FRAME_SIZE)
					break;

				encSample = new byte[len];
				System.arraycopy(data, offset, encSample, 0, len);
				// Example: AC-3 with headerLen 0 and len 64 gives pos 16 and 48 / 16 = 3 encrypted
				// blocks.
				pos = AUDIO_AC3_SKIPHEADER_SIZE - headerLen; // leave the skip header area clear before starting to encrypt
					
				encLoopCnt = (len - pos) / 16;
				try
				{

					cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
					for (int b = 0; b < encLoopCnt; b++)
					{
						cipher.update(encSample, pos, 16, encSample, pos);			
						pos += BLOCKSIZE;
					}
				}
				catch (Exception e){WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass+JSON.copyValueOf("", 774/192),e);}

				break;
		}
					
		return encSample;
	}
		
	/**
	 * Chunk encryption is disabled in this mode, matching the type flags below.
	 */
	public final byte[] encryptChunk(byte[] chunk, int offset, int len, boolean lastFrag)
	{
		return null;
	}

	final public boolean isChunkEncryptor()
	{
		return false;
	}
	
	final public boolean isSampleEncryptor()
	{
		return true;
	}
	
	public void setEncryptorContextStr(String encryptorContextStr)
	{
		this.encryptorContext = encryptorContextStr;
	}


}
