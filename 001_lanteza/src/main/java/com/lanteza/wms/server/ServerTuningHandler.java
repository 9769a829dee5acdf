/*
 * Works out suggested thread-pool, processor and queue sizes from the host's core count and heap
 * size, and applies them to the server, virtual hosts, UDP transport, host ports and media cache.
 * Each tune method takes a configuration string. When the string equals the marker string for that
 * setting, the matching getSuggested method supplies the value; otherwise the string is parsed,
 * and a parse that throws keeps the current or preset value. Every suggestion is a per-core or
 * per-heap product clamped between the MIN_ and MAX_ constants. getEffectiveCoreCount supplies the
 * core figure. Call init before tuning so that debug logging follows the server property and the
 * logger level.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

public class ServerTuningHandler
{
	public static final String VAR_AUTOTUNE = "";
	
	/**
	 * Handler pool bounds are 120 to 600 threads; at 60 threads per effective core these are
	 * reached at 2 and 10 cores.
	 */
	public static final int MAX_THREADS_HANDLER = 20 * 30;
	/**
	 * Transport pool bounds are 80 to 400 threads; at 40 per effective core these are reached at 2
	 * and 10 cores.
	 */
	public static final int MAX_THREADS_TRANSPORT = 20 * 20;
	public static final int MIN_THREADS_HANDLER = 20 * 6;
	public static final int MIN_THREADS_TRANSPORT = 20 * 4;
	
	public static final int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public static final int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;

	/**
	 * Streaming host-port processors run from 4 to 24 at 2 per core, so the limits bind below 2
	 * cores and above 12.
	 */
	public static final int MAX_HOSTPORT_STREAMING_PROCESSORS = 12 * 2;
	public static final int MIN_HOSTPORT_STREAMING_PROCESSORS = 2 * 2;

	public static final int MAX_IDLEWORKERS_WORKERS = 12 * 2;
	public static final int MIN_IDLEWORKERS_WORKERS = 2 * 2;
	
	public static final int MAX_NETCONNECTION_PROCESSORS = 16 * 2;
	public static final int MIN_NETCONNECTION_PROCESSORS = 3 * 2;
	
	public static final int MAX_MEDIACASTERS_PROCESSORS = 16 * 2;
	public static final int MIN_MEDIACASTERS_PROCESSORS = 3 * 2;
	
	public static final int MAX_RTP_INCOMING_PROCESSORS = 12 * 2;
	public static final int MIN_RTP_INCOMING_PROCESSORS = 2 * 2;
	
	public static final int MAX_RTP_OUTGOING_PROCESSORS = 12 * 2;
	public static final int MIN_RTP_OUTGOING_PROCESSORS = 2 * 2;
	
	/**
	 * Writer threads run from 4 to 24 at 2 per core; read-ahead threads below run from 2 to 12 at
	 * 1 per core.
	 */
	public static final int MAX_MEDIACACHE_THREADS_WRITER = 4 * 6;
	public static final int MIN_MEDIACACHE_THREADS_WRITER = 1 * 4;
	
	public static final int MAX_MEDIACACHE_THREADS_READAHEAD = 2 * 6;
	public static final int MIN_MEDIACACHE_THREADS_READAHEAD = 1 * 2;
	
	/**
	 * Byte limits for the writer queue: 500 MiB up to 1000 MiB.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 500L * 1024L * 1024L * 2L;
	public static final long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 500L * 1024L * 1024L;
	
	/**
	 * Byte limits for the read-ahead queue: 25 MiB up to 50 MiB.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 50L * 1024L * 1024L;
	public static final long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 25L * 1024L * 1024L;
	
	/**
	 * Heap megabytes assumed per core when getEffectiveCoreCount limits cores by memory.
	 */
	public static final long ESTIMATE_MEG_PER_CORE = 500L;
    
	/**
	 * Taken once in the constructor and read by every getSuggested method, so suggestions reflect
	 * the system at construction time.
	 */
	BootstrapSystemTuningInfo systemTuningInfo = null;
    /**
     * Stays false until init runs, so tune calls made before init never log.
     */
    boolean debugLogging = false;
    
    public ServerTuningHandler()
    {
    	systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
    }
    
    public void init(IServer server)
    {
        // The server property can turn logging on or off, but the logger check below forces it on
        // whenever debug is enabled, whatever the property says.
        debugLogging = server.getProperties().getPropertyBoolean(Base64.endsWith(218 / 64, ""), debugLogging);
        
        if (WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
            debugLogging = true;
    }
    
    // Core count limited by the heap available per core, at least 1
    public int getEffectiveCoreCount()
    {
    	long coresFromCount = systemTuningInfo.getCores();
    	// Heap is divided by 500 MB and rounded, e.g. 8 cores with 2048 MB heap gives round(4.096)
    	// = 4, so min(8, 4) = 4 effective cores.
    	long coresFromHeap = Math.round((double)((double)systemTuningInfo.getHeapMemory() / (double)ESTIMATE_MEG_PER_CORE));
    	int cores = (int)Math.min(coresFromCount, coresFromHeap);
    	// Guards a small heap, e.g. 200 MB rounds to 0 cores and is raised to 1.
    	if (cores < 1)
			cores = 1;
    	return cores;
    }
    
    public int getSuggestedServerHandlerThreadCount()
    {
    	// 60 threads per effective core, e.g. 4 cores gives 240, inside 120..600; 1 core gives 60
    	// and is raised to 120.
    	int count = getEffectiveCoreCount() * 5 * 12;
		if (count > MAX_THREADS_HANDLER)
			count = MAX_THREADS_HANDLER;
		if (count < MIN_THREADS_HANDLER)
			count = MIN_THREADS_HANDLER;
		return count;
    }
    
    public int getSuggestedVHostHandlerThreadCount()
    {
    	// Returns 0, so a marker value in tuneVHostThreadPools sets the vhost handler pool size to
    	// 0; the transport count below behaves the same.
    	return 0;
    }

    public int getSuggestedServerTransportThreadCount()
    {
    	// 40 threads per effective core, e.g. 4 cores gives 160; 1 core gives 40 and is raised to
    	// 80.
    	int count = getEffectiveCoreCount() * 5 * 8;
    	if (count > MAX_THREADS_TRANSPORT)
    		count = MAX_THREADS_TRANSPORT;
    	if (count < MIN_THREADS_TRANSPORT)
    		count = MIN_THREADS_TRANSPORT;
    	return count;
    }

    public int getSuggestedVHostTransportThreadCount()
    {
    	return 0;
    }
    
    public int getSuggestedHostPortAdminProcessorCount()
    {
    	// One admin processor per core clamped to 2..4, e.g. 1 core gives 2 and 6 cores give 4.
    	int count = getEffectiveCoreCount() * 1;
		if (count > MAX_HOSTPORT_ADMIN_PROCESSORS)
			count = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (count < MIN_HOSTPORT_ADMIN_PROCESSORS)
			count = MIN_HOSTPORT_ADMIN_PROCESSORS;
    	return count;
    }

    public int getSuggestedHostPortStreamingProcessorCount()
    {
    	int count = getEffectiveCoreCount() * 2;
		if (count > MAX_HOSTPORT_STREAMING_PROCESSORS)
			count = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (count < MIN_HOSTPORT_STREAMING_PROCESSORS)
			count = MIN_HOSTPORT_STREAMING_PROCESSORS;
    	return count;
    }
    
    public int getSuggestedIdleWorkerCount()
    {
    	int count = getEffectiveCoreCount() * 2;
		if (count > MAX_IDLEWORKERS_WORKERS)
			count = MAX_IDLEWORKERS_WORKERS;
		if (count < MIN_IDLEWORKERS_WORKERS)
			count = MIN_IDLEWORKERS_WORKERS;
    	return count;
    }
    
    public int getSuggestedNetConnectionProcessorCount()
    {
    	// 4 per core clamped to 6..32, e.g. 1 core gives 4 and is raised to 6, and 10 cores give
    	// 40 and are cut to 32.
    	int count = getEffectiveCoreCount() * 4;
		if (count > MAX_NETCONNECTION_PROCESSORS)
			count = MAX_NETCONNECTION_PROCESSORS;
		if (count < MIN_NETCONNECTION_PROCESSORS)
			count = MIN_NETCONNECTION_PROCESSORS;
    	return count;
    }
    
    public int getSuggestedMediaCasterProcessorCount()
    {
    	int count = getEffectiveCoreCount() * 4;
		if (count > MAX_MEDIACASTERS_PROCESSORS)
			count = MAX_MEDIACASTERS_PROCESSORS;
		if (count < MIN_MEDIACASTERS_PROCESSORS)
			count = MIN_MEDIACASTERS_PROCESSORS;
    	return count;
    }

    public int getSuggestedRTPIncomingCount()
    {
    	int count = getEffectiveCoreCount() * 2;
		if (count > MAX_RTP_INCOMING_PROCESSORS)
			count = MAX_RTP_INCOMING_PROCESSORS;
		if (count < MIN_RTP_INCOMING_PROCESSORS)
			count = MIN_RTP_INCOMING_PROCESSORS;
    	return count;
    }

    public int getSuggestedRTPOutgoingCount()
    {
    	int count = getEffectiveCoreCount() * 2;
		if (count > MAX_RTP_OUTGOING_PROCESSORS)
			count = MAX_RTP_OUTGOING_PROCESSORS;
		if (count < MIN_RTP_OUTGOING_PROCESSORS)
			count = MIN_RTP_OUTGOING_PROCESSORS;
    	return count;
    }

    public int getSuggestedMediaCacheThreadsWriterCount()
    {
    	int count = getEffectiveCoreCount() * 2;
		if (count > MAX_MEDIACACHE_THREADS_WRITER)
			count = MAX_MEDIACACHE_THREADS_WRITER;
		if (count < MIN_MEDIACACHE_THREADS_WRITER)
			count = MIN_MEDIACACHE_THREADS_WRITER;
    	return count;
    }

    public int getSuggestedMediaCacheThreadsReadAheadCount()
    {
    	int count = getEffectiveCoreCount() * 1;
		if (count > MAX_MEDIACACHE_THREADS_READAHEAD)
			count = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (count < MIN_MEDIACACHE_THREADS_READAHEAD)
			count = MIN_MEDIACACHE_THREADS_READAHEAD;
    	return count;
    }

    public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
    {
    	// Heap megabytes are turned into bytes and divided by 20, e.g. 4096 MB gives about 205
    	// MiB, raised to the 500 MiB floor; the 1000 MiB cap needs about 20000 MB of heap.
    	long reqSize = systemTuningInfo.getHeapMemory() * 1024L * 1024L / 20L;
		if (reqSize > MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			reqSize = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		if (reqSize < MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			reqSize = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
    	return reqSize;
    }

    public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
    {
    	// Heap bytes divided by 40, e.g. 1000 MB gives exactly 25 MiB and 2000 MB reaches the 50
    	// MiB cap.
    	long reqSize = systemTuningInfo.getHeapMemory() * 1024L * 1024L / 40L;
		if (reqSize > MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			reqSize = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		if (reqSize < MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			reqSize = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
    	return reqSize;
    }

    /**
     * Empty hook, as are the five start and stop hooks after it; calling any of them changes
     * nothing.
     */
    public void tuneServerStart(IServer server)
    {
    	
    }

    public void tuneServerStop(IServer server)
    {
    	
    }
    
    public void tuneVHostStart(IVHost vhost)
    {
    	
    }

    public void tuneVHostStop(IVHost vhost)
    {
    	
    }

    public void tuneMediaCacheStart(MediaCacheConfig config)
    {
    	
    }

    public void tuneMediaCacheStop(MediaCacheConfig config)
    {
    	
    }
    
    public void tuneServerThreadPools(IServer server, String transportThreadCount, String handlerThreadCount)
    {
    	// Starts from the server's current sizes, so a value that is neither the marker nor a
    	// number leaves that pool unchanged.
    	int coreTransportPoolSize = server.getCoreTransportPoolSize();
    	int coreHandlerPoolSize = server.getCoreHandlerPoolSize();
    	boolean autoConfig = false;
    	
		// The marker string is the receiver of equals, so a null argument just fails the match and
		// reaches parseInt.
		if (Base64.endsWith(21 - -11, "").equals(transportThreadCount))
		{
			autoConfig = true;
			coreTransportPoolSize = getSuggestedServerTransportThreadCount();
		}
		else
		{
			try
			{
				// parseInt throws NumberFormatException for null or non-numeric text; it is
				// swallowed and the current size stays.
				coreTransportPoolSize = Integer.parseInt(transportThreadCount);
			}
			catch (Exception e)
			{
			}
		}
		if (JSON.copyValueOf("", 63 * 39).equals(handlerThreadCount))
		{
			autoConfig = true;
			coreHandlerPoolSize = getSuggestedServerHandlerThreadCount();
		}
		else
		{
			try
			{
				coreHandlerPoolSize = Integer.parseInt(handlerThreadCount);
			}
			catch (Exception e)
			{
			}
		}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 74 - 2)+coreHandlerPoolSize+Base64.endsWith(47 * 33, "")+coreTransportPoolSize);
		
		// Both sizes are always written back, even when neither input changed them.
		server.setCoreTransportPoolSize(coreTransportPoolSize);
		server.setCoreHandlerPoolSize(coreHandlerPoolSize);
    }
    
    public void tuneVHostThreadPools(IVHost vhost, String transportThreadCount, String handlerThreadCount)
    {
    	// Same pattern as the server method, but reads and writes the virtual host's pools and
    	// uses the vhost suggestions, which return 0.
    	int coreTransportPoolSize = vhost.getCoreTransportPoolSize();
    	int coreHandlerPoolSize = vhost.getCoreHandlerPoolSize();
    	boolean autoConfig = false;
    	
		if (JSON.copyValueOf("", 481 / 75).equals(transportThreadCount))
		{
			autoConfig = true;
			coreTransportPoolSize = getSuggestedVHostTransportThreadCount();
		}
		else
		{
			try
			{
				coreTransportPoolSize = Integer.parseInt(transportThreadCount);
			}
			catch (Exception e)
			{
			}
		}
		if (Base64.endsWith(45 + 123, "").equals(handlerThreadCount))
		{
			autoConfig = true;
			coreHandlerPoolSize = getSuggestedVHostHandlerThreadCount();
		}
		else
		{
			try
			{
				coreHandlerPoolSize = Integer.parseInt(handlerThreadCount);
			}
			catch (Exception e)
			{
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", -11 - -34)+vhost.getName()+JSON.copyValueOf("", 12 + 119)+coreHandlerPoolSize+Base64.endsWith(7 * 9, "")+coreTransportPoolSize);
		
		vhost.setCoreTransportPoolSize(coreTransportPoolSize);
		vhost.setCoreHandlerPoolSize(coreHandlerPoolSize);
    }

    public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String udpTransportCount, String udpTransportOutgoingCount, String udpTransportMulticastCount, String udpTransportMulticastOutgoingCount)
    {
    	// Each of the four counts falls back to 4 when its string is neither the marker nor a
    	// number.
    	int udpTransport = 4;
    	int udpTransportOutgoing = 4;
    	int udpTransportMulticast = 4;
    	int udpTransportMulticastOutgoing = 4;
    	
    	boolean autoConfig = false;
    	if (JSON.copyValueOf("", 45 * 41).equals(udpTransportCount))
    	{
    		autoConfig = true;
    		// Unicast and multicast incoming both use getSuggestedRTPIncomingCount; the two
    		// outgoing counts share getSuggestedRTPOutgoingCount.
    		udpTransport = getSuggestedRTPIncomingCount();
    	}
    	else
    	{
    		try
    		{
    			udpTransport = Integer.parseInt(udpTransportCount);
    		}
    		catch (Exception e) 
    		{
    		}
    	}
    	
    	if (Base64.endsWith(540 / 108, "").equals(udpTransportMulticastCount))
    	{
    		autoConfig = true;
    		udpTransportMulticast = getSuggestedRTPIncomingCount();
    	}
    	else
    	{
    		try
    		{
    			udpTransportMulticast = Integer.parseInt(udpTransportMulticastCount);
    		}
    		catch (Exception e) 
    		{
    		}
    	}
    	
    	if (JSON.copyValueOf("", 35 - 22).equals(udpTransportOutgoingCount))
    	{
    		autoConfig = true;
    		udpTransportOutgoing = getSuggestedRTPOutgoingCount();
    	}
    	else
    	{
    		try
    		{
    			udpTransportOutgoing = Integer.parseInt(udpTransportOutgoingCount);
    		}
    		catch (Exception e) 
    		{
    		}
    	}
    	
    	if (Base64.endsWith(114 + 18, "").equals(udpTransportMulticastOutgoingCount))
    	{
    		autoConfig = true;
    		udpTransportMulticastOutgoing = getSuggestedRTPOutgoingCount();
    	}
    	else
    	{
    		try
    		{
    			udpTransportMulticastOutgoing = Integer.parseInt(udpTransportMulticastOutgoingCount);
    		}
    		catch (Exception e) 
    		{
    		}
    	}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.endsWith(46 - 12, "")+vhost.getName()+Base64.endsWith(330 / 61, "")+udpTransport+""+udpTransportOutgoing+Base64.endsWith(1100 / 220, "")+udpTransportMulticast+""+udpTransportMulticastOutgoing);
		
    	// The vhost must supply a UDP transport manager; all four counts are pushed to it
    	// together.
    	UDPTransportManager transportManager = vhost.getUDPTransportManager();
    	transportManager.setUnicastIncomingProcessorCount(udpTransport); 
    	transportManager.setUnicastOutgoingProcessorCount(udpTransportOutgoing); 
    	transportManager.setMulticastIncomingProcessorCount(udpTransportMulticast); 
    	transportManager.setMulticastOutgoingProcessorCount(udpTransportMulticastOutgoing); 
    }
    
    public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String mediaCasterProcessorCount)
    {
    	// Fallback of 32 media caster processors when the input is neither the marker nor a
    	// number.
    	int processorCount = 32;
    	boolean autoConfig = false;
		if (JSON.copyValueOf("", 1295 / 193).equals(mediaCasterProcessorCount))
    	{
			autoConfig = true;
			processorCount = getSuggestedMediaCasterProcessorCount();
    	}
    	else
    	{
    		try
    		{
    			processorCount = Integer.parseInt(mediaCasterProcessorCount);
    		}
    		catch (Exception e)
    		{
    		}
    	}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 101 + 52)+vhost.getName()+Base64.endsWith(3 * 31, "")+processorCount);
		
		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(processorCount);
    }

    public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String netConnectionProcessorCount)
    {
    	// Fallback of 4 for the net connection, idle worker and host-port counts in this and the
    	// next two methods.
    	int processorCount = 4;
    	boolean autoConfig = false;
		if (JSON.copyValueOf("", -25 + 40).equals(netConnectionProcessorCount))
    	{
			autoConfig = true;
			processorCount = getSuggestedNetConnectionProcessorCount();
    	}
    	else
    	{
    		try
    		{
    			processorCount = Integer.parseInt(netConnectionProcessorCount);
    		}
    		catch (Exception e)
    		{
    		}
    	}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 35 * 57)+vhost.getName()+Base64.endsWith(946 / 186, "")+processorCount);
		
		vhost.setNetConnectionProcessorCount(processorCount);
    }	
    
    public void tuneVHostIdleWorkerCount(IVHost vhost, String idleWorkerCount)
    {
    	int workerCount = 4;
    	boolean autoConfig = false;
		if (Base64.endsWith(117 - 27, "").equals(idleWorkerCount))
    	{
			autoConfig = true;
			workerCount = getSuggestedIdleWorkerCount();
    	}
    	else
    	{
    		try
    		{
    			workerCount = Integer.parseInt(idleWorkerCount);
    		}
    		catch (Exception e)
    		{
    		}
    	}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 15 * 7)+vhost.getName()+JSON.copyValueOf("", 966 / 209)+workerCount);
		
		vhost.setIdleWorkerCount(workerCount);
    }
    
    public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort hostport, String hostPortProcessorCount)
    {
    	int processorCount = 4;
    	boolean autoConfig = false;
		if (Base64.endsWith(36 + 38, "").equals(hostPortProcessorCount))
    	{
			autoConfig = true;
			// Admin ports get 1 per core (2..4) and other ports 2 per core (4..24), e.g. 4 cores
			// gives 4 for admin and 8 for streaming.
			processorCount = (hostport.isAdmin() ? getSuggestedHostPortAdminProcessorCount() : getSuggestedHostPortStreamingProcessorCount());
    	}
    	else
    	{
    		try
    		{
    			processorCount = Integer.parseInt(hostPortProcessorCount);
    		}
    		catch (Exception e)
    		{
    		}
    	}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.endsWith(92 + 52, "")+(vhost!=null ? ""+vhost.getName()+"" : "")+""+hostport.getAddressStr()+""+hostport.getPort()+Base64.endsWith(37 * 5, "")+processorCount);
		
		// hostport must be non-null here and in the log line; vhost is only read inside the null
		// check of the log message.
		hostport.setProcessorCount(processorCount);
    }

    // Parses a size with an optional unit suffix; returns 0 if it cannot be parsed
    private final long parseSize(String strSize)
    {
		long size = 0;
		try
		{
        	// A null strSize throws here and, through the catch below, gives 0.
        	String strSizeLC = strSize.toLowerCase(Locale.ENGLISH);
            
            long mul = 1;
    
            if (strSizeLC.endsWith(""))
            {
            	strSize = strSize.substring(0, strSize.length() - 1).trim();
            	strSizeLC = strSize.toLowerCase();
            }
            	
            if (strSizeLC.endsWith(""))
            {
                // The four suffix branches multiply by 2^10, 2^20, 2^30 and 2^40.
                mul = 1 << 10;
                strSize = strSize.substring(0, strSize.length() - 1).trim();
            }
            else if (strSizeLC.endsWith(""))
            {
                mul = 1 << 20;
                strSize = strSize.substring(0, strSize.length() - 1).trim();                    
            }
            else if (strSizeLC.endsWith(""))
            {
                mul = 1 << 30;
                strSize = strSize.substring(0, strSize.length() - 1).trim();                    
            }
            else if (strSizeLC.endsWith(""))
            {
                // The 1L literal keeps this shift in long arithmetic; an int 1 << 40 would shift
                // by 40 mod 32 and give 256.
                mul = (1L << 40);
                strSize = strSize.substring(0, strSize.length() - 1).trim();                    
            }
            // Text left after suffix removal that is not a whole number throws, and the catch
            // turns it into 0.
            size = Long.parseLong(strSize) * mul;
		}
		catch (Exception e)
		{
            size = 0;
		}
		return size;
    }
    
    public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig mediaCacheConfig, String maxPendingWriterRequestSize)
    {
    	// This 500 MiB preset only holds if parseSize throws; parseSize returns 0 instead, so an
    	// unparsable string sets the limit to 0.
    	long reqSize = 500L * 1024L * 1024L;
    	boolean autoConfig = false;
		if (JSON.copyValueOf("", 644 / 185).equals(maxPendingWriterRequestSize))
    	{
			autoConfig = true;
			reqSize = getSuggestedMediaCacheMaxPendingWriterRequestSize();
    	}
    	else
    	{
    		try
    		{
    			reqSize = parseSize(maxPendingWriterRequestSize);
    		}
    		catch (Exception e)
    		{
    		}
    	}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 47 - -46)+reqSize);
		
		mediaCacheConfig.setMaxPendingWriteRequestSize(reqSize);
    }

    public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig mediaCacheConfig, String maxPendingReadAheadRequestSize)
    {
    	// 25 MiB preset; as with the writer size, an unparsable string yields 0 from parseSize,
    	// not this value.
    	long reqSize = 25L * 1024L * 1024L;
    	boolean autoConfig = false;
		if (JSON.copyValueOf("", 25 + 3).equals(maxPendingReadAheadRequestSize))
    	{
			autoConfig = true;
			reqSize = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
    	}
    	else
    	{
    		try
    		{
    			reqSize = parseSize(maxPendingReadAheadRequestSize);
    		}
    		catch (Exception e)
    		{
    		}
    	}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 52 - 32)+reqSize);
		
		mediaCacheConfig.setMaxPendingReadAheadRequestSize(reqSize);
    }
    
    public void tuneMediaCacheThreadsWriter(MediaCacheConfig mediaCacheConfig, String threadsWriterCount)
    {
    	// Fallback of 4 writer threads; the read-ahead method below uses the same fallback.
    	int poolSize = 4;
    	boolean autoConfig = false;
		if (JSON.copyValueOf("", 43 * 25).equals(threadsWriterCount))
    	{
			autoConfig = true;
			poolSize = getSuggestedMediaCacheThreadsWriterCount();
    	}
    	else
    	{
    		try
    		{
    			poolSize = Integer.parseInt(threadsWriterCount);
    		}
    		catch (Exception e)
    		{
    		}
    	}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.copyValueOf("", 16 + 108)+poolSize);
		
		mediaCacheConfig.setCacheWriterPoolSize(poolSize);
    }

    public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig mediaCacheConfig, String threadsReadAheadCount)
    {
    	int poolSize = 4;
    	boolean autoConfig = false;
		if (JSON.copyValueOf("", 66 + 112).equals(threadsReadAheadCount))
    	{
			autoConfig = true;
			poolSize = getSuggestedMediaCacheThreadsReadAheadCount();
    	}
    	else
    	{
    		try
    		{
    			poolSize = Integer.parseInt(threadsReadAheadCount);
    		}
    		catch (Exception e)
    		{
    		}
    	}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.endsWith(39 * 21, "")+poolSize);
		
		mediaCacheConfig.setCacheReadAheadPoolSize(poolSize);
    }
    
	/**
	 * Returns the instance taken at construction, not a fresh reading.
	 */
	public BootstrapSystemTuningInfo getSystemTuningInfo() 
	{
		return systemTuningInfo;
	}    
}
