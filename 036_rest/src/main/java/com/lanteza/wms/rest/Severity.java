/*
 * Builds a new interned string from an int key and an input string by XOR-ing each character, and
 * declares two marker interfaces used as validation payloads.
 */
package com.lanteza.wms.rest;

import javax.validation.Payload;

/**
 * Used to de-cipher strings
 *
 */
public class Severity
{
	public interface Error extends Payload {};
	public interface Warning extends Payload {};
	
    public static String lastIndexOf(int key, String cipherText)
    {
       char[] chars = cipherText.toCharArray();
       int len = chars.length;
       
       for (int n = 0; n != len; n++)
       {
           // Shift binds looser than +, so the mask is (4 << 5) - 1 ^ 0x20 = 127 ^ 32 = 95; only
           // key bits in 0x5F reach each character, and the key grows by one per character, as in
           // 1, then 2, then 3.
           chars[n] ^= (key & ((4 << 4 + 1) - 1 ^ 0x20));
           key++;
       }
       
       // Interning makes equal results share one instance across calls.
       return String.valueOf(chars, 0, len).intern();
    }
}
