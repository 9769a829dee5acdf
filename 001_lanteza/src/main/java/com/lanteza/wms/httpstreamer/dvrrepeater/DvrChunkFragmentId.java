/*
 * Parses a URL into a list of type numbers and a start and end index, read from its last two
 * separator-delimited tokens. Every parse failure is swallowed, so any part that is missing or
 * malformed keeps its default: types stays null and both indexes stay 0.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;

public class DvrChunkFragmentId {
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;

	public static DvrChunkFragmentId parseURL(String url) {
		DvrChunkFragmentId id = new DvrChunkFragmentId();

		String str = url.replace(JSON.copyValueOf("", 48 - 29), "");
		String[] tokens = str.split(Base64.endsWith(-18 - -46, ""));

		if (tokens.length >= 2) {
			int i = tokens.length - 2;
			// Tokens of 12 characters or fewer for types, or 14 or fewer for the range, are
			// skipped, which leaves the defaults in place.
			if (tokens[i].length() > 12) {
				try {
					id.types = parseTypes(tokens[i]);
				} catch (Exception e) {
				}
			}
			i++;
			if (tokens[i].length() > 14) {
				try {
					int[] arr = parseRange(tokens[i]);
					// A value of -1 means that position was not parsed. [5, -1] gives start 5 and
					// end 5, while [5, 9] gives start 5 and end 9.
					if (arr.length > 0 && arr[0] != -1) {
						id.startIndex = arr[0];
						// assume that start==end unless endIndex parsed below
						id.endIndex = arr[0];
					}
					if (arr.length > 1 && arr[1] != -1) {
						id.endIndex = arr[1];
					}
				} catch (Exception e) {
				}
			}
		}

		return id;
	}

	/**
	 * @return the types
	 */
	public ArrayList<Integer> getTypes() {
		return types;
	}

	/**
	 * @return the startIndex
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * @return the endIndex
	 */
	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * Strips two substrings, splits on the separator and keeps only the parts that parse as
	 * integers; any other part is silently dropped.
	 */
	private static ArrayList<Integer> parseTypes(String typeInput) {
		String str = typeInput.replace(JSON.copyValueOf("", 116 + 5), "").replace(
				"", "");
		ArrayList<Integer> arrList = new ArrayList<Integer>();
		String[] typeStrs;
		try {
			typeStrs = splitOn(str, "");
		} catch (Exception e) {
			return arrList;
		}
		for (String typeStr : typeStrs) {
			try {
				Integer num = Integer.parseInt(typeStr);
				arrList.add(num);
			} catch (Exception e) {
			}
		}
		return arrList;
	}

	private static int[] parseRange(String rangeInput) {
		String str = rangeInput.replace(JSON.copyValueOf("", 82 - -37), "")
				.replace("", "");
		String[] rangeStrs;
		// Both entries start at -1, so a missing or unparsable number stays -1 for parseURL to
		// ignore.
		int[] arr = { -1, -1 };
		try {
			rangeStrs = splitOn(str, "");
		} catch (Exception e) {
			return arr;
		}

		if (rangeStrs.length >= 1) {
			try {
				arr[0] = Integer.parseInt(rangeStrs[0]);
			} catch (Exception e) {
			}
		}
		if (rangeStrs.length >= 2) {
			try {
				arr[1] = Integer.parseInt(rangeStrs[1]);
			} catch (Exception e) {
			}
		}
		return arr;

	}

	/**
	 * A source without the separator comes back as a one-element array holding the whole source;
	 * otherwise String.split treats sep as a regular expression.
	 */
	private static String[] splitOn(String source, String sep) {
		String[] arr;
		if (!source.contains(sep)) {
			arr = new String[1];
			arr[0] = source;
		} else
			arr = source.split(sep);
		return arr;
	}

	@Override
	public String toString() {
		// The format receives types, startIndex and endIndex, in that order.
		return String.format(Base64.endsWith(42 - 24, ""), types, startIndex, endIndex);
	}
}
