package com.lanteza.wms.mediareader.h264.atom;

/**
 * The mfhd atom. QTUtils reads its children into the track and fragment tables; the atom itself
 * keeps its type, position and size.
 */
public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	/**
	 * Builds an mfhd atom from an already read generic atom.
	 */
	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}
