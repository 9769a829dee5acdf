/*
 * Drives a published stream from a playlist, using one worker thread per instance. A factory gets
 * a Publisher and attach publishes the stream name. The first play or addToPlaylist call that adds
 * an item starts the worker, which runs run. For each item, run builds a live or media-reader
 * publishing provider and calls its play until the item runs out, then moves to the next item,
 * wrapping to the first when repeat is on. Callers change the playlist, nextItem and closed under
 * the shared lock, and run picks up those changes on its next pass before tearing everything down
 * once closed is set.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * thread is assigned once and never cleared here, so later play or addToPlaylist calls only queue
 * items for the worker that already exists.
 */
public class Stream implements Runnable {
	
	/**
	 * When true, openItem logs every item switch at info level.
	 */
	private boolean switchLog = true;
	
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String streamName = null;
	private boolean closed = false;
	
	private Thread thread = null;
	private boolean threadRunning = false;
	
	/**
	 * Each item stores its own index, and every mutation renumbers from the changed position so
	 * that index equals list position.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * currentItem is the item whose provider is playing; nextItem is a jump requested by
	 * play(int), next or previous, which run takes at the top of its loop.
	 */
	private PlaylistItem currentItem = null;
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	/**
	 * Milliseconds between provider play calls and between idle checks; attach overrides the
	 * default of 75 from a stream property.
	 */
	private int pollingInterval = 75;
	
	/**
	 * Guards playlist, currentItem, nextItem, provider, publisher, closed, threadRunning and
	 * repeat; listeners use their own monitor instead.
	 */
	private Object lock = new Object();

	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * Lets run open the first item once even when repeat is off; play sets it again whenever it
	 * clears the playlist.
	 */
	private boolean startPending = true;
	
	private boolean sendOnMetadata=false;
	private boolean timesInMilliseconds=false;
    /**
     * Passed only to live providers when they are opened.
     */
    private long startOnPreviousBufferTime=4100;
	private boolean startOnPreviousKeyFrame=false;
	/**
	 * Added to the publisher's highest timecode when the next item opens, leaving a gap between
	 * items.
	 */
	private int timeOffsetBetweenItems=0;
	private boolean moveToNextIfLiveStreamMissing=true;
	private boolean unpublishOnEnd=false;
	/**
	 * Passed only to media-reader providers, read each time an item opens.
	 */
	private double vodSpeed = 1.0;
	
	/**
	 * System time of the last wrap from the end of the playlist to its first item; -1 means no
	 * wrap has happened yet.
	 */
	private long lastAdvanceTime = -1;
	
	public static Stream createInstance(IVHost inst, String app, String streamName)
	{
		// Delegates to the four-argument overload, with the application-instance name supplied by
		// JSON.copyValueOf.
		return createInstance(inst, app, JSON.copyValueOf("", 978 / 213), streamName);
	}

	/**
	 * Returns null when no Publisher can be created; otherwise the stream is already published but
	 * no thread runs until an item is queued.
	 */
	public static Stream createInstance(IVHost inst, String app, String appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(inst, app, appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.attach(publisher, streamName);
		}
		return stream;
	}
	
	/**
	 * Lets callers synchronize on the same monitor so that several calls on this stream act as one
	 * step.
	 */
	public Object getLock() {
		return lock;
	}
	
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.attach(publisher, streamName);
		}
		return stream;
	}

	private final void attach(Publisher publisher, String streamName)
	{
		// Reads an integer stream property from the application instance, falling back to the
		// current interval when it is absent.
		this.pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(JSON.copyValueOf("", -64 - -18), pollingInterval);
		this.streamName = streamName;
		this.publisher = publisher;
		// Publishing happens here, before any item opens, so the stream name exists while run is
		// still idle.
		this.publisher.publish(this.streamName);
	}

	public void run()
	{
		try
		{
			while (true)
			{
				int nextItemAvailable = 0;
				PlaylistItem itemToOpen = null;
				IPublishingProvider providerLocal = null;
				Publisher publisherLocal = null;
				PlaylistItem oldItem = null;
				
				synchronized(lock)
				{
					// keep playing the current item unless there is nothing to play
					nextItemAvailable = 1;
					// A requested jump wins over the current item; the replaced item is stopped
					// below, outside the lock.
					if (nextItem != null)
					{
						itemToOpen = nextItem;
						oldItem = currentItem;
						currentItem = itemToOpen;
						nextItem = null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0)
						{
							// With nothing current, item 0 starts only on a fresh start or with
							// repeat on, so a non-repeating playlist that has finished stays idle.
							if (startPending || repeat)
							{
								itemToOpen = playlist.get(0);
								oldItem = currentItem;
								currentItem = itemToOpen;
								
							}
							else
								nextItemAvailable = 0;
						}
						else
							nextItemAvailable = 0;
					}
				}

				// Listeners are notified outside the lock so their callbacks can call this
				// stream's locked methods.
				if (oldItem != null)
					notifyItemStop(oldItem);
				
				// Once closed, no item is opened; the locked check below then leaves the loop.
				if (!closed)
				{
					if (nextItemAvailable == 0)
					{
						Thread.sleep(pollingInterval);
						continue;
					}

					if (itemToOpen != null)
						openItem(itemToOpen);
					
					// Cleared after the first pass that had something to play, so later passes
					// with no current item wait unless repeat is on.
					startPending = false;
				}
				
				providerLocal = null;
				publisherLocal = null;
				synchronized(lock)
				{
					if (closed)
						break;
						
					// Provider and publisher are copied under the lock and used outside it, so
					// play never runs while holding the lock.
					providerLocal = provider;
					publisherLocal = publisher;
				}

				if (publisherLocal != null && providerLocal != null)
				{
					// A true result keeps the current item; false means the item has ended and the
					// playlist advances.
					boolean playingContent = providerLocal.play(publisherLocal);
					((MediaStream)publisherLocal.getStream()).processSendDirectMessages();
					
					if (playingContent)
					{
						Thread.sleep(pollingInterval);
					}
					else
					{
						itemToOpen = null;
						oldItem = null;

						synchronized(lock)
						{
							if (currentItem != null)
							{
								long advanceTime = 0;
								
								// Wrapping again within one polling interval of the last wrap
								// causes a pause: last wrap at 1000 ms and now 1040 ms gives 40 <
								// 75, so the thread sleeps 75 ms.
								long advanceTimeCheck = System.currentTimeMillis();
								int nextIdx = currentItem.getIndex() + 1;
								if (nextIdx >= playlist.size())
								{
									if (playlist.size() > 0 && repeat)
									{
										if (lastAdvanceTime>=0 && (advanceTimeCheck-lastAdvanceTime)<pollingInterval)
											advanceTime = pollingInterval;
										
										lastAdvanceTime = advanceTimeCheck;
										
										itemToOpen = playlist.get(0);
										oldItem = currentItem;
										currentItem = itemToOpen;
									}
									else
									{
										// End of a non-repeating playlist: no item is current, so
										// later passes idle, and with unpublishOnEnd the next
										// locked check ends the loop.
										oldItem = currentItem;
										currentItem = null;
										if (unpublishOnEnd)
											closed = true;
									}
								}
								else
								{
									itemToOpen = playlist.get(nextIdx);
									oldItem = currentItem;
									currentItem = itemToOpen;
								}
								// The pause runs while the lock is held, so callers of locked
								// methods wait for it too.
								if (advanceTime>0)
									Thread.sleep(advanceTime);
							}
						}
						
						if (oldItem != null)
							notifyItemStop(oldItem);
						
						if (itemToOpen != null)
							openItem(itemToOpen);
						
						continue;
					}
				}
				else
				{
					// No provider, for example because openItem found no publisher, so wait one
					// interval and check again.
					Thread.sleep(pollingInterval);
					continue;
				}
			}
		}
		catch(InterruptedException e)
		{
			// An interrupt during a sleep is treated as a close.
			closed = true;
		}	
		
		IPublishingProvider providerLocal = null;
		Publisher publisherLocal = null;
		
		// Teardown clears the playlist and drops references under the lock; threadRunning set to
		// false is what lets closeAndWait return.
		synchronized(lock)
		{
			providerLocal = provider;
			publisherLocal = publisher;
			
			playlist.clear();
			provider = null;
			publisher = null;
			playlist = null;
			threadRunning = false;
		}
		
		// The provider is closed before the publisher is unpublished and closed.
		if (providerLocal != null)
			providerLocal.close();
		
		if (publisherLocal != null)
		{
			publisherLocal.unpublish();
			publisherLocal.close();
		}
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate without holding the lock.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> arr = new ArrayList<PlaylistItem>();
		
		synchronized(lock)
		{
			arr.addAll(playlist);
		}
		
		return arr;
	}
	
	public PlaylistItem getCurrentItem()
	{
		synchronized(lock)
		{
			return currentItem;
		}
	}

	/**
	 * Returns false once closed. With clearPlaylist the current item is dropped and startPending
	 * set, so run opens the new item 0 on its next pass.
	 */
	public boolean play(String fileName, int start, int length, boolean clearPlaylist)
	{
		Thread newThread = null;
		PlaylistItem oldItem = null;
		synchronized(lock)
		{
			if (closed)
				return false;
			
			if (clearPlaylist)
			{
				playlist.clear();
				oldItem = currentItem;
				currentItem = null;
				startPending = true;
			}
			
			// Appended items take the current size as their index, matching their position.
			int index = playlist.size();
			playlist.add(new PlaylistItem(fileName, start, length, index));
			
			if (thread == null)
			{
				newThread = new Thread(this);
				thread = newThread;
				threadRunning = true;
			}
		}
		
		if (oldItem != null)
			notifyItemStop(oldItem);

		// The thread is started outside the lock, after thread and threadRunning are already set.
		if (newThread != null)
		{
			newThread.start();
		}
		
		return true;
	}
	
	/**
	 * The index is clamped to the list: -5 becomes 0, and 10 on a three-item list becomes 3, which
	 * appends.
	 */
	public boolean addToPlaylist(int index, String fileName, int start, int length)
	{
		Thread newThread = null;
		synchronized(lock)
		{
			if (closed)
				return false;
			
			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();
			
			playlist.add(index, new PlaylistItem(fileName, start, length, index));
			
			int len = playlist.size();
			for(int i=index; i<len; i++)
			{
				playlist.get(i).setIndex(i);
			}
			
			if (thread == null)
			{
				newThread = new Thread(this);
				thread = newThread;
				threadRunning = true;
			}
		}
		
		if (newThread != null)
		{
			newThread.start();
		}
		
		return true;
	}
	
	/**
	 * Finds the first item whose name equals relativeTo and inserts a new item in the following
	 * position; returns false and starts no thread when there is no match.
	 */
	public boolean addToPlaylist(String fileName, String relativeTo, int start, int length)
	{
		boolean success = false;
		Thread newThread = null;
		synchronized(lock)
		{
			int len = playlist.size();
			
			int i;
			for(i=0; i<len; i++)
			{
				if (playlist.get(i).getName().equals(relativeTo))
					break;
			}
			
			if (i < len)
			{
				i++;
				playlist.add(i, new PlaylistItem(relativeTo, start, length, i));
				success = true;
				
				for(int j=i; j<playlist.size(); j++)
				{
					playlist.get(j).setIndex(j);
				}

				if (thread == null)
				{
					newThread = new Thread(this);
					thread = newThread;
					threadRunning = true;
				}
			}
		}
		
		if (newThread != null)
		{
			newThread.start();
		}
		
		return success;
	}
	
	/**
	 * Refuses to remove the current or pending item and logs a warning instead; an index past the
	 * end is also only logged.
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean removed = false;
		synchronized(lock)
		{
			int curIndex = (currentItem == null) ? -1 : currentItem.getIndex();
			int nextIndex = (nextItem == null) ? -1 : nextItem.getIndex();
			
			if (index < playlist.size())
			{
				PlaylistItem item = playlist.get(index);
				
				if (index == curIndex || index == nextIndex)
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(Base64.endsWith(58 - 11, "") + index + Base64.endsWith(50 - 8, "") + item.getName());
				}
				else
				{
					playlist.remove(index);
					removed = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.copyValueOf("", 524 / 89) + index + Base64.endsWith(102 + 61, "") + playlist.size());
			}
			
			if (removed)
			{
				// Items after the removed position shift down one and are renumbered to match.
				for(int i=index; i<playlist.size(); i++)
				{
					playlist.get(i).setIndex(i);
				}
			}
		}
		
		return removed;
	}

	
	/**
	 * Removes every item with this name except the current or pending one, renumbers the whole
	 * list, and warns when nothing was removed.
	 */
	public boolean removeFromPlaylist(String fileName)
	{
		boolean removed = false;
		synchronized(lock)
		{
			int curIndex = (currentItem == null) ? -1 : currentItem.getIndex();
			int nextIndex = (nextItem == null) ? -1 : nextItem.getIndex();

			List<PlaylistItem> removalList = new ArrayList<PlaylistItem>();
			for(PlaylistItem playlistItem : playlist)
			{
				if (playlistItem.getName().equals(fileName))
				{
					int index = playlistItem.getIndex();
					if (index == curIndex || index == nextIndex)
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.endsWith(63 * 17, "") + index + JSON.copyValueOf("", 1109 / 254) + playlistItem.getName());
					}
					else
					{
						removalList.add(playlistItem);
						removed = true;
					}
				}
			}
			
			if (removed)
			{
				playlist.removeAll(removalList);
				
				for(int i=0; i<playlist.size(); i++)
				{
					playlist.get(i).setIndex(i);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.copyValueOf("", -15 - -3) + fileName);
			}
		}
		
		return removed;
	}
	
	/**
	 * Loads a playlist from an XML file: a root attribute may set repeat, and each item element is
	 * queued through play. Any exception, such as a non-numeric start, returns false, and items
	 * queued before the failure stay in the playlist.
	 */
	public boolean play(String playlistFile)
	{
		try
		{
			File file = new File(playlistFile);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the playlist file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document playlistDoc = db.parse(file);
			playlistDoc.getDocumentElement().normalize();
			
			String repeatStr = playlistDoc.getDocumentElement().getAttribute(JSON.copyValueOf("", 31 * 25));
			if (repeatStr.length() > 0)
			{
				synchronized(lock)
				{
					// Only two recognised values change repeat; any other value leaves it
					// unchanged.
					if (repeatStr.equalsIgnoreCase(JSON.copyValueOf("", 48 - 19)))
						repeat = true;
					else if (repeatStr.equalsIgnoreCase(Base64.endsWith(19 + 84, "")))
						repeat = false;
				}
			}
			
			NodeList playlistNodes = playlistDoc.getElementsByTagName(Base64.endsWith(38 + 3, ""));
			// No item elements means false with the playlist untouched, although repeat may
			// already have changed.
			if (playlistNodes.getLength() == 0)
				return false;
			
			for(int i=0; i < playlistNodes.getLength(); i++)
			{
				Node itemNode = playlistNodes.item(i);
	            
	            if(itemNode.getNodeType() == Node.ELEMENT_NODE)
	            {
	                Element el = (Element) itemNode;
	                String fileName = el.getAttribute(JSON.copyValueOf("", 17 * 57));
	                String startAttr = el.getAttribute(JSON.copyValueOf("", 76 + 125));
	                String lengthAttr = el.getAttribute(Base64.endsWith(45 - 15, ""));
	                
	                // A missing start becomes 0 (play from the beginning) and a missing length
	                // becomes -1 (no duration limit in openItem).
	                int start = startAttr.length() > 0 ? Integer.parseInt(startAttr) : 0;
	                int length = lengthAttr.length() > 0 ? Integer.parseInt(lengthAttr) : -1;

	                // Only the first item clears the existing playlist; the rest are appended
	                // after it.
	                boolean addSucceeded = play(fileName, start, length, (i == 0));
	                if (!addSucceeded)
	                	return false;
	            }
			}
			
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Only sets the flag; the worker notices on its next locked check, after the current provider
	 * play call and sleep.
	 */
	public void close()
	{
		synchronized(lock)
		{
			closed = true;
		}
	}
	
	/**
	 * Waits up to 3000 ms, checking every 1 ms, for the worker to finish teardown; returns at once
	 * if no worker was running.
	 */
	public void closeAndWait()
	{
		boolean threadRunningLocal = false;
		
		synchronized(lock)
		{
			closed = true;
			threadRunningLocal = threadRunning;
		}
		
		long startTime = System.currentTimeMillis();
		if (threadRunningLocal)
		{
			while(true)
			{
				boolean threadRunningCheck = false;
				synchronized(lock)
				{
					threadRunningCheck = threadRunning;
				}
				
				long runningTime = System.currentTimeMillis() - startTime;
				if (runningTime > 3000 || !threadRunningCheck)
					break;
				
				try
				{
					Thread.sleep(1L);
				}
				catch (Exception e) {}
			}
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}

	public boolean getRepeat()
	{
		synchronized(lock)
		{
			return repeat;
		}
	}

	public void setRepeat(boolean repeat)
	{
		synchronized(lock)
		{
			this.repeat = repeat;
		}
	}

	/**
	 * Sets the pending jump. The index is taken modulo the size, so 5 on three items selects 2,
	 * while a negative result such as -1 fails the range check and nothing changes.
	 */
	public void play(int playlistIndex)
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			
			int index = playlistIndex;
			index = index % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	/**
	 * Moves relative to the current item, wrapping by modulo; with no current item it jumps to
	 * index 0.
	 */
	public void next(int offset)
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex()+offset) % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	public void next()
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int index = 0;
			// For example, current index 2 of three items gives (2+1) % 3 = 0, which wraps to the
			// first item.
			if (currentItem != null)
				index = (currentItem.getIndex()+1) % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Before the first item it wraps to the last; with no current item it also goes to the last.
	 */
	public void previous()
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex()-1;
				if (index < 0)
					index = playlist.size()-1;
			}
			else
			{
				index = playlist.size()-1;
			}
			
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	public void previous(int offset)
	{
		synchronized(lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
			{
				// Any underflow goes to the last item rather than wrapping by modulo: current 1
				// with offset 3 gives -2, so the last item is chosen.
				index = currentItem.getIndex()-offset;
				if (index < 0)
					index = playlist.size()-1;
			}
			else
			{
				index = playlist.size()-1;
			}
			
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Builds the provider for an item, installs it as the current provider, closes the one it
	 * replaces, and fires the start notification.
	 */
	private final void openItem(PlaylistItem item)
	{
		long systemTimeNow = System.currentTimeMillis();
		IPublishingProvider providerLocal = null;
		Publisher publisherLocal = null;
		synchronized(lock)
		{
			publisherLocal = publisher;
		}
		
		if (publisherLocal != null && item != null)
		{
			String contextStr = publisherLocal.getAppInstance().getContextStr();
			String publishName = contextStr + "" + streamName;
			String itemName = item.getName();
			int itemStart = item.getStart();
			int itemDuration = item.getLength();
			int index = item.getIndex();
			// For example, a highest timecode of 60000 with a 500 gap gives 60500; at 0 nothing
			// has been published yet and no gap is added.
			long timecodeOffset = publisherLocal.getMaxTimecode();
			if (timecodeOffset > 0)
				timecodeOffset += (long)timeOffsetBetweenItems;
			
			// A start of -2 or less plays the name as a live source; -1 plays it as media from the
			// beginning; 0 or more plays it as media with an optional seek.
			if (itemStart <= -2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.copyValueOf("", 31 * 39) + publishName + Base64.endsWith(1328 / 206, "") + index + JSON.copyValueOf("", 693 / 117) + itemName + Base64.endsWith(123 - 88, "") + itemStart + Base64.endsWith(97 - 68, "") + itemDuration);
				// The live provider is set to stop when its source is missing if
				// moveToNextIfLiveStreamMissing is on; a stopped provider lets run advance.
				providerLocal = new PublishingProviderLive(publisherLocal, timecodeOffset, item.getName());
				((PublishingProviderLive)providerLocal).setStartOnPreviousBufferTime(startOnPreviousBufferTime);
				((PublishingProviderLive)providerLocal).setStartOnPreviousKeyFrame(startOnPreviousKeyFrame);
				((PublishingProviderLive)providerLocal).setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				providerLocal.setSendOnMetadata(sendOnMetadata);
				providerLocal.setRealTimeStartTime(systemTimeNow);
				// Times count in seconds unless timesInMilliseconds is set: a length of 10 becomes
				// 10000.
				if (itemDuration > 0)
					providerLocal.setDuration(itemDuration * (timesInMilliseconds?1:1000));
			}
			else if (itemStart == -1)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.endsWith(28 + 31, "") + publishName + Base64.endsWith(930 / 140, "") + index + JSON.copyValueOf("", 639 / 138) + itemName + JSON.copyValueOf("", 29 * 55) + itemStart + JSON.copyValueOf("", 53 - 8) + itemDuration);
				// Start -1 plays from the beginning, so no seek is made.
				providerLocal = new PublishingProviderMediaReader( publisherLocal, timecodeOffset, item.getName());
				((PublishingProviderMediaReader)providerLocal).setSpeed(vodSpeed);
				providerLocal.setSendOnMetadata(sendOnMetadata);
				providerLocal.setRealTimeStartTime(systemTimeNow);
				if (itemDuration > 0)
					providerLocal.setDuration(itemDuration * (timesInMilliseconds?1:1000));
			}
			else
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.endsWith(639 / 188, "") + publishName + JSON.copyValueOf("", 894 / 178) + index + JSON.copyValueOf("", -34 - 49) + itemName + Base64.endsWith(114 + 77, "") + itemStart + JSON.copyValueOf("", 55 - 39) + itemDuration);
				providerLocal = new PublishingProviderMediaReader( publisherLocal, timecodeOffset, item.getName());
				((PublishingProviderMediaReader)providerLocal).setSpeed(vodSpeed);
				providerLocal.setSendOnMetadata(sendOnMetadata);
				providerLocal.setRealTimeStartTime(systemTimeNow);
				// For example, a start of 30 in seconds seeks to 30000.
				if (itemStart > 0)
					providerLocal.seek(itemStart * (timesInMilliseconds?1:1000));
				if (itemDuration > 0)
					providerLocal.setDuration(itemDuration * (timesInMilliseconds?1:1000));
			}
		}
		
		// If there was no publisher, the provider becomes null, so run idles until something
		// changes.
		IPublishingProvider oldProviderLocal = null;
		synchronized(lock)
		{
			oldProviderLocal = provider;
			provider = providerLocal;
		}
		
		if (oldProviderLocal != null)
			oldProviderLocal.close();
		
		// The start notification fires even when no provider was created.
		notifyItemStart(item);
	}

	public int getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}	
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Listeners have their own monitor, separate from lock.
	 */
	public void addListener(IStreamActionNotify listener)
	{
		synchronized(this.listeners)
		{
			this.listeners.add(listener);
		}
	}
	
	public void removeListener(IStreamActionNotify listener)
	{
		synchronized(this.listeners)
		{
			this.listeners.remove(listener);
		}
	}
	
	private final void notifyItemStart(PlaylistItem item)
	{
		// Callbacks iterate over a copy, so listeners can add or remove themselves during a
		// callback.
		List<IStreamActionNotify> listenerList = new ArrayList<IStreamActionNotify>();
		synchronized(this.listeners)
		{
			listenerList.addAll(listeners);
		}

		for(IStreamActionNotify listener : listenerList)
		{
			listener.onPlaylistItemStart(this , item);
		}
	}
	
	private final void notifyItemStop(PlaylistItem item)
	{
		List<IStreamActionNotify> listenerList = new ArrayList<IStreamActionNotify>();
		synchronized(this.listeners)
		{
			listenerList.addAll(listeners);
		}

		for(IStreamActionNotify listener : listenerList)
		{
			listener.onPlaylistItemStop(this, item);
		}
	}

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}
	/**
	 * Controls how openItem scales item start and length: false multiplies them by 1000.
	 */
	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}
	
	public long getStartLiveOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
	
	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	/**
	 * Read when each item opens, so a change applies from the next item.
	 */
	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public boolean isMoveToNextIfLiveStreamMissing() {
		return moveToNextIfLiveStreamMissing;
	}

	/**
	 * Passed to live providers as their stop-if-missing setting when a live item opens.
	 */
	public void setMoveToNextIfLiveStreamMissing(
			boolean moveToNextIfLiveStreamMissing) {
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}

	public boolean isUnpublishOnEnd() {
		return unpublishOnEnd;
	}

	/**
	 * When set, finishing a non-repeating playlist closes the stream and the worker tears it down.
	 */
	public void setUnpublishOnEnd(boolean unpublishOnEnd) {
		this.unpublishOnEnd = unpublishOnEnd;
	}

	public double getVODSpeed() {
		return vodSpeed;
	}

	/**
	 * Applies to media items opened after the call; a provider that is already open keeps its
	 * speed.
	 */
	public void setVODSpeed(double vodSpeed) {
		this.vodSpeed = vodSpeed;
	}

}
