/*
 * Encrypts sample data with AES in counter mode, built by hand: the cipher encrypts a 16-byte
 * counter block, and the result is XORed into the data. init sets up the key and an 8-byte IV
 * seed. startEncryption must be called before each sample to hand out the next IV and reset the
 * block counter. encryptData or encryptDataInplace then walk the data in 16-byte steps. The
 * counter block, keystream buffer and block counter are instance state shared by both encrypt
 * methods.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CencEncryptorAESCTR implements ICencEncryptor {

	/**
	 * Cleared after the first registration attempt, even one that fails, so later calls skip
	 * registration.
	 */
	static public boolean initProvider = true;
	
	static public final int CTR_IVSIZESMALL = 8;
	static public final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec secretKey = null;
    private Cipher cipher = null;
	private long ivCounter = 0;	
	private byte ivBytes[] = null;	
	/**
	 * Bytes 0-7 hold the IV, bytes 8-11 stay zero, and bytes 12-15 hold blockCounter in big-endian
	 * order.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keyStream = new byte[16];
	private int blockCounter = 0;
	private int blockSize = 16;
	
	private String ivContextStr = null;
	
	private boolean initialized = false;
	
	public CencEncryptorAESCTR()	
	{	
	}
	
	public static void initProvider()
	{
		if(initProvider == true)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).info(JSON.copyValueOf("", -13*(-15)) + ex.toString());
			}

			initProvider = false;
		}
	}
	
	
	/**
	 * With an IV context string set, the seed is the first 8 bytes of that string's MD5 hash, so
	 * the same string always yields the same IV sequence; without one, the seed is random. A
	 * failure to create or initialise the cipher is only logged.
	 */
	public void init(IEncryptionInfo cencinfo)
	{
		initProvider();
		
		int ivsize = CTR_IVSIZESMALL;
		
		byte[] refiv = new byte[ivsize];

		if(getIVContextStr() != null)
		{
			System.arraycopy(MD5DigestUtils.generateHashBytes(getIVContextStr()), 0, refiv, 0, refiv.length);
		}
		else
		{
			SecureRandom ranGen = new SecureRandom();
			ranGen.nextBytes(refiv);
		}
		
		ivCounter = BufferUtils.byteArrayToLong(refiv);

		secretKey = new SecretKeySpec(cencinfo.getEncKeyBytes(), Base64.endsWith(-27+40, ""));
		try
		{
			cipher = Cipher.getInstance(Base64.endsWith(23+72, ""),"");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(Base64.endsWith(30+90, ""), ex);
		}
	
	}
			
	/**
	 * Each call hands out the current counter as 8 IV bytes and then increments it, so a seed of 5
	 * gives IV 5 for this sample and 6 for the next.
	 */
	public byte[] startEncryption()
	{
		// generate start iv bytes
		ivBytes = BufferUtils.longToByteArray(ivCounter);
		
		System.arraycopy(ivBytes, 0, counterBlock, 0, 8);
		
		ivCounter++;
		blockCounter = 0;
		
		return ivBytes;
	}
	
    /**
     * Produces the same keystream as encryptData but writes the result back over inData at
     * startIndex.
     */
    public void encryptDataInplace(byte[] inData, int startIndex, int length)
    {
		try
		{
			// set block counter bytes  
			counterBlock[12] = (byte) ((blockCounter >> 24) & 0xFF);
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
			counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
			counterBlock[15] = (byte) (blockCounter & 0xFF);
			
			int inputOfs = 0;
			int outputOfs = 0;
			
			// The block counter advances even for a short last block, so 40 bytes use blocks 0, 1
			// and 2, and the next call continues at block 3. With length 0, the loop still runs
			// once and uses up one counter value.
			do
			{
				int blocklen = blockSize;
				if (inputOfs + blocklen > length)
					blocklen = length-inputOfs;
				
				cipher.update(counterBlock, 0, 16, keyStream, 0);
				
				// crypt
				for (int i = 0; i < blocklen; i++) 
				{
					inData[startIndex+outputOfs+i] = (byte) (keyStream[i] ^ inData[startIndex+inputOfs +i]);
				}					

				blockCounter++;
				
				// set block counter bytes 
				counterBlock[12] = (byte) ((blockCounter >> 24) & 0xFF);
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
				counterBlock[15] = (byte) (blockCounter & 0xFF);
				
				outputOfs += blocklen;
				inputOfs += blocklen; 
				
			}
			while(inputOfs < length);
		
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.copyValueOf("", 58+122), ex);
		}
    	
    }
    
	/**
	 * Returns a new array of length bytes; if an exception occurs, the bytes not yet processed
	 * stay zero.
	 */
	public byte[] encryptData(byte[] inData, int startIndex, int length)
	{
		byte[] outBytes = new byte[length];

		try
		{
			// set block counter bytes  
			counterBlock[12] = (byte) ((blockCounter >> 24) & 0xFF);
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
			counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
			counterBlock[15] = (byte) (blockCounter & 0xFF);
			
			int inputOfs = 0;
			int outputOfs = 0;
			
			do
			{
				int blocklen = blockSize; 
				if (inputOfs + blocklen > length)
					blocklen = length-inputOfs;
				
				cipher.update(counterBlock, 0, 16, keyStream, 0);
				
				// crypt
				for (int i = 0; i < blocklen; i++) 
				{
					outBytes[outputOfs + i] = (byte) (keyStream[i] ^ inData[startIndex+inputOfs + i]);
				}					

				blockCounter++;
				
				// set block counter bytes 
				counterBlock[12] = (byte) ((blockCounter >> 24) & 0xFF);
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
				counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
				counterBlock[15] = (byte) (blockCounter & 0xFF);
				
				outputOfs += blocklen;
				inputOfs += blocklen; 
				
			}
			while(inputOfs < length);
		
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.copyValueOf("", 25*3), ex);
		}
		
		return outBytes;
	}
	
	
	public int getBlockSize()
	{
		return blockSize;
	}

	public String getIVContextStr() {
		return ivContextStr;
	}

	public void setIVContextStr(String ivContextStr) {
		this.ivContextStr = ivContextStr;
	}
	
	
}
