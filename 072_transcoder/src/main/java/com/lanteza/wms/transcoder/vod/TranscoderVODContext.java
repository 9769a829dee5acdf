/*
 * Pools the VOD encoders of one virtual host. getEncoder hands out an idle encoder that is still
 * running, or a new one, and tracks it as active. releaseEncoder moves it back to the idle list
 * with a timestamp. doWatchdog shuts down idle encoders older than the timeout, and shutdown stops
 * every tracked encoder. Encoder shutdowns run outside the lock.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The VOD encoders of a virtual host: released encoders wait for reuse and are shut down by the
 * watchdog once they have been idle for the idle timeout.
 */
public class TranscoderVODContext
{
	/**
	 * Idle time in milliseconds (one minute) before the watchdog shuts an encoder down.
	 */
	public static final long ENCODER_IDLE_TIMEOUT = 60000;

	/**
	 * An idle encoder paired with the time it was released; doWatchdog compares that time with
	 * now.
	 */
	class IdleEncoder
	{
		TranscoderVODEncoder encoder = null;
		long releaseTime = 0;

		IdleEncoder(TranscoderVODEncoder encoder, long releaseTime)
		{
			this.encoder = encoder;
			this.releaseTime = releaseTime;
		}
	}

	private IVHost vhost = null;
	private Object lock = new Object();
	private List<IdleEncoder> idleEncoders = new ArrayList<IdleEncoder>();
	private List<TranscoderVODEncoder> activeEncoders = new ArrayList<TranscoderVODEncoder>();

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * @return an idle encoder, or a new one when none is idle
	 */
	public TranscoderVODEncoder getEncoder()
	{
		TranscoderVODEncoder encoder = null;
		synchronized(lock)
		{
			// Takes the most recently released encoder first. Any that has stopped running is
			// dropped without a shutdown. Example: with idle [A running, B stopped], B is removed
			// and dropped, then A is returned.
			while (idleEncoders.size() > 0 && encoder == null)
			{
				IdleEncoder idle = idleEncoders.remove(idleEncoders.size() - 1);
				if (idle.encoder.isRunning())
					encoder = idle.encoder;
			}
		}
		if (encoder == null)
			encoder = new TranscoderVODEncoder(this);
		encoder.activate();
		synchronized(lock)
		{
			activeEncoders.add(encoder);
		}
		return encoder;
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		// An encoder that is no longer running is dropped here from both lists. Passing one that
		// is not in the active list only deactivates it.
		encoder.deactivate();
		synchronized(lock)
		{
			activeEncoders.remove(encoder);
			if (encoder.isRunning())
				idleEncoders.add(new IdleEncoder(encoder, System.currentTimeMillis()));
		}
	}

	public void doWatchdog()
	{
		List<TranscoderVODEncoder> expired = new ArrayList<TranscoderVODEncoder>();
		long now = System.currentTimeMillis();
		synchronized(lock)
		{
			// Walks backwards so that removing index i does not shift the entries still to be
			// visited.
			for (int i = idleEncoders.size() - 1; i >= 0; i--)
			{
				IdleEncoder idle = idleEncoders.get(i);
				// Example: released at 1000 ms and checked at 61000 ms, the 60000 ms difference
				// meets the timeout and the encoder expires.
				if ((now - idle.releaseTime) >= ENCODER_IDLE_TIMEOUT)
				{
					idleEncoders.remove(i);
					expired.add(idle.encoder);
				}
			}
		}
		// Shutting down after the lock is released keeps getEncoder and releaseEncoder from
		// waiting on slow shutdowns.
		for (TranscoderVODEncoder encoder : expired)
			encoder.shutdown();
	}

	public void shutdown()
	{
		List<TranscoderVODEncoder> encoders = new ArrayList<TranscoderVODEncoder>();
		synchronized(lock)
		{
			for (IdleEncoder idle : idleEncoders)
				encoders.add(idle.encoder);
			encoders.addAll(activeEncoders);
			idleEncoders.clear();
			activeEncoders.clear();
		}
		for (TranscoderVODEncoder encoder : encoders)
			encoder.shutdown();
	}
}
