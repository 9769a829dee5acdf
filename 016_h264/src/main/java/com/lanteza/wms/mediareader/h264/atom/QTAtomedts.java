package com.lanteza.wms.mediareader.h264.atom;

/**
 * The edts atom. QTUtils reads its children into the track and fragment tables; the atom itself
 * keeps its type, position and size.
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	/**
	 * Builds an edts atom from an already read generic atom.
	 */
	public QTAtomedts(QTAtom atom)
	{
		super(atom);
	}
}
