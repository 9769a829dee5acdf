/*
 * Caches Verimatrix key responses by position id and fills that cache in two ways: getKey fetches
 * at once on a miss, while preFetchKey queues resources for a single pooled worker (run) to fetch
 * in the background. One shared lock guards the cache, the queue and the isRunning and active
 * flags. trim evicts entries idle longer than trimTimeout, and deactivate stops new workers and
 * further trimming. init must supply the thread pool and module before any fetch or prefetch.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable  
{
	/**
	 * True while a worker submitted by runIfNeeded is live, which keeps at most one run() on the
	 * pool at a time.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Pending resources. ArrayList.contains compares with VerimatrixResource.equals, so a resource
	 * equal to one already queued is not added again.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	protected int trimTimeout = 10 * 60 * 1000;	// 10 mins
	
	public VerimatrixPreFetchRunner()
	{
	}
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached resource if present; otherwise it requests the key at once from the
	 * server chosen by type, with that type's request timeout. It returns null when the server is
	 * unavailable, the key is not good or the request throws. Concurrent misses for the same id
	 * may each request a key, and the later put replaces the earlier one.
	 */
	public VerimatrixResource getKey(String name, long position, String appInstanceName, int type)
	{
		VerimatrixResource resource = null;
		String positionId = VerimatrixResource.getPositionId(name, position, appInstanceName, type);
		if (resource == null)
		{
			synchronized(lock)
			{
				resource = resourceList.get(positionId);
			}
			if (resource != null && module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.copyValueOf("", 566 / 181) + positionId);
			}
		}
		
		if (resource == null)
		{
			try
			{
				if (module.isServerAvailable(type))
				{
					VerimatrixKeyResponse keyResp = null;
					// Type 2 uses the smooth server and type 1 the cupertino server; any other
					// value goes to the mpegdash server.
					if (type == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					{
						keyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, 
								module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure,
								name, appInstanceName, position, type);
					}
					else if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
					{
						keyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, 
								module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure,
								name, appInstanceName, position, type);
					}
					else 
					{
						keyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, 
								module.mpegdashKeyServerPort, module.mpegdashRequestTimeout, module.mpegdashKeyServerSecure,
								name, appInstanceName, position, type);
					}
					
					if (keyResp.isGoodKey())
					{
						resource = new VerimatrixResource(name, position, appInstanceName, type);  
						resource.e = keyResp.key;
						resource.f = keyResp.location;
						resource.g = keyResp.locationBase;
						// Stamping lastUsed here keeps a new entry from being evicted by the next
						// trim.
						resource.lastUsed = System.currentTimeMillis();
						
						// Only the smooth type copies the key id and the two LA URLs from the
						// response.
						if (type == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							resource.i = keyResp.keyId;
							resource.laUrl = keyResp.laurl;
							resource.laUrlSecure = keyResp.lauurl;
						}
						
						synchronized(lock)
						{
							resourceList.put(positionId, resource);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.copyValueOf("", 108 + 58), e);
			}
			
			if (resource != null && module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.copyValueOf("", 1215 / 228) + positionId);
			}
		}
		
		if (resource == null && module.debugLog)
		{
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.endsWith(42 - -45, "") + positionId);
		}
		
		return resource;
	}
	
	public void preFetchKey(String name, long position, String appInstanceName, int type)
	{
		VerimatrixResource resource = new VerimatrixResource(name, position, appInstanceName, type);
		preFetchKey(resource);
	}
	
	/**
	 * A cached hit only refreshes lastUsed, and a miss is queued once. runIfNeeded is called while
	 * lock is already held, which works because Java monitors are reentrant.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		VerimatrixResource res = null;
		String positionId = resource.getPositionId();
		long now = System.currentTimeMillis();
		synchronized(lock)
		{
			res = resourceList.get(positionId);
			if (res != null)
			{
				res.lastUsed = now;
			}
			else if (fetchQueue.contains(resource) == false)
			{
				fetchQueue.add(resource);
			}
			
			runIfNeeded();
		}
	}
	
	/**
	 * Empties only the cache; queued resources stay and are still fetched.
	 */
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = isRunning;
		}
		
		return ret;
	}
	
	/**
	 * Submits this runner only when it is active, no worker is running and the queue is non-empty.
	 * Setting isRunning before execute stops a second caller from submitting another worker.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active == true && isRunning == false && isWorkWaiting() == true)
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			ret = fetchQueue.size()>0;
		}
		
		return ret;
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	/**
	 * Works on a snapshot of the cached values so the lock is not held while logging, and checks
	 * each entry again under lock. With the default 600000 ms, an entry last used 660000 ms ago is
	 * removed and one used 300000 ms ago stays. Returns early, or stops partway through the list,
	 * once deactivated.
	 */
	public void trim()
	{
		List<VerimatrixResource> resList = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;

			resList.addAll(resourceList.values());
		}
		
		boolean remove = false;
		long now = System.currentTimeMillis();
		for(VerimatrixResource resource : resList)
		{
			String positionId = resource.getPositionId();
			remove = false;
			synchronized(lock)
			{
				if (now - resource.lastUsed > trimTimeout)
				{
					resourceList.remove(positionId);
					remove = true;
				}
				
				if (!active)
					break;
			}
			
			if (remove == true && module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.copyValueOf("", 13 * 15) + positionId);
			}
		}
	}

	/**
	 * The first pass has no resource and only takes the head of the queue. Later passes fetch with
	 * module.pingTimeout, not the per-type request timeout.
	 */
	public void run()
	{
		VerimatrixResource resource = null;
		
		while(true)
		{				
			try
			{
				if (resource != null)
				{
					// An item whose server is unavailable or whose key is not good is dropped, not
					// queued again.
					if (module.isServerAvailable(resource.type))
					{
						VerimatrixKeyResponse keyResp = null;
						if (resource.type == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							keyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, 
									module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure,
									resource.b, resource.prefix, resource.c, resource.type);
						}
						else if (resource.type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) 
						{
							keyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, 
									module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure,
									resource.b, resource.prefix, resource.c, resource.type);
						}
						else 
						{
							keyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, 
									module.mpegdashKeyServerPort, module.pingTimeout, module.mpegdashKeyServerSecure,
									resource.b, resource.prefix, resource.c, resource.type);
						}
						
						if (keyResp.isGoodKey())
						{
							String positionId = resource.getPositionId();
							resource.e = keyResp.key;
							resource.f = keyResp.location;
							resource.g = keyResp.locationBase;
							resource.lastUsed = System.currentTimeMillis();
							
							
							synchronized(lock)
							{
								resourceList.put(positionId, resource);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.copyValueOf("", -40 - -1), e);
			}
			
			// Get the next item to pre fetch or stop running
			synchronized(lock)
			{
				// isRunning is cleared in the same locked block that finds the queue empty, so a
				// preFetchKey arriving afterwards sees no worker and starts a new one, and no
				// queued item is left behind.
				if (active == false || fetchQueue.size() ==0)
				{
					isRunning = false;
					break;
				}
				
				resource = fetchQueue.remove(0);
			}
		}
	}
}
