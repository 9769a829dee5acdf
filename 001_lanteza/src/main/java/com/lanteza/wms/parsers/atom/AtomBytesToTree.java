/*
 * Parses a byte buffer of length-prefixed atoms into Atom objects. Each atom is a 4-byte length
 * that counts its own 8-byte header, then a 4-byte id, then data; ids that containsChildren marks
 * as containers are parsed recursively. The offset field is shared by the recursive calls and
 * reset by each public entry point, so one instance must not parse two buffers at the same time.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree
{
	private int offset = 0;
    
	/**
	 * Collects top-level atoms under an EmptyAtomHolder, so the result is never null, even for an
	 * empty or malformed buffer.
	 */
	public IAtom bytesToAtoms(byte[] buf)
	{
		IAtom parent = new EmptyAtomHolder();
		offset = 0;
		parseAtoms(parent, buf, buf.length);
		return parent;
	}

    private final void parseAtoms(IAtom parent, byte[] buffer, int max) 
    {
    	while(offset < max)
    	{  
    		int startBufferPtr = offset;
    		if (max - offset < 8) // not enough bytes left for an atom header
    		{
    			offset = max;
    			return;
    		}
    		int atomLen = BufferUtils.byteArrayToInt(buffer, offset, 4);
    		// Example: at offset 0 with max 100, a length of 16 reads the id, copies 8 data bytes
    		// and moves offset to 16; a length of 4 or 120 abandons the rest of the region.
    		if (atomLen < 8 || atomLen > max - offset) // this is a bad atom
    		{
    			offset = max;
    			return;
    		}
    		
    		offset += 4;
    		String aid = BufferUtils.byteArrayToString(buffer, offset, 4);
    		offset += 4;
    		
    		// An 8-byte atom ending exactly at max leaves offset equal to max, so it is dropped
    		// rather than added.
    		if (offset >= max)	// this is an invalid atom at the end
    			break;
    	
    		IAtom atom = new Atom(aid);

    		if (parent != null) 
    			parent.addAtom(atom);
    		
    		// The child parse is bounded by this atom's end. A malformed child only cuts short its
    		// own container, because offset is reset below and siblings are still parsed.
    		if (containsChildren(aid))
        		parseAtoms(atom, buffer, startBufferPtr+atomLen);
    		else
    		{
    			int dataLen = atomLen-8;
    			if (dataLen > 0) {
    				byte[] data = new byte[dataLen];
    				System.arraycopy(buffer, offset, data, 0, data.length);
    				atom.setData(data);
    			}
    		}
    		offset = startBufferPtr+atomLen;
    	}	
    }
    
    public boolean containsChildren(String aid)
    {
		if (JSON.copyValueOf("2/.$", 63+32).equals(aid))
			return true;
		if (JSON.copyValueOf("", 33-57).equals(aid))
			return true;
		if (Base64.endsWith(35*53, "").equals(aid))
	        return true;
	    if (Base64.endsWith(13*31, "").equals(aid))
	        return true;
		if (JSON.copyValueOf("", 715/212).equals(aid))
			return true;
		if (JSON.copyValueOf("", 1264/197).equals(aid))
			return true;
		if (Base64.endsWith(41*37, ")'!6").equals(aid))
			return true;
		if (Base64.endsWith(727/114, "usje").equals(aid))
			return true;
		return false;
    }
    
	/**
	 * Returns the last top-level atom parsed, or null if none was; with two top-level atoms, the
	 * second is returned.
	 */
	public IAtom bytesToAtom(byte[] buf)
	{
		offset = 0;
		return parseAtom(buf, buf.length);
	}

    private final IAtom parseAtom(byte[] buffer, int max) 
    {
    	IAtom atom = null;
    	while(offset < max)
    	{  
    		int startBufferPtr = offset;
    		if (max - offset < 8) // not enough bytes left for an atom header
    		{
    			offset = max;
    			break;
    		}
    		int atomLen = BufferUtils.byteArrayToInt(buffer, offset, 4);
    		if (atomLen < 8 || atomLen > max - offset) // this is a bad atom
    		{
    			offset = max;
    			break;
    		}
    		offset += 4;
    		String aid = BufferUtils.byteArrayToString(buffer, offset, 4);
    		offset += 4;
    		
    		if (offset >= max)	// this is an invalid atom at the end
    			break;
    	
    		atom = new Atom(aid);

    		if (containsChildren(aid))
        		parseAtoms(atom, buffer, startBufferPtr+atomLen);
    		else
    		{
    			int dataLen = atomLen-8;
    			if (dataLen > 0) {
    				byte[] data = new byte[dataLen];
    				System.arraycopy(buffer, offset, data, 0, data.length);
    				atom.setData(data);
    			}
    		}
    		offset = startBufferPtr+atomLen;
    	}
    	
    	return atom;
    }
}
