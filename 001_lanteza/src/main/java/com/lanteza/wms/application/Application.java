/*
 * Keeps the named instances of one application under a virtual host. getAppInstance creates an
 * instance the first time its name is asked for. Instances are unloaded on shutdown, on an
 * explicit request, or by the watchdog once they have been idle past their timeouts. The class
 * also sums instance I/O and connection figures into application-level counters. Every read or
 * change of the instance map happens under the vhost's application read/write lock. Inner listener
 * and validator classes XOR byte buffers with key bytes looked up in MediaStreamBase.sinfo and
 * pass them on to the vhost or to application counters. The listeners end the process when a
 * returned buffer fails their byte comparison.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication {
     
    public static final String APPLICATION_RELATIVEPATH = "";

	private String appName = "";
	/**
	 * Keyed by instance name. getAppInstance and shutdownAppInstance pass names through
	 * ApplicationInstance.fixName before using them as keys. Guarded by
	 * vhost.getApplicationLock().
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	/**
	 * One counter per connection type, indexed by connectionType. Any index outside 0..7 throws
	 * ArrayIndexOutOfBoundsException. The constructor fills every slot.
	 */
	private IOPerformanceCounter[] ioCountersByType = new IOPerformanceCounter[8];
	/**
	 * Clone taken at the previous addIOPerformance call and handed back to addDifference on the
	 * next one. It is null until the first call.
	 */
	private IOPerformanceCounter lastIoSnapshot = null;
	private IOPerformanceCounter[] lastIoSnapshotsByType = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type, indexed by the type value (0..19). The constructor builds each
	 * one with its own index and this class's LicenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters with the same length as ioCountersByType. They are filled in
	 * the same constructor loop, so both arrays must keep that length.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    private ElapsedTimer uptimeTimer = new ElapsedTimer();
    /**
     * Starts true. shutdown and setRunningToFalse clear it. Once it is false, getAppInstance no
     * longer creates instances and getApplicationPath no longer creates directories.
     */
    private boolean running = true;

    
    /**
     * Set on every application-level LicenseCounter by the constructor. It decodes the buffer and
     * hands the decision to the vhost's license validator.
     */
    class LicenseValidator implements ILicenseValidator
    {
		private Application app = null;
    	
    	public LicenseValidator(Application app)
    	{
    		this.app = app;
    	}

		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] ff)
		{
	    	byte[] secretKey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("",-61-9))).toByteArray();
	
			// XORs the caller's array in place, with the key index shifted by 8 and wrapped. With
			// a 5-byte key, byte 0 uses key[3], byte 1 uses key[4] and byte 2 uses key[0].
			for(int i=0;i<ff.length;i++)
			{
				ff[i] = (byte) (ff[i] ^ secretKey[(i+8)%secretKey.length]);	
			}    		

	        // The cast requires the vhost to be a VHost; any other IVHost throws
	        // ClassCastException here.
	        return ((VHost)app.vhost).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, ff);
		}    	
    }
    
    /**
     * Same scheme as LicenseValidator: it XORs the buffer in place with key bytes from a different
     * sinfo entry, then defers to the vhost's connection validator.
     */
    class ConnectionValidator implements IConnectionValidator
    {
		private Application app = null;
    	
    	public ConnectionValidator(Application app)
    	{
    		this.app = app;
    	}

		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] ff)
		{
	    	byte[] secretKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(675/98,""))).toByteArray();
	
			for(int i=0;i<ff.length;i++)
			{
				ff[i] = (byte) (ff[i] ^ secretKey[(i+8)%secretKey.length]);	
			}    		

			return ((VHost)app.vhost).getConnectionValidator().validateConnection(counter, connectionHolder, ff);
		}    	
    }
    
    /**
     * getAppInstance attaches one of these to each license counter of an instance. Each event is
     * forwarded to the application counter of the same license type, and the buffer that comes
     * back is then checked.
     */
    class LicenseNotifier implements ILicenseNotify
    {
		private Application app = null;
		private byte[] expectedBytes = null;
    	
    	public LicenseNotifier(Application app)
    	{
    		this.app = app;
    		
    		// Works on a copy, so the shared ModuleConnect.lc array is left untouched.
    		// expectedBytes ends up as lc XOR key, with key offset 11.
    		expectedBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
	
    		byte[] secretKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(-35-(-50),""))).toByteArray();
    			
    		for(int i=0;i<expectedBytes.length;i++)
			{
				expectedBytes[i] = (byte) (expectedBytes[i] ^ secretKey[(i+11)%secretKey.length]);	
			}
    	}
    	
        /**
         * For each of the first lc.length bytes, it XORs ff in place with k at offset 8 and
         * compares the result to expectedBytes. The first mismatch logs both bytes and calls
         * System.exit(1), which ends the JVM without returning.
         */
        private final void checkIntegrity(byte[] ff)
        {
    		byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(60-21,""))).toByteArray();
    		
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				ff[i] = (byte) (ff[i] ^ k[(i+8)%k.length]);
	    		if(ff[i]!=expectedBytes[i])
	    		{
	    			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",80+40)+ff[i]+""+expectedBytes[i]);
	    			
	    			System.exit(1);
	    		}
	        }	        	
        }
        
		@Override
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date when, long size)
		{
    		// ff starts as a copy of expectedBytes. The check passes only if, after the counter
    		// call, each byte equals expectedBytes[i] XOR k[(i+8)%k.length], because XOR with the
    		// same key byte undoes it.
    		byte[] ff = new byte[ModuleConnect.lc.length];
    		System.arraycopy(expectedBytes, 0, ff, 0, ModuleConnect.lc.length);

			// The event's license type picks the matching application counter; a type of 20 or
			// more throws.
			app.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseHolder, when, size, ff);
			
			checkIntegrity(ff);
		}

		@Override
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date when, long size)
		{
    		byte[] ff = new byte[ModuleConnect.lc.length];
    		System.arraycopy(expectedBytes, 0, ff, 0, ModuleConnect.lc.length);

			app.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseHolder, reason, when, size, ff);
			
			checkIntegrity(ff);
		}
		
		@Override
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean banned, Date when, long size)
		{
    		byte[] ff = new byte[ModuleConnect.lc.length];
    		System.arraycopy(expectedBytes, 0, ff, 0, ModuleConnect.lc.length);
			
    	    app.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseHolder, banned, when, size, ff);
    	    
    	    checkIntegrity(ff);
		}
    }

    /**
     * Listener on an instance's ConnectionCounter. Each event updates both the application total,
     * which receives the checked buffer, and the per-type simple counter, which does not. The
     * buffer is then verified the same way LicenseNotifier does it.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
		private Application app = null;
		private byte[] expectedBytes = null;
    	
    	public ConnectionNotifier(Application app)
    	{
    		this.app = app;
    		
    		expectedBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
	
    		byte[] secretKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(15-(-50),""))).toByteArray();
    			
    		for(int i=0;i<expectedBytes.length;i++)
			{
				expectedBytes[i] = (byte) (expectedBytes[i] ^ secretKey[(i+11)%secretKey.length]);	
			}
    	}
    	
        private final void checkIntegrity(byte[] ff)
        {
    		byte[] k = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(17-45,""))).toByteArray();
    		
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				ff[i] = (byte) (ff[i] ^ k[(i+8)%k.length]);
	    		if(ff[i]!=expectedBytes[i])
	    		{
	    			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",63*9)+ff[i]+""+expectedBytes[i]);
	    			
	    			System.exit(1);
	    		}
	        }	        	
        }
        
		@Override
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date when, long size)
		{
    		byte[] ff = new byte[ModuleConnect.lc.length];
    		System.arraycopy(expectedBytes, 0, ff, 0, ModuleConnect.lc.length);

			app.connectionCounter.incrementAccept(connectionHolder, when, size, ff);
			// app and Application.this are the same object here, because getAppInstance constructs
			// this notifier with this.
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, when, size);
			
			checkIntegrity(ff);
		}

		@Override
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date when, long size)
		{
    		byte[] ff = new byte[ModuleConnect.lc.length];
    		System.arraycopy(expectedBytes, 0, ff, 0, ModuleConnect.lc.length);

			app.connectionCounter.incrementReject(connectionHolder, reason, when, size, ff);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, when, size);
			
			checkIntegrity(ff);
		}

		@Override
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean banned, Date when, long size)
		{
    		byte[] ff = new byte[ModuleConnect.lc.length];
    		System.arraycopy(expectedBytes, 0, ff, 0, ModuleConnect.lc.length);
			
    	    app.connectionCounter.decrement(connectionHolder, banned, when, size, ff);
    	    Application.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, banned, when, size);
    	    
    	    checkIntegrity(ff);
		}
    }
    
    /**
     * Both loops size themselves from the arrays. The first loop fills ioCountersByType and
     * connectionCounters together, so their lengths must match.
     */
    public Application(String appName, IVHost vhost) {
		this.appName = appName;
		this.vhost = vhost;
		for(int i=0;i<ioCountersByType.length;i++)
		{
			this.ioCountersByType[i]=new IOPerformanceCounter();
			this.connectionCounters[i]=new ConnectionCounterSimple();
		}
		for(int i=0;i<licenseCounters.length;i++)
		{
			this.licenseCounters[i]=new LicenseCounter(i);
			this.licenseCounters[i].setLicenseValidator(licenseValidator);
		}
    }

    /**
     * getX returns this static array itself rather than a copy, so a change made through it is
     * seen by every later caller.
     */
    static class SK {
        static byte[] key = {};
    }

    public static byte[] getX() {
        return SK.key;
    }

	/**
	 * Clears running before taking the lock, so getAppInstance cannot create new instances while
	 * shutdown proceeds. Names are copied out first because unloadAppInstance removes entries from
	 * the map, which would break a live keySet iteration.
	 */
	public void shutdown(boolean emergencyStop) {
		List<String> appInstanceNames = new ArrayList<String>();
        running = false;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try {
			Iterator<String> keys = appInstances.keySet().iterator();
			while (keys.hasNext()) {
				appInstanceNames.add(new String(keys.next()));
			}
			Iterator<String> instanceNames = appInstanceNames.iterator();
			while (instanceNames.hasNext()) {
				String instanceName = instanceNames.next();
				// Since running is now false, getAppInstance returns null instead of recreating an
				// instance whose entry has already gone.
				IApplicationInstance appInstance = getAppInstance(instanceName);
				VHostUtils.clearLoggingContext();
				if(appInstance!=null)
				{
					unloadAppInstance(appInstance, emergencyStop);
				}
				VHostUtils.clearLoggingContext();
			}
			appInstanceNames.clear();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",-47- -62), e);
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Stops the instance's packetizers and disconnects its clients before unloading, always with
	 * emergencyStop false. A name that is not loaded does nothing.
	 */
	public void shutdownAppInstance(String appInstanceName) {
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try {
			appInstanceName = ApplicationInstance.fixName(appInstanceName);
			IApplicationInstance appInstance = (IApplicationInstance) appInstances.get(appInstanceName);
			if (appInstance != null) {
				((ApplicationInstance)appInstance).shutdownLiveStreamPacketizers();
				((ApplicationInstance)appInstance).disconnectAllClients();
				unloadAppInstance(appInstance, false);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(707/148,""), e);
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	public int getInstanceCount() {
		int r = 0;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try {
			r = appInstances.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",84-82), e);
		} finally {
			lock.readLock().unlock();
		}
		return r;
	}

	/**
	 * Returns a fresh list, so callers can iterate it after the read lock is released.
	 */
	public List<String> getAppInstanceNames() {
		List<String> appInstanceNames = new ArrayList<String>();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try {
			appInstanceNames.addAll(appInstances.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(870/143,""), e);
		} finally {
			lock.readLock().unlock();
		}
		return appInstanceNames;
	}

	@Override
	public void removeAppInstance(IApplicationInstance appInstance) {
		unloadAppInstance(appInstance, false);
	}

	/**
	 * Adds the instance's I/O into the application ioCounter before shutdown, so its traffic stays
	 * counted after removal. Listeners are told of the destroy while the entry is still in the
	 * map. An exception at any step skips the later steps, which can leave the instance in the
	 * map.
	 */
	private final void unloadAppInstance(IApplicationInstance appInstance, boolean emergencyStop)
    {
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();

		try {
			String appInstanceName = appInstance.getName();
			
			((ApplicationInstance)appInstance).addIOPerformance(ioCounter);
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+appInstanceName, null, JSON.copyValueOf("",752/118), "", 200, appInstanceName);
			
			appInstance.shutdown(emergencyStop, true);
			
			notifyApplicationInstanceDestroy(appInstance);

			appInstances.remove(appInstanceName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(1409/218,""), e);
		} finally {
			lock.writeLock().unlock();
		}
    }

    /**
     * Copies the names under the read lock, then handles each name under the vhost write lock plus
     * that instance's clients write lock. Idle instances are unloaded. For every other instance,
     * its own doWatchdog runs after both locks are released.
     */
    public void doWatchdog() {
		List<String> keys = new ArrayList<String>();

		long clientLastRemoved = 0;
		long mediaCasterCount = 0;
		long rtpSessionCount = 0;
		long httpSessionCount = 0;
		long publisherCount = 0;
		
		long t = System.currentTimeMillis();

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try {
			keys.addAll(appInstances.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(102-20,""), e);
		} finally {
			lock.readLock().unlock();
		}

		Iterator<String> keysIter = keys.iterator();

		while (keysIter.hasNext()) {
			String k = (String) keysIter.next();
			boolean appInstanceRemoved = false;
			IApplicationInstance appInstance = null;

			VHostUtils.clearLoggingContext();

			lock.writeLock().lock();
			try {
				appInstance = (IApplicationInstance) appInstances.get(k);
				if (appInstance != null) {
					
					WMSReadWriteLock appInstanceClientsLock = appInstance.getClientsLockObj();
					int clientCount = 0;
					int clientCountTotal = 0;
					// Reset for each instance, so figures from the previous instance never leak
					// into this one's check or log line.
					mediaCasterCount = 0;
					rtpSessionCount = 0;
					httpSessionCount = 0;
					publisherCount = 0;

					long clientTimeElapsed = 0l;
					long appTimeout = 0l;
					long appDocWatchdogLastRun = 0l;
					int  appTouchTimeout = 0;
					
					appInstanceClientsLock.writeLock().lock();
					try {
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();
						clientLastRemoved = ((ApplicationInstance)appInstance).getClientRemoveTime();
						mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						httpSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
						appDocWatchdogLastRun = appInstance.getLastTouchTime();
						appTouchTimeout = appInstance.getApplicationInstanceTouchTimeout();
						
						// Milliseconds since the last client was removed, measured against the
						// single t taken before the loop.
						clientTimeElapsed = t - clientLastRemoved;

						appTimeout = appInstance.getApplicationTimeout();
						
						if (appInstance.isDebugAppTimeout())
							WMSLoggerFactory.getLogger(Application.class).info(Base64.endsWith(20-18,"")
									+ appInstance.getContextStr()
									+ Base64.endsWith(-54-3,"")
									+ Base64.endsWith(17*41,"") + clientCount
									+ Base64.endsWith(3+22,"") + mediaCasterCount
									+ Base64.endsWith(49*5,"") + rtpSessionCount
									+ Base64.endsWith(1061/209,"") + httpSessionCount
									+ Base64.endsWith(660/96,"") + publisherCount
									+ Base64.endsWith(-50-(-23),"") + clientCountTotal
									+ JSON.copyValueOf("", 10-2) + appTimeout
									+ JSON.copyValueOf("", 61*59) + clientLastRemoved
									+ JSON.copyValueOf("", -42-(-6)) + clientTimeElapsed
									+ Base64.endsWith(15-3,"") + appTimeout
									+ JSON.copyValueOf("",1144/187) + appDocWatchdogLastRun
									+ Base64.endsWith(251/77,"") + (t - appDocWatchdogLastRun)
									+ Base64.endsWith(21+77,"") + appTouchTimeout
									+ JSON.copyValueOf("", 15-11));
						// Unloads only if all live counts are zero, at least one client has ever
						// connected, appTimeout is positive (0 disables this), a removal time
						// exists, and elapsed exceeds appTimeout. The touch time must also be
						// negative or older than the touch timeout. Example: appTimeout 60000 and
						// removal 90000 earlier passes, but a touch 5000 earlier against a touch
						// timeout of 10000 keeps the instance.
						if (clientCount == 0 && mediaCasterCount == 0
								&& rtpSessionCount == 0
								&& httpSessionCount == 0 && publisherCount == 0
								&& clientCountTotal > 0 && appTimeout > 0
								&& clientLastRemoved > 0
								&& clientTimeElapsed > appTimeout
								&& (appDocWatchdogLastRun < 0 || t
										- appDocWatchdogLastRun > appTouchTimeout)) {
							unloadAppInstance(appInstance, false);
							appInstanceRemoved = true;
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",5-27), e);
					} finally {
						appInstanceClientsLock.writeLock().unlock();
					}
				}

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",416/67), e);
			} finally {
				lock.writeLock().unlock();
			}

			// Runs outside both locks, and only for instances that still exist and were not just
			// unloaded.
			if ((appInstance != null) && (appInstanceRemoved == false)) {
				((ApplicationInstance)appInstance).doWatchdog();
			}

			VHostUtils.clearLoggingContext();
		}
    }

    /**
     * Joins the vhost home path, a fixed string and the application name. It has no side effects.
     */
    public static String getApplicationPath(IVHost vhost, String appName) {
        String dir = vhost.getHomePath() + Base64.endsWith(51*27,"") + appName;
        return dir;
    }

    /**
     * Creates the directory only while running. mkdir creates just the last level and reports
     * failure by return value, which is ignored, so the path is returned whether or not it exists.
     */
    public String getApplicationPath() {
        String dir = getApplicationPath(vhost, appName);

        try {
        	File file = new File(dir);
			if(isRunning()) {        	
				if (!file.exists())
				{
					file.mkdir();
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(23*61,""), e);
		}
        return dir;
    }

	/**
	 * Prefers a path built from the application name. If no file exists there, it falls back to a
	 * fixed path under the vhost home.
	 */
	public String getConfigPath() {
        String dir = vhost.getHomePath()+ JSON.copyValueOf("",55-18)+appName+ Base64.endsWith(32-(-41),"");

        File configFile = new File(dir);
        if (!configFile.exists()) {
        	dir = vhost.getHomePath() + JSON.copyValueOf("",15*61);
        }

        return dir;
    }

    /**
     * Does not apply fixName, unlike getAppInstance, so a name that fixName would change may not
     * be found here.
     */
    public boolean isAppInstanceLoaded(String appInstanceName) {
    	boolean r = false;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try {
			r = appInstances.containsKey(appInstanceName);			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("",127-40), e);
		} finally {
			lock.readLock().unlock();
		}
		return r;
    }

    /**
     * Gets an instance, or creates it if missing, all under the write lock. Creation order is: put
     * in the map, context logging, connection listener, one license listener per type, init,
     * module create then start, instance listeners, module load notification. When not running it
     * returns the existing instance or null. An exception after the put is logged, and the partly
     * set-up instance stays mapped and is returned.
     */
    public IApplicationInstance getAppInstance(String appInstanceName) {
		appInstanceName = ApplicationInstance.fixName(appInstanceName);
		IApplicationInstance appInstance = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try {
			appInstance = appInstances.get(appInstanceName);
			if (appInstance == null && isRunning()) {
				appInstance = new ApplicationInstance(appInstanceName, this);
				appInstances.put(appInstanceName, appInstance);
				
				WMSLoggerFactory.initContextLogging(appInstance);
				
				ConnectionNotifier cl = new ConnectionNotifier(this);
				((ConnectionCounter)appInstance.getConnectionCounter()).addConnectionListener(cl);
				
		    	// Makes a separate LicenseNotifier for each index 0..19 and attaches it to the
		    	// instance's counter with the same index.
		    	for(int i=0;i<licenseCounters.length;i++)
		    	{
					LicenseNotifier ln = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(ln);			    	
		    	}
		    	
				((ApplicationInstance)appInstance).init();

				ModuleFunctions modFunctions = appInstance.getModFunctions();
				modFunctions.onAppCreate(appInstance);
				modFunctions.onAppStart(appInstance);

				notifyApplicationInstanceCreate(appInstance);

				((ApplicationInstance)appInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+appInstanceName, null, JSON.copyValueOf("",85-15), "", 200, appInstanceName);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(1092/232,""), e);
		} finally {
			lock.writeLock().unlock();
		}
		return appInstance;
    }

    public String getName() {
        return appName;
    }

    public void setName(String appName) {
        this.appName = appName;
    }

    public IVHost getVHost() {
        return vhost;
    }

    public WMSProperties getProperties() {
        return properties;
    }

    /**
     * The listener set is guarded by its own monitor rather than the vhost lock.
     */
    public void addApplicationInstanceListener(IApplicationInstanceNotify listener) {
    	synchronized(instanceListeners)
    	{
    		instanceListeners.add(listener);
    	}
    }

    public void removeApplicationInstanceListener(IApplicationInstanceNotify listener) {
    	synchronized(instanceListeners)
    	{
    		instanceListeners.remove(listener);
    	}
    }

    /**
     * Iterates over a copy taken under the monitor. Callbacks therefore run without holding it,
     * and a listener may add or remove listeners during the callback without a
     * ConcurrentModificationException.
     */
    public void notifyApplicationInstanceCreate(IApplicationInstance appInstance) {
    	Iterator<IApplicationInstanceNotify> it;
    	synchronized(instanceListeners)
    	{
			it = new ArrayList<IApplicationInstanceNotify>(instanceListeners).iterator();
    	}
    	
		while (it.hasNext()) {
			IApplicationInstanceNotify instanceListener = it.next();
			instanceListener.onApplicationInstanceCreate(appInstance);
		}
    }

    public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance) {
    	Iterator<IApplicationInstanceNotify> it;
    	synchronized(instanceListeners)
    	{
			it = new ArrayList<IApplicationInstanceNotify>(instanceListeners).iterator();
    	}
    	
		while (it.hasNext()) {
			IApplicationInstanceNotify instanceListener = it.next();
			instanceListener.onApplicationInstanceDestroy(appInstance);
		}    	
    }

    /**
     * Snapshots the instances under the read lock, then has each one add its figures into the
     * shared ioCounter outside the lock. The raw cast assumes every map value is an
     * ApplicationInstance. It returns the live counter, not a copy.
     */
    public IOPerformanceCounter updateIOPerformance() {
		boolean debug = false;
		List<ApplicationInstance> appInstanceList = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try {
			appInstanceList = new ArrayList<ApplicationInstance>((java.util.Collection) appInstances.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(43*39,""), e);
		} finally {
			lock.readLock().unlock();
		}

		if (appInstanceList != null) {
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith(91-63,"") + appInstanceList.size());
			for (ApplicationInstance appInstance : appInstanceList) {
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.copyValueOf("",-39-(-19)) + appInstance.getName());
				appInstance.addIOPerformance(this.ioCounter);
			}
		}

		return this.ioCounter;
    }

    /**
     * Same as the overload above but for one connection type; connectionType must be 0..7.
     */
    public IOPerformanceCounter updateIOPerformance(int connectionType) {
		List<ApplicationInstance> appInstanceList = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try {
			appInstanceList = new ArrayList<ApplicationInstance>((java.util.Collection) appInstances.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(116+19,""), e);
		} finally {
			lock.readLock().unlock();
		}

		if (appInstanceList != null) {
			for (ApplicationInstance appInstance : appInstanceList) {
				appInstance.addIOPerformance(connectionType, this.ioCountersByType[connectionType]);
			}
		}

		return this.ioCountersByType[connectionType];
    }
    
    /**
     * Refreshes the totals and clones them. It passes addDifference the fresh clone and the clone
     * kept from the previous call, then keeps the fresh one, so successive calls pair each
     * snapshot with the one before it.
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter) {
    	updateIOPerformance();
    	IOPerformanceCounter ioCounterClone = ioCounter.clone();
	    ioPerformanceCounter.addDifference(ioCounterClone, this.lastIoSnapshot);
	    this.lastIoSnapshot = ioCounterClone;
    	return(this.ioCounter);
    }
    
    /**
     * Per-type version of the method above. Each type keeps its own previous clone in
     * lastIoSnapshotsByType.
     */
    public IOPerformanceCounter addIOPerformance(int connectionType, IOPerformanceCounter ioPerformanceCounter) {
    	updateIOPerformance(connectionType);
    	IOPerformanceCounter ioCounterClone = this.ioCountersByType[connectionType].clone();
	    ioPerformanceCounter.addDifference(ioCounterClone, this.lastIoSnapshotsByType[connectionType]);
	    this.lastIoSnapshotsByType[connectionType] = ioCounterClone;
    	return(this.ioCountersByType[connectionType]);
    }
    
    /**
     * These getters read ioCounter as last refreshed; none of them calls updateIOPerformance.
     */
    public long getMessagesInCount() {
    	return(this.ioCounter.getMessagesInCount());
    }

    public long getMessagesInCountRate() {
    	return(this.ioCounter.getMessagesInCountRate());
    }

    public long getMessagesOutCount() {
    	return(this.ioCounter.getMessagesOutCount());
    }

    public long getMessagesOutCountRate() {
    	return(this.ioCounter.getMessagesOutCountRate());
    }
    
    public long getMessagesInBytes() {
    	return(this.ioCounter.getMessagesInBytes());
    }

    public double getMessagesInBytesRate() {
    	return(this.ioCounter.getMessagesInBytesRate());
    }
    
    public long getMessagesOutBytes() {
    	return(this.ioCounter.getMessagesOutBytes());
    }

    public double getMessagesOutBytesRate() {
    	return(this.ioCounter.getMessagesOutBytesRate());
    }

	@Override
	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}

	@Override
	public ConnectionCounterSimple getConnectionCounter(int connectionType) {
		return connectionCounters[connectionType];
	}
	
	public IConnectionValidator getConnectionValidator() {
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}
	
	@Override
	public String getDateStarted() {
		return uptimeTimer.getDateString();
	}

	@Override
	public String getTimeRunning() {
		return uptimeTimer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds() {
		return uptimeTimer.getTimeSeconds();
	}

	/**
	 * Stores uptime as a Double, equal to uptimeTimer.getTime() divided by 1000.00; for example,
	 * 90500 gives 90.5.
	 */
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("",103+124), new Double(uptimeTimer.getTime()/1000.00));
	}

	@Override
	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioCounter;
	}
	
	@Override
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType) {
		return ioCountersByType[connectionType];
	}

	/**
	 * Reads from whatever getConfigPath() resolves to, which may be the fallback path.
	 */
	public String readAppConfig(String fileName) {
		return Server.readXMLConfig(getConfigPath());
	}

	/**
	 * Writes to the same path getConfigPath() resolves to, so it can target the fallback path.
	 */
	public boolean writeAppConfig(String fileName, String xmlDoc) {
		return Server.writeXMLConfig(getConfigPath(), xmlDoc);
	}
	
	/**
	 * Returns null for a type of 20 or more. A negative type still throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseCounterType)
	{
		if(licenseCounterType<this.licenseCounters.length)
			return licenseCounters[licenseCounterType];
		return(null);
	}

	/**
	 * Every instance writes into the same caller-supplied array. Null map values are skipped.
	 */
	public void getProtocolUsage(boolean[] protocols) {
		List<IApplicationInstance> appInstAppInstanceList = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try {
			appInstAppInstanceList.addAll(appInstances.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(50-19,""), e);
		} finally {
			lock.readLock().unlock();
		}
		
		for(IApplicationInstance ai:appInstAppInstanceList)
		{
			if(ai==null)
				continue;
			ai.getProtocolUsage(protocols);
		}
	}
	
	/**
	 * Stops creation of new instances without unloading the ones already loaded.
	 */
	public void setRunningToFalse() {
		running=false;
	}

	public boolean isRunning() {
		return running;
	}	
}
