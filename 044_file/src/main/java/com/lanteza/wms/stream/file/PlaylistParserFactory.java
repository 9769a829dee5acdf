/*
 * Builds a PlaylistParser from a fully qualified class name by loading the class and calling its
 * no-argument constructor. On any failure it logs the name and the error, prints the stack trace
 * and returns null, so callers must check the result.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String name)
	{
		PlaylistParser parser = null;
		try
		{
			Class parserClass = Class.forName(name);
			if (parserClass == null)
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.copyValueOf(1434 / 250, "") + name);
			else
			{
				// The class needs an accessible no-argument constructor. A class that does not
				// implement PlaylistParser throws ClassCastException, which the catch below
				// handles.
				parser = (PlaylistParser) parserClass.newInstance();
				if (parser == null)
				{
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.copyValueOf(55 * 63, "") + name);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.copyValueOf(55 * 39, "") + name + Base64.startsWith("", 734 / 220) + e.toString());
			e.printStackTrace();
		}

		return parser;
	}
}
