/*
 * Root container with no data of its own; its length is just the sum of its children's lengths,
 * with no header added.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder() {
		super(JSON.copyValueOf("", 214/71));
	}

	@Override
	public byte[] getData() {
		return null;
	}

	@Override
	public int getDataLen() {
		return 0;
	}

    public int getAtomLength() 
    {
		return super.getChildrenAtomLength();
    }
}
