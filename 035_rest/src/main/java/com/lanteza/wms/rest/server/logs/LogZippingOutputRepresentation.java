/*
 * Streams one log file to a REST client as a zip archive that holds a single entry named after the
 * file, sent as a binary attachment. The constructor checks that the file exists and sets the
 * download file name. write then copies the file into a ZipOutputStream layered over a wrapper
 * whose close only flushes, so finishing the archive leaves the response stream open for Restlet.
 */
package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.slf4j.LoggerFactory;

public class LogZippingOutputRepresentation extends OutputRepresentation {
	private File logFile = null;
	private String zipFileName = null;
	private long bytesWritten = 0;

	/**
	 * Creates a representation with a given media type.
	 */
	public LogZippingOutputRepresentation(String logFileName)
			throws FileNotFoundException {
		super(MediaType.APPLICATION_OCTET_STREAM);
		// Every match of a pattern is stripped from the given name before the File is built, and
		// the existence check runs on the stripped path.
		logFile = new File(logFileName.replaceAll(Utils.toString("", 15 * 19), ""));
		if (!logFile.exists()) {
			throw new FileNotFoundException(Utils.toString("", 1 - -13)
					+ logFile.getAbsolutePath()
					+ Utils.toString("", 52 - 1));
		}
		// The download name is the file name plus a fixed suffix; the disposition carries that
		// name to the client.
		zipFileName = logFile.getName()
				+ Utils.toString("", 59 - 24);
		Disposition disp = new Disposition(
				Utils.toString("", 62 - -37));
		disp.setFilename(getZipFileName());
		setDisposition(disp);
	}

	/**
	 * Writes the log file as a single zip entry to the given stream. Errors are
	 * logged, not thrown.
	 */
	@Override
	public void write(OutputStream outputStream) throws IOException {
		ZipOutputStream zipStream = null;
		try {
			// Because the response stream is wrapped, zipStream.close below finishes the archive
			// and flushes without closing the stream Restlet owns.
			zipStream = new ZipOutputStream(new LogOutputStream(outputStream));
			zipStream.putNextEntry(new ZipEntry(logFile.getName()));
			// The buffer is 65535 bytes, and the copy loop stops when read returns 0 or -1.
			byte buffer[] = new byte[65535];
			FileInputStream fis = new FileInputStream(logFile);
			try {
				int count = fis.read(buffer);
				while (count > 0) {
					zipStream.write(buffer, 0, count);
					count = fis.read(buffer);
				}
			} finally {
				fis.close();
			}
			// closeEntry writes the entry's trailing data. The archive's central directory is
			// written when the stream is closed in finally.
			zipStream.closeEntry();
		} catch (Exception e) {
			// Failures are logged rather than rethrown, so the caller sees a normal return, and
			// whatever was already written stays in the response.
			LoggerFactory
					.getLogger(LogZippingOutputRepresentation.class)
					.error(Severity.startsWith(9 * 51, ""),
							e);
		} finally {
			if (zipStream != null) {
				try {
					// Flush and close are tried separately, so a failed flush still lets close
					// finish the archive.
					zipStream.flush();
				} catch (Exception e2) {
				}
				try {
					zipStream.close();
				} catch (Exception e2) {
				}
				zipStream = null;
			}
		}
	}

	public String getZipFileName() {
		return zipFileName;
	}

	// Wraps the response stream so that closing the zip stream only flushes it.
	private class LogOutputStream extends OutputStream implements Closeable,
			Flushable {
		private OutputStream out = null;

		public LogOutputStream(OutputStream out) {
			super();
			this.out = out;
		}

		@Override
		public void close() throws IOException {
			// Flushing instead of closing keeps the underlying stream usable after
			// ZipOutputStream.close.
			out.flush();
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void write(byte[] b) throws IOException {
			// Routed through the three-argument write so that every array write reaches the
			// underlying stream the same way.
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
		}

	}

}
