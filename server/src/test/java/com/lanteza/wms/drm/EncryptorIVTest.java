package com.lanteza.wms.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/**
 * The sample IVs of the CENC AES-CTR encryptor and of the PlayReady encryptor: one IV per sample,
 * counting up from the start IV, 8 bytes for CTR and the 64-bit counter twice for CBC.
 * (The ciphers themselves are named by hidden texts, see the report.)
 */
public class EncryptorIVTest
{
	@Test
	public void cencEncryptorCountsOneIVPerSample()
	{
		CencInfo cencInfo = new CencInfo();
		cencInfo.setAlgorithm(CencInfo.ALGORITHMID_CTR);
		cencInfo.setEncKeyBytes(new byte[16]);
		ICencEncryptor encryptor = CencEncryptorFactory.createEncryptor(cencInfo);

		byte[] iv1 = encryptor.startEncryption();
		byte[] iv2 = encryptor.startEncryption();
		assertEquals(8, iv1.length);
		assertEquals(BufferUtils.byteArrayToLong(iv1) + 1, BufferUtils.byteArrayToLong(iv2));
		assertEquals(16, encryptor.getBlockSize());
	}

	private static PlayReadyKeyInfo keyInfo(int algorithmId)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(algorithmId);
		keyInfo.setContentKey(new byte[16]);
		return keyInfo;
	}

	@Test
	public void playReadyIVsCountUpFromTheGivenStartForCtrAndCbc()
	{
		byte[] start = {0, 0, 0, 0, 0, 0, 0x01, (byte)0xff};

		PlayReadyEncryptor ctr = new PlayReadyEncryptor();
		ctr.init(keyInfo(1), start);
		assertArrayEquals(start, ctr.startEncrypt());
		assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0x02, 0x00}, ctr.startEncrypt());
		assertEquals(0x201L, ctr.getIV());

		PlayReadyEncryptor cbc = new PlayReadyEncryptor();
		cbc.init(keyInfo(2), start);
		byte[] iv = cbc.startEncrypt();
		assertEquals(16, iv.length);
		assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0x01, (byte)0xff, 0, 0, 0, 0, 0, 0, 0x01, (byte)0xff}, iv);
	}

	@Test
	public void playReadyEncryptorsStartedInTheSameMillisecondGetDifferentIVs()
	{
		PlayReadyEncryptor first = new PlayReadyEncryptor();
		PlayReadyEncryptor second = new PlayReadyEncryptor();
		long time;
		do
		{
			time = System.currentTimeMillis();
			first.init(keyInfo(1));
			second.init(keyInfo(1));
		}
		while (time != System.currentTimeMillis());
		assertNotEquals(first.getIV(), second.getIV());
	}

	/** The CBC cipher cannot be set up here (its name is a hidden text): no data is better than the sample in the clear. */
	@Test
	public void cbcEncryptionThatFailsGivesNoData()
	{
		PlayReadyEncryptor cbc = new PlayReadyEncryptor();
		cbc.init(keyInfo(2), new byte[8]);
		cbc.startEncrypt();
		assertNull(cbc.encryptChunk(new byte[32], 0, 32));
	}
}
