/*
 * Describes one node in a tree of ISO base media (MP4/DASH) boxes, each known by a four-character
 * identifier and holding a byte payload plus child nodes. Callers read or replace the payload and
 * its lengths, and walk or edit the tree by finding, adding or removing children by identifier,
 * optionally narrowed by a second byte array. The string constants supply identifiers for those
 * lookups.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom {
	String ATOM_ID_MOOF = "moof";
	String ATOM_ID_MOOV = "moov";
	String ATOM_ID_MVEX = "mvex";
	String ATOM_ID_TREX = "trex";
	String ATOM_ID_MDIA = "mdia";
	String ATOM_ID_MFHD = "";
	String ATOM_ID_MDHD = "";
	String ATOM_ID_VMHD = "";
	String ATOM_ID_SMHD = "";
	String ATOM_ID_TRAF = "traf";
	String ATOM_ID_TRAK = "trak";
	String ATOM_ID_TFHD = "";
	String ATOM_ID_TKHD = "";
	String ATOM_ID_MVHD = "";
	String ATOM_ID_TRUN = "trun";
	String ATOM_ID_SDTP = "";
	String ATOM_ID_TFDT = "";
	String ATOM_ID_UUID = "uuid";
	String ATOM_ID_MDAT = "mdat";
	String ATOM_ID_FTYP = "ftyp";
	String ATOM_ID_STBL = "";
	String ATOM_ID_STSD = "";
	
	// Id's of DASH Atom's
	String ATOM_ID_STYP = "styp";
	String ATOM_ID_SIDX = "sidx";
	String ATOM_ID_STTS = "";
	String ATOM_ID_STSC = "";
	String ATOM_ID_STSZ = "";
	String ATOM_ID_STCO = "stco";
	String ATOM_ID_HDLR = "";
	
	String ATOM_ID_MINF = "minf";
	String ATOM_ID_DINF = "dinf";
	String ATOM_ID_DREF = "dref";
	/**
	 * The trailing space belongs to the identifier, since box types are exactly four characters;
	 * trimming it would stop lookups from matching.
	 */
	String ATOM_ID_URL = "url ";
	
	String ATOM_ID_IODS = "iods";
	String ATOM_ID_PSSH = "";

	// Atom identifiers
	String ATOM_ID_SINF = "sinf";
	String ATOM_ID_SCHI = "schi";
	String ATOM_ID_SCHM = "";

	String ATOM_ID_TENC = "tenc";

	String ATOM_ID_FRMA = "frma";
	String ATOM_ID_SAIZ = "saiz";
	String ATOM_ID_SAIO = "saio";
	String ATOM_ID_SENC = "senc";

	public String getId();

	public byte[] getData();

	public int getDataLen();

	public int getAtomLength();

	public void setData(byte[] data);

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	/**
	 * Lookups take identifier strings such as the constants declared above.
	 */
	public IAtom getAtom(String name);

	public IAtom getAtom(String name, byte[] type);

	public void removeAtom(String name, byte[] type);

	public void removeAtom(String name);
}
