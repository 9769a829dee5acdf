/*
 * Polls a live stream packetizer on a background thread and pushes each new chunk over HTTP
 * through a queue drained by runners on the vhost handler pool. The HTTPPoller thread, started by
 * the constructor, looks up the source stream's packetizer roughly every 300 to 400 ms. It asks
 * the output builder for an item built from lastSentChunkId and hands it to addOutput. addOutput
 * queues the item and schedules an OutputRunner only when none is active, and the runner sends
 * items one at a time through the builder with one shared HTTPByteWriter. disconnect clears
 * running, which ends the poller loop and makes runners exit at their next queue check.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class PushPublishHTTPPusher
{
	public static final Class<PushPublishHTTPPusher> CLASS = PushPublishHTTPPusher.class;
	public static final String CLASSNAME = "";
	
	HTTPPoller poller = null;
	IPushPublishHTTPOutputBuilder outputBuilder = null;
	IApplicationInstance appInstance = null;
    
    private boolean running = false;
    private Object packetizerMonitor = new Object();

    /**
     * Id of the newest chunk already handed to the queue; -1 is the value set whenever a new or
     * restarted packetizer is seen.
     */
    private int lastSentChunkId = -1;
    private ILiveStreamPacketizer lastPacketizer = null;

    /**
     * Stays true until the first item is built, so the timeout is derived once from the
     * packetizer's chunk target and then kept.
     */
    private boolean chunkDurationPending = true;
    private int outputTimeoutMillis = 2000;
	
    /**
     * Guarded by outputLock: true while a runner is scheduled or draining the queue, so addOutput
     * does not schedule a second one.
     */
    private boolean outputRunnerActive = false;
	private Object outputLock = new Object(); 
	private List<PushPublishHTTPOutputItem> outputQueue = new ArrayList<PushPublishHTTPOutputItem>();
	
	/**
	 * Runs until running is cleared; shares lastSentChunkId, lastPacketizer and
	 * chunkDurationPending with resetNewPacketizer under packetizerMonitor.
	 */
	public class HTTPPoller extends Thread
	{
	    protected long lastUpdateTime = -1;
	    protected boolean didIt = false;
	    protected int pollInterval = 300;
	    private int sleepMillis = 100;
	    protected int sendPacketizerWarning = 0;
	    
	    @Override
	    public void run()
	    {
	    	running = true;
	    	do
	    	{
		        long updateTime = System.currentTimeMillis();
		        // Until more than pollInterval ms have passed since the last poll, the loop only
		        // sleeps in sleepMillis steps, so with 300 and 100 a poll happens about every 300
		        // to 400 ms.
		        if (lastUpdateTime >= 0 && (updateTime - lastUpdateTime) <= pollInterval)
		        {
		        	if (!running)
		        		break;
		        	try {sleep(sleepMillis);}catch (Exception e){}
		        	continue;
		        }
		        
		        // The very first pass only records the time; polling work starts on the next pass.
		        boolean isPolling = (lastUpdateTime >= 0);
		        lastUpdateTime = updateTime;
		        
		        if (isPolling)
		        {
					IMediaStream stream = outputBuilder.getAppInstance().getStreams().getStream(outputBuilder.getSrcStreamName());
					if (stream != null)
					{
						ILiveStreamPacketizer packetizer = stream.getLiveStreamPacketizer(outputBuilder.getLiveStreamPacketizerName());
			            if (packetizer == null)
			            {
			            	// Counts polls that find no packetizer; on the 10th the warning is
			            	// logged once and the counter becomes -1, so it never logs again.
			            	if (sendPacketizerWarning >= 0)
			            	{
				            	sendPacketizerWarning++;
				            	if (sendPacketizerWarning >= 10)
				            	{
			                		WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 63 * 31)+getContextStr()+Base64.endsWith(113 + 87, "")+outputBuilder.getLiveStreamPacketizerName());
			                		sendPacketizerWarning = -1;
				            	}
			            	}
			            }
			            else
			            {
				            // compare with the last packetizer used
				            synchronized (packetizerMonitor) 
				            {
				            	// A packetizer instance other than the one used last time resets
				            	// chunk tracking in both this object and the builder.
				            	if (lastPacketizer == null || packetizer != lastPacketizer)
				            	{
				            		// reset the last sent chunk id
				            		resetNewPacketizer(outputBuilder, packetizer);
				            	}
				            	lastPacketizer = packetizer;
		            		
				            	// Taken while packetizerMonitor is already held, so the lock order
				            	// here is monitor first, then the builder's per-packetizer lock.
				            	synchronized(outputBuilder.getPacketizerLock(packetizer))
				            	{
					            	int lastChunkId = outputBuilder.getLastChunkId(packetizer);
					            	if (lastChunkId >= 0 && lastChunkId != lastSentChunkId)
					            	{
						            	// if packetizer has been restarted
						            	if (lastChunkId < lastSentChunkId)
						            	{
						            		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(1721 / 254, "")+getContextStr()+JSON.copyValueOf("", 34 - -15)+lastChunkId+""+lastSentChunkId+Base64.endsWith(94 - 83, ""));
						            		// if so, reset the last sent chunk id
						            		resetNewPacketizer(outputBuilder, packetizer);
						            	}
						            	
						        		if (chunkDurationPending)
						        		{
						        			int chunkDuration = outputBuilder.getChunkDurationTarget(packetizer);
						        			if (chunkDuration < 500)
						        				chunkDuration = 500;
						        			if (chunkDuration > 60000)
						        				chunkDuration = 60000;
						        			
						        			// The clamped duration gives the timeout as 18,000,000
						        			// / duration: 2000 ms chunks give 9000 ms, 500 gives
						        			// 36000 and 60000 gives 300.
						        			outputTimeoutMillis = 300 * 60 * 1000 / chunkDuration;
						            		if (outputBuilder.isDebugLog())
						            			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -29 - -21)+getContextStr()+JSON.copyValueOf("", 22 + 20)+chunkDuration+JSON.copyValueOf("", 24 + 92)+outputTimeoutMillis);
						            		
						        			chunkDurationPending = false;
						        		}
						        		// Built with the previous lastSentChunkId; the id only
						        		// advances when an item comes back, so a null item retries
						        		// from the same id on the next poll.
						        		PushPublishHTTPOutputItem item = outputBuilder.createOutputItem(packetizer,lastSentChunkId);
						        		if (item != null)
						        		{
						        			lastSentChunkId = lastChunkId;
											addOutput(item);
										}
					            	}
				            	}
				            }
			            }
					}
		        }

		        if (!running)
		        	break;
		        try {sleep(sleepMillis);}catch (Exception e){}
	    	}while(running);
	    }
	}
	
	/**
	 * Starts the daemon poller at once, so outputBuilder must already return its app instance and
	 * stream names.
	 */
	public PushPublishHTTPPusher(IPushPublishHTTPOutputBuilder outputBuilder,String threadName)
	{
		this.outputBuilder = outputBuilder;
		appInstance = outputBuilder.getAppInstance();
		
		poller = new HTTPPoller();
		poller.setDaemon(true);
		poller.setName(threadName);
		poller.start();
	}
	
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + outputBuilder.getSrcStreamName() + "" + outputBuilder.getDstStreamName() + "";
	}
	
	/**
	 * Emptying the queue makes an active runner find nothing left, and running=false stops the
	 * poller and any runner at its next check.
	 */
	public void disconnect()
	{
		running = false;
		clearOutput();
	}
	
    public ILiveStreamPacketizer getLastPacketizer()
    {
    	return lastPacketizer;
    }
    
    /**
     * Takes packetizerMonitor itself; the poller calls it while already holding that monitor,
     * which Java allows because monitors are reentrant.
     */
    public void resetNewPacketizer(IPushPublishHTTPOutputBuilder outputBuilder, ILiveStreamPacketizer packetizer)
    {
    	synchronized (packetizerMonitor)
    	{
        	this.lastSentChunkId = -1;
    		outputBuilder.resetNewPacketizer(packetizer);
		}
    }
	
	/**
	 * Each instance opens one HTTPByteWriter configured from the builder and sends at most 20
	 * items before handing the rest to a fresh runner.
	 */
	class OutputRunner implements Runnable
	{
		@Override
		public void run()
		{
			int itemCount = 0;
			try
			{
				HTTPByteWriter httpWriter = new HTTPByteWriter(outputBuilder.getIngressDomain(), outputBuilder.getIngressPort(), true);
				httpWriter.setMaxRetries(outputBuilder.getMaxRetries());
				httpWriter.setConnectionTimeout(outputBuilder.getConnectionTimeout());
				httpWriter.setReadWriteTimeout(outputBuilder.getReadWriteTimeout());
				httpWriter.setDebugOn(outputBuilder.isHttpWriterDebug());

				while(true)
				{
					PushPublishHTTPOutputItem item = null;
					boolean requeue = false;
					synchronized(outputLock)
					{
						if (!running)
							break;
							
						if (outputQueue.size() > 0)
						{
							if (itemCount < 20)
							{
								item = outputQueue.remove(0);
								if (item == null)
								{
									//empty item
									break;
								}
							}
							else
							{
								// After 20 items this runner stops and schedules a successor;
								// outputRunnerActive stays true because the successor takes over
								// the queue.
								requeue = true;
							}
						}
						else
						{
							// Clearing the flag under the lock means the next addOutput schedules
							// a new runner.
							outputRunnerActive = false;
							break;
						}
					}
					if (requeue)
						startOutputRunner();
					
					// the remaining items are left to the newly started runner
					if (item == null)
						break;
					
					itemCount++;
					// Sending runs outside outputLock, so addOutput is not blocked during network
					// I/O.
					outputBuilder.sendOutput(item,httpWriter,outputTimeoutMillis);
				}
				
				if (httpWriter!=null)
					httpWriter.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(101 - 23, "")+getContextStr()+Base64.endsWith(-3 - -61, ""),e);
				outputRunnerActive = false;
			}
		}
	}
	
	public void startOutputRunner()
	{
		outputBuilder.getAppInstance().getVHost().getHandlerThreadPool().execute(new OutputRunner());
	}
	
	public void clearOutput()
	{
		synchronized(outputLock)
		{
			outputQueue.clear();
		}
	}
	
	public void addOutput(PushPublishHTTPOutputItem item)
	{
		boolean startRunner = false;
		synchronized(outputLock)
		{
			outputQueue.add(item);
			int queueSize = outputQueue.size();
			// More than one waiting item means items are being queued faster than they are sent,
			// so the size is logged as a warning.
			if (queueSize > 1)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.copyValueOf("", 98 + 38)+getContextStr()+Base64.endsWith(306 / 58, "")+queueSize);
			}
			
			if (!outputRunnerActive)
			{
				outputRunnerActive = true;
				startRunner = true;
			}
		}
		
		// The runner is submitted only after outputLock is released.
		if (startRunner)
			startOutputRunner();
	}
}
