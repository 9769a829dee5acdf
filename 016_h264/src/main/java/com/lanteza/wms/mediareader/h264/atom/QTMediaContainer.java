package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * A whole MP4/QuickTime file as QTUtils reads it: the moov atom and, for fragmented files, the
 * sample tables gathered from the movie fragments (written into the moov tracks by flush).
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * Keyed by track ID. Filled while fragments are read and only applied to the moov by flush.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new HashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * The gathered sample tables of a track, made on first use.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(new Integer(trakId));
		if (data == null)
		{
			data = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(new Integer(trakId), data);
		}
		return data;
	}

	/**
	 * Writes the tables gathered from the fragments into the sample table atoms of the moov tracks.
	 */
	public void flush()
	{
		// Unfragmented files keep their moov tables, and without a moov there is no track to write
		// into.
		if (!fragmented || moovAtom == null)
			return;

		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			// Tables of a track ID with no track or minf in the moov are skipped.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl != null)
				data.toStbl(stbl);
		}
	}
}
