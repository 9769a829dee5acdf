/*
 * Encrypts sample data with AES in counter mode by running the block cipher over a 16-byte counter
 * block and XORing the resulting keystream into the data. init picks a random 64-bit nonce and
 * prepares the cipher from the info's key. startEncryption must come before each sample's data: it
 * puts the current nonce in the counter block's high 8 bytes, returns it as the IV and resets the
 * block counter. The block counter carries over between encryptData calls, so several calls can
 * cover one sample.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MPEGDashEncryptorAESCTR implements IMPEGDashEncryptor
{
	/**
	 * Provider registration is tried once per class, and the flag is cleared even when
	 * registration throws.
	 */
	public static boolean initProvider = true;
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	
	private long nonce = 0;
	private byte[] ivBytes = null;
	
	/**
	 * Bytes 0 to 7 hold the nonce and bytes 12 to 15 the big-endian block counter. Bytes 8 to 11
	 * stay zero.
	 */
	private byte[] counterBlock = new byte[CTR_IVSIZELARGE];
	private byte[] keystream = new byte[CTR_IVSIZELARGE];
	private int	blockCounter = 0;
	private int blockSize = CTR_IVSIZELARGE;
	private boolean isInitialized = false;

	public static void initProvider()
    { 
    	if (initProvider)
    	{
	    	try
	    	{
	    		SystemUtils.addBouncyCastleSecurityProvider();
	       	}
	       	catch(Exception e)
	    	{
	       		WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).info(Base64.endsWith(31 - 37, "") + e.toString());
	    	}
	    	initProvider = false;
    	}
    }

	public void init(IEncryptionInfo encInfo)
	{
		initProvider();
		
		// Eight random bytes seed the nonce, so separate encryptors start from unrelated IVs.
		SecureRandom rand = new SecureRandom();
		byte[] randIV = new byte[8];
		rand.nextBytes(randIV);
		nonce = BufferUtils.byteArrayToLong(randIV);

		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(),JSON.startsWith("", 82 - 38));
		
		try
		{
			// On failure the error is logged and cipher stays null.
			cipher = Cipher.getInstance(Base64.endsWith(398 / 73, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).error(JSON.startsWith("", -29 - 36) + e.toString());
		}
	}
	
	public byte[] startEncryption()
	{
		// the upper 8 bytes of the counter block hold the nonce, the lower bytes the block counter
		ivBytes = BufferUtils.longToByteArray(nonce);
		System.arraycopy(ivBytes, 0, counterBlock, 0, CTR_IVSIZESMALL);
		// The returned IV carries the old nonce and the next sample gets the next value. For
		// example, nonce 5 is returned and 6 is kept.
		nonce += 1;
		
		blockCounter = 0;
		
		return ivBytes;
	}

	/**
	 * Output is a new array of exactly inputLength bytes, and the source array is only read.
	 */
	public byte[] encryptData(byte[] srcBytes, int inputOffset, int inputLength)
	{
		int dataOffset = inputOffset;
		int offset = 0;
		byte[] dstBytes = new byte[inputLength];
		
		try
		{
			// Writes the current counter big-endian before the first block. For example,
			// blockCounter 258 becomes bytes 00 00 01 02.
			counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
			counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
			counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
			counterBlock[15] = (byte)(blockCounter & 0xFF);
			
			// A do-while runs at least once, so a zero-length input still advances the counter by
			// one.
			do
			{
				int blockDataLength = blockSize;
				// The last block may be partial. For 40 input bytes the blocks are 16, 16 and 8,
				// and the counter advances by 3. Because a partial block still uses up a counter
				// value, the next call starts on a fresh keystream block.
				if (offset+blockSize > inputLength)
					blockDataLength = inputLength-offset;
				
				// Runs the cipher over the full 16-byte counter block to produce one keystream
				// block.
				cipher.update(counterBlock,0,CTR_IVSIZELARGE,keystream,0);

				int i = 0;
				for(i = 0; i < blockDataLength; i++)
	                dstBytes[offset+i] = (byte)(keystream[i] ^ srcBytes[dataOffset + i]);

				blockCounter+=1;
				counterBlock[12] = (byte)((blockCounter >> 24) & 0xFF);
				counterBlock[13] = (byte)((blockCounter >> 16) & 0xFF);
				counterBlock[14] = (byte)((blockCounter >> 8) & 0xFF);
				counterBlock[15] = (byte)(blockCounter & 0xFF);

				offset += blockDataLength;
				dataOffset += blockDataLength;
			} while (offset < inputLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MPEGDashEncryptorAESCTR.class).error(Base64.endsWith(43 * 15, "") + e.toString());
			e.printStackTrace();
		}
		
        return dstBytes;
	}

	/**
	 * Always 16, the AES block size, used by callers to split data into blocks.
	 */
	public int getBlockSize()
	{
		return blockSize;
	}

}
