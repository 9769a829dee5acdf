/*
 * Serializes an atom tree into one array sized by the root's getAtomLength. It writes depth first:
 * each atom's 4 byte big-endian length, its 4 character id, its data, and then its children
 * recursively. The running offset returned by writeAtom is where the next sibling starts.
 */
package com.lanteza.wms.parsers.atom;

/**
 * Writes an atom tree (as AtomBytesToTree reads it) back into bytes. An EmptyAtomHolder root
 * writes only its children.
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom root)
	{
		byte[] buffer = new byte[root.getAtomLength()];
		int offset = 0;
		if (root instanceof EmptyAtomHolder)
		{
			for (IAtom atom : root.getAtoms())
				offset = writeAtom(atom, buffer, offset);
		}
		else
			offset = writeAtom(root, buffer, offset);
		return buffer;
	}

	private int writeAtom(IAtom atom, byte[] buffer, int offset)
	{
		// For Atom this length covers the 8 byte header, the data and all children, so the nested
		// writes fill exactly the bytes it announces.
		int len = atom.getAtomLength();
		buffer[offset] = (byte)((len >> 24) & 0xFF);
		buffer[offset + 1] = (byte)((len >> 16) & 0xFF);
		buffer[offset + 2] = (byte)((len >> 8) & 0xFF);
		buffer[offset + 3] = (byte)(len & 0xFF);
		offset += 4;

		String id = atom.getId();
		for (int i = 0; i < 4; i++)
			buffer[offset + i] = (byte)(id != null && i < id.length() ? id.charAt(i) : ' ');
		offset += 4;

		byte[] data = atom.getData();
		if (data != null && data.length > 0)
		{
			System.arraycopy(data, 0, buffer, offset, data.length);
			offset += data.length;
		}

		for (IAtom child : atom.getAtoms())
			offset = writeAtom(child, buffer, offset);
		return offset;
	}
}
