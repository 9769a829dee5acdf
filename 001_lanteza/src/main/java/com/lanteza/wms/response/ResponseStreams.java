package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The play streams of a client that have media ready to send. output writes the media of each
 * of them to the client's response, in the stream's response chunk slots.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized (streams)
		{
			// A stream is queued once per round, however often it is added.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized (streams)
		{
			return streams.size() > 0;
		}
	}

	public int size()
	{
		synchronized (streams)
		{
			return streams.size();
		}
	}

	/**
	 * Writes the pending streams' media to out. Returns the number of bytes written.
	 */
	public int output(OutputStream out, Client client)
	{
		IMediaStreamOutputControl outputControl = null;
		if (out instanceof IMediaStreamOutputControl)
			outputControl = (IMediaStreamOutputControl) out;

		// The list is copied and cleared under the lock, so play runs unlocked and streams added
		// meanwhile wait for the next round.
		List<IMediaStream> playList = null;
		synchronized (streams)
		{
			// only streams that have a player write anything
			for (int i = streams.size() - 1; i >= 0; i--)
			{
				if (streams.get(i).getPlayer() == null)
					streams.remove(i);
			}

			// size() tells the output control how many streams follow
			if (outputControl != null)
				outputControl.startResponseStreams(client, this);

			playList = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int bytesWritten = 0;
		for (IMediaStream stream : playList)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				// The player can go away between the check under the lock and here.
				if (player == null)
					continue;

				if (outputControl != null)
					outputControl.startStreamPlay(stream);

				// audio bytes/messages, video bytes/messages, data bytes/messages, dropped bytes/messages
				long[] totals = new long[8];
				int len = player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), totals);
				bytesWritten += len;

				if (outputControl != null)
					outputControl.stopStreamPlay(stream);

				// Dropped media is kept out of the sent totals and counted only as loss.
				long outBytes = totals[0] + totals[2] + totals[4];
				long outMsgs = totals[1] + totals[3] + totals[5];
				client.incrementMediaOutBytes(outBytes, outMsgs);
				stream.incrementMediaOutBytes(outBytes, outMsgs);
				if (totals[6] > 0 || totals[7] > 0)
				{
					client.incrementMediaLossBytes(totals[6], totals[7]);
					stream.incrementMediaLossBytes(totals[6], totals[7]);
				}
			}
			catch (Exception e)
			{
				// One stream's failure is logged, the rest are still written, and its bytes are
				// not counted.
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
			}
		}

		if (outputControl != null)
			outputControl.stopResponseStreams(client, this);

		// The sum of the play return values only.
		return bytesWritten;
	}
}
