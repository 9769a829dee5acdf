package com.lanteza.wms.parsers.atom;

/**
 * An atom of a parsed atom tree: its four character id, and either its data or its child atoms.
 */
public class Atom extends AtomBase
{
	public Atom(String id)
	{
		super(id);
	}

	/**
	 * Size of the whole atom: the 8 byte header, the data and the children.
	 */
	public int getAtomLength()
	{
		// The 8 byte header is 4 size bytes plus 4 id bytes. With 10 data bytes and one 20 byte
		// child, the total is 38.
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
