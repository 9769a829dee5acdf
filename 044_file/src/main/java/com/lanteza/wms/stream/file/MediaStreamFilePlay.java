/*
 * Plays stored media files for one stream by filling a playlist with nodes and handing playback to
 * a player that reads that same playlist. init must run first, since it creates both objects;
 * setName and the forwarding methods do nothing while they are null, before init and after
 * shutdown. setName turns a requested name into a node with a file URL under the application's
 * stream storage path and rejects names that resolve outside that folder. Adding a node to an
 * empty playlist starts the player, and later nodes are queued behind it. Seeking, pausing, buffer
 * time, sizes and reset are passed straight to the player.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	private Playlist playlist = null;
	private PlaylistPlayer player = null;
	/**
	 * Defaults to true and is only read and written through isThrottled and setThrottled here.
	 */
	private boolean throttled = true;
	
	public Playlist getPlaylist()
	{
		return playlist;
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		playlist = new Playlist();
		// The player keeps a reference to the same playlist, so nodes that setName adds later are
		// seen by the player without any further call.
		player = new PlaylistPlayer(playlist, stream);
	}
	
	/**
	 * Passed to the player unchanged; this does nothing when no player exists.
	 */
	public void switchName(String name, String srcName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (player != null)
			player.switchName(name, srcName, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String srcName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void setName(String name, String rawName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;
		
		try
		{		
			// Reset modes 1 and 3 reset the player, deleting its file, and empty the playlist
			// before the new node goes in; any other value appends to the current list.
			if (playReset == 1 || playReset == 3)
			{
				reset(true);
				playlist.clear();
			}
				
			PlaylistNode node = new PlaylistNode();
	
			node.setName(name);
			node.setPlayStart(playStart);
			node.setPlayLen(playLen);
			node.setPlayReset(playReset);
			node.setStreamExt(streamExt);
			node.setQueryStr(queryStr);
	
			String storagePath = super.parent.getStreams().getAppInstance().getStreamStoragePath();
			// A null storage path becomes the empty path, which getAbsoluteFile resolves to the
			// process working directory.
			File storageDir = new File(storagePath == null ? "" : storagePath).getAbsoluteFile();
			// For example, the name "../x" with the extension "mp4" under /data resolves to /x.mp4
			// and is rejected. The exception is caught below, so no node is added.
			if (!isInsideFolder(storageDir, new File(storageDir, name + "." + node.getStreamExt())))
				throw new IOException("Stream name resolves outside of storage path: " + name);

			String fileURI = URLUtils.pathToFileURL(storagePath) + "/" + name + "." + node.getStreamExt();
			node.setURL(new URL(fileURI));
		
			// determine when to start the playlist
			if (playlist.size() == 0)
				player.playStart();

			// The size is checked before the add, so playStart runs only for the first node of an
			// empty playlist.
			playlist.add(node);
		}
		catch (Exception e)
		{
			// Any failure here, such as an escaping path or a malformed URL, is only logged and
			// the node is dropped. In modes 1 and 3 the playlist has already been cleared by then.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(FileChunk.copyValueOf(19 * 17, "") + e.toString());
		}
	}

	/**
	 * Compares canonical paths, which removes ".." steps and resolves links. Adding the trailing
	 * separator stops /data/media2 from passing as inside /data/media.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return targetPath.startsWith(basePath);
	}

	public void seek(int timecode)
	{
		if (player != null)
			player.seek(timecode);
	}

	public void pause(int timecode, long ackRef)
	{
		if (player != null)
			player.pause(timecode, ackRef);
	}

	public void pauseRaw(int timecode, long ackRef)
	{
		if (player != null)
			player.pauseRaw(timecode, ackRef);
	}

	/**
	 * Returns 0 when the parent map is closed or no player exists; otherwise it returns the
	 * player's own result.
	 */
	public int play(OutputStream rtmpOutputStream, AMFObj amfCmd, AMFObj info, AMFObj props, long chunkSizes[])
	{
		if (!super.parent.isOpen())
			return 0;
		if (player != null)
			return player.play(super.parent, rtmpOutputStream, amfCmd, info, props, chunkSizes);
		return 0;
	}


	/**
	 * Only reports whether playback is possible: true when the parent is open and a player exists.
	 * It starts nothing.
	 */
	public boolean play()
	{
		if (!super.parent.isOpen())
			return false;
		return player != null ? true : false;
	}

	/**
	 * The buffer time is stored in the superclass and also pushed to the player so both stay in
	 * step.
	 */
	@Override
	public void setBufferTime(int bufferLen)
	{
		super.setBufferTime(bufferLen);
		if (player != null)
			player.setBufferTime(bufferLen);
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void reset(boolean deleteFile)
	{
		if (player != null)
			player.reset(deleteFile);
	}

	/**
	 * Afterwards both references are null, so every forwarding method and setName become no-ops
	 * until init runs again.
	 */
	public void shutdown()
	{
		if (player != null)
			player.shutdown();
		player = null;
		
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{
	}

	public void interruptPlay()
	{
		if (player != null)
		{
			player.interruptPlay();
		}
	}

	public void startPlay()
	{
		if (player != null)
		{
			player.startPlay();
		}
	}

	public void switchPlay()
	{
		if (player != null)
		{
			player.switchPlay();
		}
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (player != null)
			player.updateLoggingValues();
	}

	/**
	 * Returns 0 when there is no player.
	 */
	public double length()
	{
		double len = 0;
		if (player != null)
			len = player.length();
		return len;
	}
	
	public long size()
	{
		long len = 0;
		if (player != null)
			len = player.size();
		return len;
	}
}
