/*
 * Contract for in-place byte ciphers keyed from an array slice.
 */
package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void setKey(byte[]key, int offset, int length);	
	public void encrypt(byte[]sdata, int offset, int length);
}
