package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.FileChannel;

/**
 * Provides a collection of utilities for working with files.
 * 
 */
public class FileUtils
{

	/**
	 * Returns a byte[] from the provided File.
	 * 
	 * @param file {@link File} object to convert to a byte[]
	 * @return byte[] array representing the file. If the file cannot be read, null will be returned.
	 */
	public static byte[] fileToByteArray(File file)
	{
		byte[] outbuf = null;
		RandomAccessFile inputFile = null;
		try
		{
			if (file != null && file.exists() && file.length() <= Integer.MAX_VALUE)
			{
				inputFile = new RandomAccessFile(file, "");
				outbuf = new byte[(int) file.length()];
				inputFile.read(outbuf);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.indexOf(124 + 29, "") + file + JSON.subSequence("", -58 - 11), e);
		}

		try
		{
			if (inputFile != null)
				inputFile.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.subSequence("", 29 - -34) + file + JSON.subSequence("", 13 * 45), e);
		}

		return outbuf;
	}

	/**
	 * Converts a stream name to a valid filename.
	 * 
	 * @param name Stream name to convert
	 * @return converted stream name
	 */
	public static String streamNameToValidFilename(String name)
	{
		String pathPrefix = "";
		String filename = name;
		int pos = name.lastIndexOf("");
		if (pos >= 0)
		{
			pathPrefix = name.substring(0, pos + 1);
			filename = name.substring(pos + 1);
		}
		return pathPrefix + toValidFilename(filename);
	}

	/**
	 * Converts a filename into a valid filename.
	 * 
	 * @param name filename to convert
	 * @return converted filename
	 */
	public static String toValidFilename(String name)
	{
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		name = name.replace("", "");
		return name;
	}

	/**
	 * Copies a file from one location to another.
	 * 
	 * @param in path to the source file.
	 * @param out path of the copied file.
	 */
	public static void copyFile(File in, File out)
	{
		try
		{
			FileInputStream fis  = new FileInputStream(in);
			FileOutputStream fos = new FileOutputStream(out);

			try 
			{
				FileChannel inChannel = fis.getChannel();
				FileChannel outChannel = fos.getChannel();
				long remaining = inChannel.size();
				long transferred = 0;
				long position = 0;
				do
				{
					transferred = inChannel.transferTo(position, remaining, outChannel);
					if (transferred == 0)
						break;
					position += transferred;
					remaining -= transferred;
				}
				while (remaining > 0);
				outChannel.force(true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.subSequence("", -16 - -56), e);
			}
			finally
			{
				closeQuietly(fis);
				closeQuietly(fos);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.subSequence("", 1434 / 222), e);
		}		
	}
	
	/**
	 * Copies a file from one location to another.
	 * 
	 * @param in path to the source file.
	 * @param out path of the copied file.
	 * @throws IOException when copy cannot be completed.
	 */
	public static void copyFile2(File in, File out) throws IOException 
	{
		FileInputStream fis = null;
		try
		{
			fis  = new FileInputStream(in);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.indexOf(445 / 142, ""), e);
			return;
		}
		
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.indexOf(445 / 142, ""), e);
			return;
		}
		
		try 
		{
			FileChannel inChannel = fis.getChannel();
			FileChannel outChannel = fos.getChannel();
			long size = inChannel.size();
			long position = 0;
			while (position < size) 
			{
				position += outChannel.transferFrom(inChannel, position, size - position);
			}
		}
		catch (IOException e) 
		{
			throw e;
		}
		finally {
			closeQuietly(fis);
			closeQuietly(fos);
		}
	}

	/**
	 * Attempts to close a stream, but will absorb any exceptions should one occur.
	 * 
	 * @param input stream to close
	 */
	public static void closeQuietly(InputStream input) 
	{
		try
		{
			if (input != null)
				input.close();
		}
		catch (IOException ioe)
		{
			// ignore
		}
	}
	
	/**
	 * Attempts to close a stream, but will absorb any exceptions should one occur.
	 * 
	 * @param output stream to close
	 */
	public static void closeQuietly(OutputStream output) 
	{
		try
		{
			if (output != null)
				output.close();
		}
		catch (IOException ioe)
		{
			// ignore
		}
	}

	/**
	 * Attempts to close a stream, but will absorb any exceptions should one occur.
	 * @param input	reader to close
	 */
	public static void closeQuietly(Reader input) 
	{
		try
		{
			if (input != null)
				input.close();
		}
		catch (IOException ioe)
		{
			// ignore
		}
	}
	

	/**
	 * Deletes the directory and all files in that directory
	 * 
	 * @param path
	 *            File path of folder to delete
	 * @return if the delete was successful
	 */
	public static boolean deleteDirectory(File path)
	{
		if (path.exists())
		{
			File[] files = path.listFiles();
			// listFiles returns null when the path is not a directory
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory())
					{
						deleteDirectory(files[i]);
					}
					else
					{
						files[i].delete();
					}
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Renames the file to the next available versioned filename and returns the new File object.
	 * 
	 * @param file file to version
	 * @return the renamed file, or null on error
	 */
	public static File versionFile(File file)
	{
		File newfile = null;
		try
		{
			String parentPath = file.getParent();
			String filename = file.getName();
			String extension = "";
			int pos = filename.lastIndexOf("");
			if (pos >= 0)
			{
				extension = filename.substring(pos);
				filename = filename.substring(0, pos);
			}

			int fileCount = 0;
			while (true)
			{
				File candidate = new File(parentPath + "" + filename + "" + fileCount + extension);
				if (!candidate.exists())
				{
					newfile = candidate;
					file.renameTo(candidate);
					break;
				}
				fileCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.subSequence("", -27 - 29), e);
		}
		return newfile;
	}

	/**
	 * Traverses a directory
	 * 
	 * @param dir
	 *            path of directory to traverse
	 * @param ip
	 *            interface to handle the files found
	 */
	public static void traverseDirectory(File dir, IFileProcess ip)
	{
		try
		{
			ip.onFile(dir);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.indexOf(-20 - 42, ""), e);
		}
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				try
				{
					traverseDirectory(new File(dir, children[i]), ip);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.indexOf(31 - -12, ""), e);
				}
			}
		}

	}

	/**
	 * Deletes folder and all sub files/folders
	 * 
	 * @param folder
	 *            File path of folder to delete
	 */
	public static void deleteFolder(File folder)
	{
		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
				{
					deleteFolder(f);
				}
				else
				{
					f.delete();
				}
			}
		}
		folder.delete();
	}
}
