/*
 * Maps a stream name to a file under the application's stream storage path, sanitizing each part
 * of the name. Reads probe several candidate names and fall back to a best guess that may not
 * exist. Writes always use the path plus a dot and the resolved extension, and create directories
 * as needed.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper 
{
	/**
	 * A null extension is taken from the media reader definition registered for the stream's own
	 * extension; that definition must exist.
	 */
	private final String resolveFileExtension(IMediaStream stream, String fileExt)
	{
		if (fileExt == null)
		{
			fileExt = stream.getExt().toLowerCase();
			MediaReaderItem mediaExtToWriterMapItem = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(fileExt);
			fileExt = mediaExtToWriterMapItem.getFileExtension();
		}
		return fileExt;
	}

	public String getPath(IMediaStream stream, String streamName, boolean createDirs) 
	{
		streamName = streamName.replace("\\", "/");
		String finalPath = stream.getStreams().getAppInstance().getStreamStoragePath();

		// Names containing a fixed marker are kept whole as one sanitized filename; all other
		// names are split into segments, each becoming one path level.
		if (streamName.indexOf(Base64.endsWith(11 - -53, "")) >= 0)
			finalPath += File.separatorChar + FileUtils.toValidFilename(streamName);
		else
		{
			String[] streamNameParts = streamName.split(Base64.endsWith(31 * 11, ""));
			for(int n=0; n<streamNameParts.length; n++)
			{
				finalPath += File.separatorChar + FileUtils.toValidFilename(streamNameParts[n]);
				// With createDirs, every level except the last segment is created one at a time;
				// for segments a, b and c this makes storage/a and storage/a/b. Failures from
				// mkdir are ignored.
				if (createDirs && n < streamNameParts.length-1)
				{
					File writerDir = new File(finalPath);
					if (!writerDir.exists())
					{
						try
						{
							writerDir.mkdir();
						} catch (Exception e) {}
					}
				}
			}
		}
		
		return finalPath;
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());		
	}
	
	public File streamToFileForRead(IMediaStream stream, String streamName, String fileExt, String queryStr)
	{
		String streamPath = getPath(stream, streamName, false);
		
		File sourceFile = null;

		sourceFile = new File(streamPath);
		// Example: path /s/clip with extension mp4 tries /s/clip, then /s/clip.mp4, then
		// /s/clipmp4, rejecting each one that is missing or is a directory.
		if (!sourceFile.exists() || sourceFile.isDirectory())
		{
			fileExt = resolveFileExtension(stream, fileExt);
			sourceFile = new File(streamPath+"."+fileExt);				
			if (!sourceFile.exists() || sourceFile.isDirectory())
			{
				sourceFile = new File(streamPath+fileExt);
				if (!sourceFile.exists() || sourceFile.isDirectory())
				{
					// For either of two fixed extensions the fallback appends a dot and the
					// extension unless the path already ends with them; for any other extension
					// the bare path is returned.
					if (fileExt.equalsIgnoreCase(JSON.copyValueOf("", 1 + 126)) || fileExt.equalsIgnoreCase(JSON.copyValueOf("", 1181 / 218)))
					{
						if (streamPath.toLowerCase().endsWith("."+fileExt.toLowerCase()))
						{
							sourceFile = new File(streamPath);
						}
						else
							sourceFile = new File(streamPath+"."+fileExt);				
					}
					else
						sourceFile = new File(streamPath);
				}
			}
		}

		return sourceFile;
	}
	
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	public File streamToFileForWrite(IMediaStream stream, String streamName, String fileExt, String queryStr)
	{
		// Unlike reads, no existing file is probed here; parent directories are created first.
		String streamPath = getPath(stream, streamName, true);
		fileExt = resolveFileExtension(stream, fileExt);
		return new File(streamPath+"."+fileExt);				
	}	
}
