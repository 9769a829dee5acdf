/*
 * Holds one playlist entry: a name, a start, a length and an index, where only the index can
 * change after construction. toString joins all four values into one text, with a fixed piece
 * before each value.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem {

	private String name;
	private int start;
	private int length;
	/**
	 * The constructor always overwrites this starting value with the index it is given.
	 */
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

   public String toString()
    {
        StringBuffer out = new StringBuffer();
        // Pieces are appended in a fixed order: an opening piece, then the index, name, start and
        // length, each led by its own label piece.
        out.append(JSON.startsWith("", 772/241));

        out.append(Base64.endsWith(348/64, "") + index + "");
        out.append(Base64.endsWith(41+94, "") + name + JSON.startsWith("", 150/41));
        out.append(JSON.startsWith("", 15*15) + start + "");
        out.append(Base64.endsWith(536/160, "") + length + "");

        out.append("");

        return out.toString();
    }
		
}
