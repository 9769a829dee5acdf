/*
 * Keeps name groups by name under one lock and starts them once the transcoder is running. init
 * initialises every group and checks its readiness. It sends ready groups at once and passes the
 * others to a daemon DelayStart thread, which polls until each is ready or a timeout passes.
 * shutdown stops that thread and shuts down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups {

	protected Object lock = new Object();
	/**
	 * Keyed by the group's name at the time it was added; renaming a group later does not move its
	 * key.
	 */
	protected Map<String,TranscoderStreamNameGroup> members = new HashMap<String,TranscoderStreamNameGroup>();

	protected DelayStart delayStart = null;
	
	/**
	 * Polling thread that sends waiting groups as they become ready; it ends on timeout, when none
	 * are left, or when running is cleared.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		int checkIntervalMillis = 75;
		/**
		 * Default only; init replaces it with the transcoder's configured delay-start timeout.
		 */
		long timeoutMillis = 5000;
		LiveStreamTranscoder liveStreamTranscoder = null;
		/**
		 * Cleared by shutdown; checked after each group and before and after every sleep.
		 */
		boolean running = true;
		

		public void run()
		{
			// Stays -1 until the session has processed more than 2 audio and more than 2 video
			// packets, or more than 15 of either. Example: 20 audio and 0 video packets starts the
			// clock, which covers streams with one track. The timeout counts from here, not from
			// thread start.
			long triggerMillis = -1;
			while(true)
			{
				long currentTime = System.currentTimeMillis();
				
				if (triggerMillis < 0)
				{
					TranscoderSession utm =  liveStreamTranscoder.getTranscodingSession();
					if (utm != null)
					{
						if (utm.getMediaPacketsAudioProcessed() > 2 && utm.getMediaPacketsVideoProcessed() > 2)
							triggerMillis = currentTime;
						else if (utm.getMediaPacketsAudioProcessed() > 15 || utm.getMediaPacketsVideoProcessed() > 15)
							triggerMillis = currentTime;
					}
				}
				
				// Iterates over a copy because ready groups are removed from groups inside the
				// loop.
				List<TranscoderStreamNameGroup> cList = new ArrayList<TranscoderStreamNameGroup>();
				cList.addAll(groups);
				for(TranscoderStreamNameGroup group: cList)
				{
					TranscoderStreamNameGroupRediness nameGroupRediness = new TranscoderStreamNameGroupRediness();
					group.checkRediness(nameGroupRediness);
					// A group is sent when fully ready, or once the timeout has passed if at least
					// its bitrate is known.
					if (nameGroupRediness.isReady() || (triggerMillis >= 0 && currentTime - triggerMillis > timeoutMillis && nameGroupRediness.isBitrateReady()))
					{
						group.send(liveStreamTranscoder);
						groups.remove(group);
					}
					if (running == false)
						break;
				}
				
				// On timeout each remaining group is checked again and logged with its readiness
				// flags, then the thread exits without sending those groups.
				if (triggerMillis >= 0 && currentTime - triggerMillis > timeoutMillis)
				{
					for(TranscoderStreamNameGroup group: groups)
					{
						TranscoderStreamNameGroupRediness nameGroupRediness = new TranscoderStreamNameGroupRediness();
						group.checkRediness(nameGroupRediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.endsWith("",65-59)+liveStreamTranscoder.getContextStr()+Base64.indexOf(-1 - -48,"")+group.getName()+Base64.indexOf(17-20,"")+nameGroupRediness+"");
					}
					break;
				}
				
				if (groups.size() <= 0)
					break;
				if (running == false)
					break;

				try
				{
					Thread.sleep(checkIntervalMillis);
				}
				catch (Exception ex) {}
				
				if (running == false)
					break;
			}
			// Clears the owner's reference on every exit path.
			delayStart = null;
		}
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> cList = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			cList.addAll(members.values());
		}
		List<TranscoderStreamNameGroup> delayGroups = new ArrayList<TranscoderStreamNameGroup>();
		for(TranscoderStreamNameGroup group: cList)
		{
			group.init(liveStreamTranscoder, transcoderStream);
			TranscoderStreamNameGroupRediness nameGroupRediness = new TranscoderStreamNameGroupRediness();
			group.checkRediness(nameGroupRediness);
			// Groups with no members are neither sent nor queued for the delayed start.
			if (group.getMemberCount() > 0)
			{
				if (nameGroupRediness.isReady())
					group.send(liveStreamTranscoder);
				else
					delayGroups.add(group);
			}
		}
		
		// A DelayStart thread is created only when at least one group has to wait; it is a daemon,
		// so it does not keep the JVM alive.
		if (delayGroups.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(JSON.endsWith("", -23 - -34)+liveStreamTranscoder.getContextStr()+"");
			delayStart.setDaemon(true);
			delayStart.groups = delayGroups;
			delayStart.timeoutMillis = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.liveStreamTranscoder = liveStreamTranscoder;
			delayStart.start();
		}
	}

	/**
	 * Signals the thread to stop and drops the reference, then shuts down groups from a snapshot
	 * taken under the lock.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;
		List<TranscoderStreamNameGroup> cList = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			cList.addAll(members.values());
		}
		for(TranscoderStreamNameGroup group: cList)
			group.shutdown(liveStreamTranscoder);
	}
	
	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			members.put(nameGroup.getName(), nameGroup);
			// The group takes the registry's lock, so registry and group synchronise on the same
			// monitor.
			nameGroup.setLock(lock);
		}
	}
	
	/**
	 * Removes by the group's current name, which may differ from the key it was added under.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup group)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret = members.remove(group.getName());
		}
		return ret;
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret = members.remove(name);
		}
		return ret;
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup ret = null;
		synchronized(lock)
		{
			ret = members.get(name);
		}
		return ret;
	}

	/**
	 * Returns a snapshot, so later adds and removals do not show in it.
	 */
	public Set<String> getNameGroupNames()
	{
		Set<String> mSet = new HashSet<String>();
		synchronized(lock)
		{
			mSet.addAll(members.keySet());
		}
		return mSet;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> mList = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			mList.addAll(members.values());
		}
		return mList;
	}
}
