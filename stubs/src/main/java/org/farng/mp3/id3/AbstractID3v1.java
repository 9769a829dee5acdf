/*
 * Small replacement for jid3lib (org.farng.mp3.id3), which no Maven registry serves.
 * Only the members the MP3 reader calls: the fields of an ID3v1 / ID3v1.1 tag (the last 128
 * bytes of the file, starting with "TAG").
 */
package org.farng.mp3.id3;

import java.nio.charset.StandardCharsets;

/**
 * Unlike jid3lib, where AbstractID3v1 is abstract and its ID3v1 and ID3v1_1 subclasses read the
 * tag, this stub class reads both layouts itself from the 128 tag bytes.
 */
public class AbstractID3v1
{
	private static final String[] GENRES = {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz",
		"Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno",
		"Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno",
		"Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental",
		"Acid", "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul",
		"Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
		"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream",
		"Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk",
		"Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical",
		"Rock & Roll", "Hard Rock"
	};

	private String songTitle = "";
	private String leadArtist = "";
	private String albumTitle = "";
	private String yearReleased = "";
	private String songComment = "";
	private String songGenre = "";
	private String trackNumberOnAlbum = "";

	public AbstractID3v1(byte[] tag)
	{
		songTitle = field(tag, 3, 30);
		leadArtist = field(tag, 33, 30);
		albumTitle = field(tag, 63, 30);
		yearReleased = field(tag, 93, 4);
		if (tag[125] == 0 && tag[126] != 0)
		{
			// ID3v1.1: the last comment byte holds the track number
			songComment = field(tag, 97, 28);
			trackNumberOnAlbum = Integer.toString(tag[126] & 0xFF);
		}
		else
			songComment = field(tag, 97, 30);
		int genre = tag[127] & 0xFF;
		songGenre = genre < GENRES.length ? GENRES[genre] : "";
	}

	private static String field(byte[] tag, int offset, int len)
	{
		int end = offset;
		while (end < offset + len && tag[end] != 0)
			end++;
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	public String getLeadArtist()
	{
		return leadArtist;
	}

	public String getAlbumTitle()
	{
		return albumTitle;
	}

	public String getYearReleased()
	{
		return yearReleased;
	}

	public String getSongComment()
	{
		return songComment;
	}

	public String getSongGenre()
	{
		return songGenre;
	}

	public String getTrackNumberOnAlbum()
	{
		return trackNumberOnAlbum;
	}
}
