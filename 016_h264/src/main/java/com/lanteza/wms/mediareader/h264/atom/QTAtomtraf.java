package com.lanteza.wms.mediareader.h264.atom;

/**
 * The traf atom. QTUtils reads its children into the track and fragment tables; the atom itself
 * keeps its type, position and size.
 */
public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	/**
	 * Builds a traf atom from an already read generic atom.
	 */
	public QTAtomtraf(QTAtom atom)
	{
		super(atom);
	}
}
