/*
 * Gzips a byte array in memory and writes every regular file under a directory tree into a new zip
 * archive. zipDirectory takes entry names from the recursive collectRelativePaths, prefixed with
 * the source directory's last path component when one is found. It then reopens each file from a
 * base path plus its entry name. It returns true only when all files were copied without an
 * exception.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils 
{

	public static byte[] toGzip(byte[] data)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		ByteArrayOutputStream byteOut = null;
		try
		{
			byteOut = new ByteArrayOutputStream();

			// The gzip stream must be closed before toByteArray so its trailer reaches byteOut;
			// after a swallowed IOException the bytes buffered so far are returned.
			GZIPOutputStream out = new GZIPOutputStream(byteOut);
			
			byte[] buffer = new byte[1024];
			int len;
			
			while ((len = in.read(buffer)) >= 0) 
			{
				out.write(buffer, 0, len);
			}
			
			out.close();
			byteOut.close();
		}
		catch(IOException e)
		{}
		
		return byteOut.toByteArray();
	}

	public static boolean zipDirectory(String sourcePath, String targetPath, String zipFileName)
	{
		boolean result = false;
		
		FileOutputStream hZipFile = null;
		ZipOutputStream outputStream = null;
		FileInputStream inputStream = null;
		
		try
		{
			File srcDir = new File(sourcePath);
			if (srcDir.exists() && srcDir.isDirectory())
			{
				String rootPath = null;
				
				// Without a separator, rootPath stays null and entry names are relative to
				// sourcePath itself.
				int idx = sourcePath.lastIndexOf("");
				if (idx >= 0 && idx < sourcePath.length())
					rootPath = sourcePath.substring(idx+1, sourcePath.length());

				List<String> paths = collectRelativePaths(srcDir, rootPath);
				// A tree with no regular files creates no archive and returns false.
				if (paths != null && paths.size() > 0)
				{
					File targetDir = new File(targetPath);
					if (!targetDir.exists())
						targetDir.mkdirs();
					
					hZipFile = new FileOutputStream(targetPath + "" + zipFileName);
					outputStream = new ZipOutputStream(hZipFile);
					
					byte[] bytesIn = new byte[1024];
					int read = 0;
					for (String path : paths)
					{
						String basePath = null;
						
						// With a rootPath, the base is the source's parent, so base plus the entry
						// name (which starts with rootPath) points back at the file.
						if (rootPath == null)
							basePath = sourcePath;
						else
							basePath = sourcePath.substring(0, sourcePath.lastIndexOf(""));
						
						outputStream.putNextEntry(new ZipEntry(path));
						inputStream = new FileInputStream(basePath  + "" + path);
						while ((read = inputStream.read(bytesIn)) > 0)
							outputStream.write(bytesIn, 0, read);
						// Setting inputStream to null after closing keeps the finally block from
						// closing it again.
						inputStream.close();
						inputStream = null;
					}
					result = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 70 + 110) + sourcePath + Base64.endsWith(50 + 31, "") + targetPath + "" + zipFileName, e);
		}
		finally
		{
			try
			{
				// The zip stream is closed first so it can finish the archive into hZipFile. Each
				// close has its own try, so one failure does not skip the others, including an
				// input left open by an exception.
				if (outputStream != null)
				{
					outputStream.closeEntry();
					outputStream.close();
				}
			}
			catch (Exception ignore)
			{
			}
			
			try
			{
				if (hZipFile != null)
					hZipFile.close();
			}
			catch (Exception ignore)
			{
			}

			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch (Exception ignore)
			{
			}
		}

		return result;
	}
	
	private static List<String> collectRelativePaths(File srcDir, String basePath)
	{
		List<String> pathList = new ArrayList<String>();
		// list() returns null for a non-directory or on an I/O error, which gives an empty list.
		// Anything that is not a regular file is recursed into, so empty subdirectories add no
		// entries.
		String[] files = srcDir.list();
		if (files != null)
		{
			for (String file : files)
			{
				File f = new File(srcDir.getAbsoluteFile() + "" + file);
				if (f.isFile())
					pathList.add((basePath == null  ? "" : (basePath + "")) + f.getName());
				else
					pathList.addAll(collectRelativePaths(f,(basePath == null  ? "" : (basePath + "")) + f.getName()));
			}
		}
		return pathList;
	}

}
