/*
 * Runs a seek on a media reader away from the caller's thread and then publishes the result into
 * the playlist cursor. seek records the target and seek type and marks the cursor as seeking
 * before the task runs. run takes the latest target and seeks; if seekPending is set while that
 * happens it repeats with the newer target. Otherwise it updates the cursor under the stream's
 * lock and ends.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean finished = false;
	private long seekTime;
	private boolean seekPending = false;

	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;

	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}

	public void run()
	{
		PlaylistSeekResult seekResult = null;
		long resultTimecode = 0;
		long seekTimecode = 0;
		
		synchronized(this)
		{
			running = true;
			seekTimecode = seekTime;
			seekPending = false;
		}
		while(true)
		{
			// do the smart seek part
			seekResult = reader.seek(seekTimecode, seekType == 2 ? 1 : 3);
			if (seekResult == null)
			{
				// With no result the reader is rewound and the result timecode is 0, so playback
				// restarts from the beginning.
				resultTimecode = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.copyValueOf(9 + 122, ""));
			}
			else
			{
				resultTimecode = seekResult.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.copyValueOf(-44 - -24, "") + seekResult.getResultTimecode());
			}
			
			synchronized(this)
			{
				// A newer request that arrived during the reader seek replaces the target, and the
				// loop seeks again without touching the cursor.
				if (seekPending)
				{
					seekTimecode = seekTime;
					seekPending = false;	
					continue;			
				}
				else
				{
					running = false;
					finished = false;
					
					// cursor is updated while holding the stream lock
					synchronized(stream)
					{
						// Locks are taken in the order this, then stream. Clearing seeking,
						// interrupting play and asking for absolute timecodes, playback start and
						// a buffer fill together hand the new position to the player.
						cursor.setSeeking(false);
						cursor.setInterruptPlay();
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);

						cursor.setSeekReqLocation(seekTimecode);
						cursor.setSeekResLocation(resultTimecode);
	
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);						
					}
					
					return;
				}
			}
		}
	}

	/**
	 * Synchronized with run's blocks so seekTime and seekType are read as a pair. This method does
	 * not start the task itself.
	 */
	public synchronized void seek(long iLocation, int seekType) 
	{
		cursor.setSeeking(true);
		seekTime = iLocation;
		this.seekType = seekType;
	}

}
