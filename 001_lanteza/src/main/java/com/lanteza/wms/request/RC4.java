/*
 * RC4 stream cipher: setKey builds the permutation, then encrypt XORs keystream into data in
 * place, continuing from the previous call.
 */
package com.lanteza.wms.request;

public class RC4 implements IRTMPEncrypt
{
	public final int BOXSIZE = 256;
	
	private byte box[] = new byte[BOXSIZE];
	private int x = 0;
	private int y = 0;

	
	
	public void setKey(byte[]key, int offset, int length)
	{
		// Setup box
		for (int i=0;i<BOXSIZE;i++)
		{
			box[i] = (byte)i;
		}
		
		
		//Setup RC4 key mixer
		for (int i=0, x=0;i<BOXSIZE;i++)
		{
			// Signed key bytes give the same index as unsigned ones, since masking reduces modulo
			// 256.
			x = (x + (box[i] & 0xFF) + key[offset + i % length]) & 0xFF;
			byte tmp = box[x];
			box[x] = box[i];
			box[i] = tmp;
		}
	}
	
	public void encrypt(byte[]data, int offset, int length)
	{
		int end = offset + length;
		for(int i=offset;i<end;i++)
		{
			x = (x +1 ) & 0xFF;
			y = (y + box[x])&0xFF;
			
			byte u = box[y];
			box[y] = box[x];
			box[x] = u;
			
			// Running it again from the same state decrypts.
			data[i] ^= box[(box[x] + box[y]) & 0xFF];
		}
	}
}
