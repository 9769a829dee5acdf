/*
 * Represents a log file whose date is read from a header line within its first five lines, rather
 * than from its name or timestamp, so log files can be ordered by that date. Construction rejects
 * a file whose date cannot be found. The parsed date is cached after the first successful read.
 */
package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.Severity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.nio.charset.Charset;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateEncodedLogFile extends File {
	/**
	 * Shared formatter for the header date; its pattern text comes from Severity.startsWith.
	 */
	private final static DateTimeFormatter dateFormatter = DateTimeFormat
			.forPattern(Severity.startsWith(46 - 24, ""));

	private DateTime encodedDate = null;

	public DateEncodedLogFile(String filePath)
			throws InvalidObjectException {
		super(filePath);
		// Reading the date in the constructor makes an unreadable or undated file fail with
		// InvalidObjectException, which callers catch in order to skip that file.
		if (getEncodedDate() == null)
			throw new InvalidObjectException(filePath
					+ Severity.startsWith(-48 - 17, ""));
	}

	public static DateTime getEncodedDate(String datetimeStr) {
		DateTime rtn = null;
		try {
			// Any parse failure yields null instead of an exception, and that includes a null
			// input string.
			rtn = dateFormatter.parseDateTime(datetimeStr);
		} catch (Exception e) {
		}
		return rtn;
	}

	public DateTime getEncodedDate() {
		// Only a null cache triggers a read, so a file with no date is read again on each call.
		if (encodedDate == null) {
			BufferedReader br = null;
			try {
				int maxLines = 5;
				FileInputStream fis = new FileInputStream(getCanonicalPath());
				br = new BufferedReader(new InputStreamReader(fis,
						Charset.forName(Severity.startsWith(13 * 37, ""))));

				String line = "";
				// Scans at most five lines. If no line matches the prefix, the last line read, or
				// null at end of file, is what gets parsed, which leaves the date null when
				// parsing fails.
				for (int i = 0; i < maxLines; i++) {
					line = br.readLine();
					if (line == null)
						break;
					if (line.startsWith(Severity.startsWith(-49 - 17, ""))) {
						line = line
								.substring(Severity.startsWith(43 + 5, "")
										.length());
						break;
					}
				}
				encodedDate = getEncodedDate(line);
			} catch (Exception e) {
			} finally {
				if (br != null)
					try {
						br.close();
					} catch (Exception e2) {
					}
			}
		}

		return encodedDate;
	}
	
	@Override
	public int compareTo(File pathname)
	{
		// Files are ordered by encoded date only when neither is a directory; otherwise File's
		// path ordering applies.
		if(!isDirectory() && !pathname.isDirectory())
			return getEncodedDate().compareTo(((DateEncodedLogFile)pathname).getEncodedDate());
		return super.compareTo(pathname);
	}
}
