package com.lanteza.wms.mediacache.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.mediacache.impl.MediaCacheItemHTTPImpl;

/**
 * The block rules of a cached item: which blocks a read covers, which blocks are in the cache
 * (the block mask, a hit or a miss per block) and when a read triggers the read ahead.
 */
public class MediaCacheBlockTest
{
	private static MediaCacheItemHTTPImpl item(long blockSize, long blockCount)
	{
		MediaCacheItemHTTPImpl item = new MediaCacheItemHTTPImpl();
		item.blockSize = blockSize;
		item.blockCount = blockCount;
		// The mask is the header bytes plus one bit per block, rounded up to whole bytes: 10
		// blocks take 2 bytes and 20 blocks take 3.
		item.blockMask = new byte[MediaCacheItemBase.MASK_HEADERSIZE + (int)((blockCount + 7) / 8)];
		return item;
	}

	@Test
	public void readCoversTheBlocksItTouches()
	{
		MediaCacheItemHTTPImpl item = item(1000, 10);
		// Bytes 999 and 1000 fall on each side of a block edge, so a 2-byte read covers blocks 0
		// and 1.
		MediaCacheBlockPtr ptr = item.getBlockPtr(999, 2);
		assertEquals(0, ptr.blockId);
		assertEquals(2, ptr.blockCount);

		// Bytes 2000..2999 lie wholly in block 2, so the read covers that one block.
		ptr = item.getBlockPtr(2000, 1000);
		assertEquals(2, ptr.blockId);
		assertEquals(1, ptr.blockCount);
		assertEquals(3, item.posToBlock(3999));
	}

	@Test
	public void savedBlocksAreHitsAndOthersMisses()
	{
		MediaCacheItemHTTPImpl item = item(1000, 20);
		for (long b = 0; b < 20; b++)
			assertFalse(item.isBlockInCache(b));

		// blocks 6..9 span two bytes of the mask
		item.setBlockMask(6, 4);
		assertFalse(item.isBlockInCache(5));
		for (long b = 6; b <= 9; b++)
			assertTrue("block " + b, item.isBlockInCache(b));
		assertFalse(item.isBlockInCache(10));

		item.setBlockMask(15);
		assertTrue(item.isBlockInCache(15));
		assertFalse(item.isBlockInCache(14));
		assertFalse(item.isBlockInCache(16));
	}

	@Test
	public void readAheadStartsPastTheTriggerPercentageOfABlock()
	{
		MediaCacheItemHTTPImpl item = item(1000, 10);
		// Block 3 spans 3000..3999, so 3500 is exactly 50% into it and does not trigger. Only a
		// position strictly past that point does. 4000 starts block 4 at 0%.
		assertFalse(item.isReadAheadTrigger(3500, 50));
		assertTrue(item.isReadAheadTrigger(3501, 50));
		assertFalse(item.isReadAheadTrigger(4000, 50));
	}
}
