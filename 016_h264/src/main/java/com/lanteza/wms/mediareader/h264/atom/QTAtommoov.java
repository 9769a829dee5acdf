/*
 * Movie atom that keeps its tracks in insertion order and, separately, by track id, plus an
 * optional user-data atom and PlayReady media info. Tracks are classified by the type string their
 * minf child reports, matched against three fixed lists for audio, video and data. The getters
 * pick the n-th track of a kind and then check its sample table's format. They return null, or an
 * empty language string, when nothing matches or the check fails.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{	
	/**
	 * The audio and video lists hold one type string each; the data list holds two.
	 */
	public static final String[] MINFTYPES_AUDIO = { Base64.indexOf(97 / 31, "pimb") };
	public static final String[] MINFTYPES_VIDEO = { JSON.endsWith("", 11 * 3) };
	public static final String[] MINFTYPES_DATA = { JSON.endsWith("", 748 / 154), Base64.indexOf(-43 - -42, "") };
	
	/**
	 * The two collections are filled by different methods: addTrak only appends to the list and
	 * putTrack only sets the map, so a track needed in both must be added through both.
	 */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	/**
	 * A later put with the same id replaces the earlier track.
	 */
	public void putTrack(int trackId, QTAtomtrak atomTrak)
	{
		tracksById.put(new Integer(trackId), atomTrak);
	}
	
	public QTAtomtrak getTrackById(int trackId)
	{
		return tracksById.get(new Integer(trackId));
	}
	
	public void addTrak(QTAtomtrak atomTrak)
	{
		tracks.add(atomTrak);
	}

	public QTAtomtrak removeTrak(int index)
	{
		return tracks.remove(index);
	}

	/**
	 * An index at or past the end gives null instead of throwing.
	 */
	public QTAtomtrak getTrak(int index)
	{
		if (index < tracks.size())
			return tracks.get(index);

		return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Walks tracks in order, skipping nulls, and stops at match number trackIndex, counting from
	 * 0. With fewer matches it returns the last match found, or null when nothing matches.
	 * Example: with two audio tracks, index 1 gives the second, and index 5 also gives the second.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int trackIndex)
	{
		Set<String> minfTypesSet = new HashSet<String>();
		for (int i=0; i<minfTypes.length; i++)
			minfTypesSet.add(minfTypes[i]);		
		
		QTAtomtrak trackDiscovered = null;
		
		for (int trackId=0,selectCount=0; trackId<tracks.size(); trackId++)
		{
			QTAtomtrak track = tracks.get(trackId);
			if (track == null)
				continue;
			
			if (minfTypesSet.contains(track.getMinfType()))
			{
				trackDiscovered = track;
				
				if (trackIndex==selectCount)
					break;
				
				selectCount++;
			}
		}
		
		return trackDiscovered; 
	}
	
	public int getTrackCountByMinf(String[] minfTypes)
	{
		Set<String> minfTypesSet = new HashSet<String>();
		for (int i=0; i<minfTypes.length; i++)
			minfTypesSet.add(minfTypes[i]);		
		
		int trackCount = 0;
		
		for (int trackId=0; trackId<tracks.size(); trackId++)
		{
			QTAtomtrak track = tracks.get(trackId);
			if (track == null)
				continue;
			
			if (minfTypesSet.contains(track.getMinfType()))
				trackCount++;
		}
		
		return trackCount;
	}
	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	/**
	 * With no matching track, the chain below yields a null stblAtom, the format call throws, the
	 * catch leaves track null, and the method returns an empty string.
	 */
	public String getAudioTrackLanguage(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, trackIndex);
		
		String trackLanguageStr = "";
		
		try
		{
			// If mdia, minf or stbl is missing, the chain throws before the format check, the
			// exception is swallowed, and the matched track is kept unchecked; the other getters
			// here behave the same way.
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				track = null;
		}
		catch(Exception e)
		{
			
		}
		
		if (track != null)
			trackLanguageStr = track.getLanguageStr();
		
		return trackLanguageStr;
	}
	
	public String getDataTrackLanguage(int trackIndex)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, trackIndex);
		
		String trackLanguageStr = "";
		
		try
		{
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidDataFormat())
				track = null;
		}
		catch(Exception e)
		{
			
		}
			
		if (track != null)
			trackLanguageStr = track.getLanguageStr();
		
		return trackLanguageStr;
	}

	/**
	 * Same selection and check as the language methods, but returns the track itself: null when
	 * nothing matches or the format check fails.
	 */
	public QTAtomtrak getVideoTrack(int trackIndex)
	{
		QTAtomtrak track = this.getTrackByMinf(MINFTYPES_VIDEO, trackIndex);
	
		try
		{
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidVideoFormat())
				track = null;
		}
		catch(Exception e)
		{
			
		}
		
		return track;
	}
	
	public QTAtomtrak getAudioTrack(int trackIndex)
	{
		QTAtomtrak track = this.getTrackByMinf(MINFTYPES_AUDIO, trackIndex);
		
		try
		{
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				track = null;
		}
		catch(Exception e)
		{
			
		}
		
		return track;
	}

	public QTAtomtrak getDataTrack(int trackIndex)
	{
		QTAtomtrak track = this.getTrackByMinf(MINFTYPES_DATA, trackIndex);
		
		try
		{
			QTAtomstbl stblAtom = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidDataFormat())
				track = null;
		}
		catch(Exception e)
		{
			
		}
		
		return track;
	}

	public PlayReadyMediaInfo getPlayReadyInfo() {
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) {
		this.playReadyInfo = playReadyInfo;
	}
}
