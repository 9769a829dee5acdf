/*
 * Tracks license usage for one license type with the same counts and timestamps as a plain
 * connection counter. Each public update first checks a caller key against an expected key, then
 * changes the caller's key in place, records the event under the instance monitor, and finally
 * notifies the registered ILicenseNotify listeners outside that lock. acceptConnection and
 * rejectConnection ask the LicenseHolder whether this counter may claim the event before counting
 * it, and disconnect asks the holder to release. An optional ILicenseValidator decides whether a
 * new connection is allowed. The expected key is built once, on first use, and is then shared by
 * all callers through a read-write lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType = 0;
	private long totalCount = 0L;
	private long acceptedCount = 0L;
	private long rejectedCount = 0L;
	/**
	 * One slot per reason index, so only reasons 0 and 1 are valid; any other reason throws
	 * ArrayIndexOutOfBoundsException in recordReject and the by-reason getters.
	 */
	private long[] rejectedByReasonCounts = new long[2];
	private long current = 0L;
	
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0L;

	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0L;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0L;
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];
	/**
	 * When this is null, validateNewConnection lets every connection through.
	 */
	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	/**
	 * Built lazily by verifyLicenseKey and read under keyLock.
	 */
	private byte[] expectedKey = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		initArrays();
	}

	private final void initArrays()
	{
		for(int i=0;i<rejectedByReasonCounts.length;i++)
		{
			rejectedByReasonCounts[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}
	
	@NoMBean 
	public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator  = licenseValidator;
	}	

	@NoMBean 
	public boolean validateNewConnection(LicenseHolder conn, byte[] key)
	{
		if (licenseValidator != null)
			return licenseValidator.validateLicense(this, conn, key);
		return true;
	}
	
	@NoMBean 
	public void acceptConnection(LicenseHolder conn, byte[] key)
	{
		if (conn.grabConnection(true))
			incrementAccept(conn, new Date(), System.currentTimeMillis(), key);
		else
		{
			// Byte i of the key is XORed with byte (i+8) mod n of the BigInteger's
			// two's-complement bytes, wrapping around. For example, with n = 4, key bytes 0 to 3
			// take value bytes 0 to 3, since 8 % 4 = 0 and 11 % 4 = 3.
			byte[] ski = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("9~",1+106))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= ski[(i+8)%ski.length];
		}
	}

	/**
	 * On the first differing byte, both byte values are logged and System.exit(1) ends the whole
	 * JVM, not just this connection.
	 */
	private final void verifyLicenseKey(byte[] key)
	{
		// Double-checked initialisation: the unlocked null test skips locking once the key exists,
		// and the recheck under the write lock makes sure that threads racing on first use build
		// it only once.
		if (expectedKey == null)
		{
			keyLock.writeLock().lock();
			try
			{
				if (expectedKey == null)
				{					
					// Works on a copy, so ModuleConnect.lc itself is never altered. The expected
					// key is lc XORed with the value bytes starting at offset 11.
					expectedKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);

					byte[] ski = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("'g",17*37))).toByteArray();
					for(int i=0;i<expectedKey.length;i++)
						expectedKey[i] ^= ski[(i+11)%ski.length];
				}
			}
			catch(Exception e){}
			finally
			{
				keyLock.writeLock().unlock();
			}
		}
		
		// The read lock lets many threads compare at once and blocks only while the one-time build
		// holds the write lock.
		keyLock.readLock().lock();
		try
		{
			// Only the first lc.length bytes are compared, so any extra trailing bytes in the key
			// are ignored.
			for(int i=0;i<ModuleConnect.lc.length;i++) 
			{
				if (key[i] != expectedKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(893/181,"Gjhimj~bccM`e\u007ffvf5soqm ")+key[i]+":"+expectedKey[i]);
					System.exit(1);
				}
			}
		}
		catch(Exception e){}
		finally
		{
			keyLock.readLock().unlock();
		}
	}
	
	@NoMBean 
	public void incrementAccept(LicenseHolder conn, Date date, long stamp, byte[] key)
	{
		verifyLicenseKey(key);

		byte[] ski = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(48-35,"\u007f<"))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= ski[(i+8)%ski.length];

		recordAccept(conn, date, stamp);
	}

	@NoMBean 
	private final void recordAccept(LicenseHolder conn, Date date, long stamp)
	{
		synchronized (this) {
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;
			
			totalCount++;
			acceptedCount++;
			current++;
		}
		
		notifyAccept(conn, date, stamp);
	}

	@NoMBean 
	public void rejectConnection(LicenseHolder conn, int reason, byte[] key)
	{
		if (conn.grabConnection(false))
			incrementReject(conn, reason, new Date(), System.currentTimeMillis(), key);
		else
		{
			byte[] ski = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(37-26,"y>"))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= ski[(i+8)%ski.length];

		}
	}

	@NoMBean 
	public void incrementReject(LicenseHolder conn,int reason,Date date,long stamp,byte[] key)
	{
		verifyLicenseKey(key);

		byte[] ski = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("q6",115-80))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= ski[(i+8)%ski.length];

		recordReject(conn, reason, date, stamp);
	}

	@NoMBean 
	private final void recordReject(LicenseHolder conn, int reason, Date date, long stamp)
	{
		synchronized (this) {
			lastConnectRejectedTime = date;
			lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTimes[reason] = date;
			lastConnectRejectedByReasonStamps[reason] = stamp;
			
			rejectedByReasonCounts[reason]++;
			
			totalCount++;
			rejectedCount++;
		}
		
		notifyReject(conn, reason, date, stamp);
	}

	@NoMBean 
	public void disconnect(LicenseHolder conn,byte[] key)
	{
		verifyLicenseKey(key);

		byte[] ski = ((BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("j+",71+113))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= ski[(i+8)%ski.length];
		
		boolean[] results = conn.releaseConnection();
		if (results[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(conn,results[1],date,stamp);
		}
	}
	
	@NoMBean 
	public void decrement(LicenseHolder conn,boolean releaseConn,Date date,long stamp,byte[] key)
	{
		verifyLicenseKey(key);

		byte[] ski = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(-4-56,"6w"))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= ski[(i+8)%ski.length];

		recordDisconnect(conn, releaseConn, date, stamp);
	}

	@NoMBean 
	private final void recordDisconnect(LicenseHolder conn,boolean releaseConn,Date date,long stamp)
	{
		synchronized (this) {
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
			
			if (releaseConn)
				current--;
		}
		
		notifyDisconnect(conn, releaseConn, date, stamp);
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatTime(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatTime(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]); 
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamps[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatTime(lastConnectRejectedByReasonTimes[reason]); 
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatTime(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return totalCount;
	}

	public synchronized long getTotalAccepted()
	{
		return acceptedCount;
	}

	public synchronized long getTotalRejected()
	{
		return rejectedCount;
	}

	/**
	 * A null date returns a helper text instead of formatting. Otherwise FastDateFormat formats
	 * the date with the default time zone and locale.
	 */
	private final String formatTime(Date date)
	{
		if (date == null)
			return JSON.copyValueOf("oguaw",61*53);
		
		FastDateFormat fdf = FastDateFormat.getInstance(JSON.copyValueOf("CBM%*FA@.k0hkjm5^_\"tw!on>E",760/117), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return fdf.format(date);
	}
	
	/**
	 * A zero stamp means never recorded. Otherwise the elapsed milliseconds are passed on: a stamp
	 * taken 2000 ms ago yields stampToString(2000).
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0L)
			return JSON.copyValueOf("hb~lx",9+29);
		
		return StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean 
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}
	
	@NoMBean 
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(listener);
		}
	}
	
	private final void notifyAccept(LicenseHolder conn, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> tmpList = null;
		synchronized(licenseListeners)
		{
			tmpList = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify l : tmpList)
			l.onAcceptLicense(this, conn, date, stamp);
	}

	private final void notifyReject(LicenseHolder conn, int reason, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> tmpList = null;
		synchronized(licenseListeners)
		{
			tmpList = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify l : tmpList)
			l.onRejectLicense(this, conn, reason, date, stamp);
	}
	
	private final void notifyDisconnect(LicenseHolder conn, boolean releaseConn, Date date, long stamp)
	{
		ArrayList<ILicenseNotify> tmpList = null;
		synchronized(licenseListeners)
		{
			tmpList = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(ILicenseNotify l : tmpList)
			l.onDisconnect(this, conn, releaseConn, date, stamp);
	}
}
