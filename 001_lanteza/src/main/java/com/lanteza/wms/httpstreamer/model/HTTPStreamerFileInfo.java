package com.lanteza.wms.httpstreamer.model;

/**
 * Name, size and length (seconds) of the media file an HTTP session plays.
 */
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * "mp4:a/b.mov" gives "mp4", "dir.v/file" gives null, and "clip." gives null.
	 */
	public String getFileExt()
	{
		if (fileName == null)
			return null;
		// a stream name such as "mp4:sample.mp4" names its type in front
		int colon = fileName.indexOf(':');
		// A colon at index 0 is no prefix, so the extension after the last dot is used instead.
		if (colon > 0)
			return fileName.substring(0, colon);
		int dot = fileName.lastIndexOf('.');
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		// A dot inside a directory name, or one at the very end, gives no extension.
		if (dot > slash && dot < fileName.length() - 1)
			return fileName.substring(dot + 1);
		return null;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
