package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * The key server resource a stream is encrypted with: resource id (b), number of key
 * positions, key rotation and, when given in the map file, the key ids per position.
 */
public class VerimatrixResourceToStream
{
	public String streamName = null;
	public String b = null;
	/**
	 * Defaults are one key position, no rotation and one chunk per key for live and VOD.
	 */
	public long positionCount = 1;
	public int keyRotateInterval = 0;
	public int liveChunksPerKey = 1;
	public int vodChunksPerKey = 1;
	public List<String> keyIds = new ArrayList<String>();
	public List<Long> positions = new ArrayList<Long>();
}
