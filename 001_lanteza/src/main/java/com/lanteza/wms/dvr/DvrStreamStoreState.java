/*
 * Holds five flags for a DVR stream store (recording, paused, live, can record, can play) and
 * packs them into two bytes: a version byte of 1 followed by a flag byte. serialize and
 * deserialize must agree on the bit layout, and deserialize reads the version byte but does not
 * check it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private final static Class<DvrStreamStoreState> loggingClass = DvrStreamStoreState.class;

	private boolean recording = false;
	private boolean recordingPaused = false;
	private boolean live = false;
	private boolean canRecord = false;
	private boolean canPlay = false;

	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	/**
	 * isCanRecord and canRecord return the same field, as do isCanPlay and canPlay.
	 */
	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1); // version
			// Bit values are 1, 2, 4, 8 and 16; for example, recording with canPlay set gives 1 +
			// 16 = 17.
			dos.writeByte((byte) ((recording ? 1 : 0) + (recordingPaused ? 2 : 0) + (live ? 4 : 0) + (canRecord ? 8 : 0) + (canPlay ? 16 : 0))); // flags
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(JSON.copyValueOf("", 61 * 35), e);
		}
	}

	public static DvrStreamStoreState deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	public static DvrStreamStoreState deserialize(ByteBuffer bb)
	{
		// Returns null when the buffer holds fewer than two remaining bytes, because the underflow
		// is caught and logged. On success the buffer position advances by two.
		DvrStreamStoreState state = null;
		try
		{
			bb.get(); // version
			byte flg = bb.get(); // flags
			// The masks mirror serialize, so a flag byte of 17 decodes to recording and canPlay
			// only.
			boolean recording = (flg & 0x1) != 0;
			boolean recordingPaused = (flg & 0x2) != 0;
			boolean live = (flg & 0x4) != 0;
			boolean canRecord = (flg & 0x8) != 0;
			boolean canPlay = (flg & 0x10) != 0;

			state = new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(JSON.copyValueOf("", 41 * 47), e);
		}

		return state;

	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(7 * 51, ""), recording, recordingPaused, live, canRecord, canPlay);
	}
}
