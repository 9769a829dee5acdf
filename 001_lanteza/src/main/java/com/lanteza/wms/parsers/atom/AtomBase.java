/*
 * A tree node for atoms: an id, optional data bytes and an ordered list of child atoms, with
 * lookup and removal by id or by id plus a data prefix.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String id = null;
	/**
	 * Live list returned by getAtoms; insertion order is kept and duplicate ids are allowed, so
	 * lookups return the first match.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();
	private byte[] data = null;
	
    public AtomBase(String id)
    {
    	this.id=id;
    }
    
    public String getId()
    {
    	return id;
    }
    
    public byte[] getData()
    {
    	return data;
    }

    public int getDataLen()
    {
    	return ((data == null) ? 0 : data.length);
    }
    
    public void setData(byte[] bytes)
    {
    	data = bytes;
    }
    
    /**
     * Sums each child's getAtomLength, which subclasses define; an atom with no children gives 0.
     */
    public int getChildrenAtomLength() 
    {
    	int len = 0;
    	for(IAtom a:children)
			len += a.getAtomLength();
		return len;
    }

    public List<IAtom> getAtoms()
    {
    	return children;
    }
    
    public void addAtom(IAtom atom)
    {
    	children.add(atom);
    }
    
    /**
     * id must be non-null, since equals is called on it.
     */
    public IAtom getAtom(String id)
    {
    	for(IAtom a:children)
    	{
    		if (id.equals(a.getId()))
    			return a;
    	}
    	return null;
    }

    /**
     * A null prefix returns null and an empty one falls back to getAtom(id). Otherwise the length
     * check runs before startsWith: with child data {1,2,3}, the prefix {1,2} matches and
     * {1,2,3,4} is rejected.
     */
    public IAtom getAtom(String id, byte[] dataBytes)
    {
    	if (dataBytes != null)
    	{
    		int deepLen = dataBytes.length;
    		if (deepLen == 0)
    			return getAtom(id);
    		
	    	for(IAtom a:children)
	    	{
	    		if (id.equals(a.getId()) && deepLen <= a.getDataLen() && BufferUtils.startsWith(a.getData(), dataBytes) )
	    			return a;
	    	}
    	}
    	return null;
    }
    
    /**
     * Removes only the first child with this id; the index is found first and removed after the
     * loop, so the list is never changed while it is iterated.
     */
    public void removeAtom(String id)
    {
    	int removeIdx = -1;
    	for(int pos=0;pos<children.size();pos++)
    	{
    		IAtom a = children.get(pos);
    		if (id.equals(a.getId())) {
    			removeIdx = pos;
    			break;
    		}
    	}
    	if (removeIdx != -1)
    		children.remove(removeIdx);
    }
    
    /**
     * Uses the same matching as getAtom(id, dataBytes); a null prefix removes nothing.
     */
    public void removeAtom(String id, byte[] dataBytes)
    {
    	if (dataBytes != null)
    	{
    		int deepLen = dataBytes.length;
    		
    		if (deepLen == 0)
    			removeAtom(id);
    		else
    		{
	        	int removeIdx = -1;
		    	for(int pos=0; pos<children.size(); pos++)
		    	{
		    		IAtom a = children.get(pos);
		    		if (id.equals(a.getId()) && deepLen <= a.getDataLen() && BufferUtils.startsWith(a.getData(), dataBytes) )
		    		{
	        			removeIdx = pos;
	        			break;
		    		}
		    	}
				if (removeIdx != -1)
					children.remove(removeIdx);
    		}
    	}
    }

    public String toString(){

        return String.format(Base64.endsWith(-35 - -58, ""), getId(), getDataLen(),getDebugAtomBytes(data));
    }

    /**
     * Shows at most the first 16 bytes on one line; null data gives an empty string.
     */
    protected String getDebugAtomBytes(byte[] atomData){
        String atomDataString="";
        if (atomData!=null){
            atomDataString=DebugUtils.formatBytes(atomData, 0, Math.min(atomData.length,16)).replaceAll("\n", "");
        }
        return atomDataString;
    }
}
