/*
 * Appends one text record per REST call to a file while capture is switched on. The setters and
 * getters lock the instance. writeMsg takes a copy of the switch and the file name under that
 * lock. It then builds the record without the lock, because reading message bodies may take time.
 * Finally it appends the record under the lock again, so writes made through one instance do not
 * interleave. The two short overloads only turn a Response into its Status, or into null.
 */
package com.lanteza.wms.rest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * Debug capture of REST traffic: when enabled, each call handled by ConfigBase is appended to a file
 * (time, label, method, URI, status, object class and body). Set from RESTConfig (debugMessageCapture).
 */
public class MessageCapture
{
	/**
	 * Off by default; while it is off, every writeMsg call returns at once.
	 */
	private boolean enable = false;
	private String fileName = null;

	public synchronized void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public synchronized boolean isEnable()
	{
		return enable;
	}

	public synchronized void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public synchronized String getFileName()
	{
		return fileName;
	}

	public void writeMsg(Request request, Response response, Representation rep, String label)
	{
		// This overload records no object class.
		writeMsg(request, null, response == null ? null : response.getStatus(), rep, label);
	}

	public void writeMsg(Request request, Object obj, Response response, Representation rep, String label)
	{
		writeMsg(request, obj, response == null ? null : response.getStatus(), rep, label);
	}

	public void writeMsg(Request request, Object obj, Status status, Representation rep, String label)
	{
		// The file name is copied under the lock, so a concurrent setFileName cannot change the
		// target between the check and the write.
		String file;
		synchronized (this)
		{
			// A null or empty file name turns capture off just as the switch does.
			if (!enable || fileName == null || fileName.isEmpty())
				return;
			file = fileName;
		}

		StringBuilder sb = new StringBuilder();
		// A new SimpleDateFormat is made on each call because that class is not thread-safe. The
		// first line reads like: time, label, method, URI, " status=200", " object=" plus the
		// class name.
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append(' ').append(label);
		if (request != null)
			sb.append(' ').append(request.getMethod()).append(' ').append(request.getResourceRef());
		if (status != null)
			sb.append(" status=").append(status.getCode());
		if (obj != null)
			sb.append(" object=").append(obj.getClass().getName());
		sb.append('\n');
		try
		{
			// Each body gets its own line, prefixed with "request: " or "response: ".
			if (request != null && request.getEntity() != null)
				sb.append("request: ").append(request.getEntity().getText()).append('\n');
			if (rep != null)
				sb.append("response: ").append(rep.getText()).append('\n');
		}
		catch (IOException e)
		{
			// If a body cannot be read, the first line is still written, followed by a note with
			// the error text.
			sb.append("body not readable: ").append(e.getMessage()).append('\n');
		}

		synchronized (this)
		{
			// The second argument of FileOutputStream appends to the file. try-with-resources
			// closes the stream even when the write fails.
			try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))
			{
				w.write(sb.toString());
			}
			catch (IOException e)
			{
				// A write failure is only logged, so a capture problem never reaches the caller.
				ConfigBase.logWarn("MessageCapture: cannot write " + file + ": " + e.getMessage());
			}
		}
	}
}
