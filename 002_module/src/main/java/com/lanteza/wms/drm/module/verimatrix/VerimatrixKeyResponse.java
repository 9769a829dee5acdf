package com.lanteza.wms.drm.module.verimatrix;

/**
 * Answer of the key server to a key, ping or delete request: HTTP code, key bytes,
 * key location and, for CENC, key id and license acquisition URLs.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
	public String keyId = null;
	public String laurl = null;
	public String lauurl = null;

	/**
	 * True when the server answered with success and sent key bytes.
	 */
	public boolean isGoodKey()
	{
		// Any 2xx code counts. A 2xx answer with a null or empty key is not a good key.
		return (code >= 200 && code < 300) && key != null && key.length > 0;
	}
}
