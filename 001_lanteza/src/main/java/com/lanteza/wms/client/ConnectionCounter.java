/*
 * Counts connections: totals accepted and rejected, rejections for each reason, the number
 * currently live, and the times of the last accept, reject and disconnect. Each entry point that
 * records an event takes a byte array k, checks it against a key built once from ModuleConnect.lc,
 * and then XORs k in place. Counters are changed under this object's monitor, and listeners are
 * notified after it is released. acceptConnection and rejectConnection claim the holder through
 * grabConnection first. disconnect learns from releaseConnection whether a disconnect is recorded
 * and whether the connection had been accepted.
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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	// total incoming connections (accepted + rejected)
	private long total = 0l; 
	
	// total accepted connections
	private long totalAccepted = 0l;
	
	// total rejected connections
	private long totalRejected = 0l;
	// total rejected by reason
	private long[] rejectedByReasonCounts = new long[2];

	// current live and accepted connections
	private long current = 0l;

	// last accepted connection time 
	private Date lastConnectAcceptedTime = null;		
	// last accepted conn stamp
	private long lastConnectAcceptedStamp = 0l;
	
	// last rejected connection time 
	private Date lastConnectRejectedTime = null;		
	// last rejected connection stamp
	private long lastConnectRejectedStamp = 0l;
	
	// last disconnected time
	private Date lastDisconnectTime = null;
	// last disconnected stamp
	private long lastDisconnectStamp = 0l;
	
	// last rejected connection pertaining to a particular reason
	private Date[] lastConnectRejectedByReasonTime = new Date[2];		
	/**
	 * The three reason arrays all have length 2, so reason must be 0 or 1. Any other value throws
	 * in recordReject and in the reason getters.
	 */
	private long[] lastConnectRejectedByReasonStamp = new long[2];	

	/**
	 * Guarded by its own monitor, which is separate from the monitor that guards the counters.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	/**
	 * Built on the first verifyKey call and reused for every later check.
	 */
	private byte[] decodedKey = null;
	/**
	 * The write lock guards building decodedKey, and the read lock guards comparisons against it.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		super();
		resetCounters();
	}
	
	/**
	 * Zeroes each per-reason count, time and stamp.
	 */
	private void resetCounters()
	{
		for(int i=0;i<rejectedByReasonCounts.length;i++)
		{
			rejectedByReasonCounts[i] = 0l;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0l;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify connectionNotify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(connectionNotify);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify connectionNotify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(connectionNotify);
		}
	}
	
	private void notifyAccept(ConnectionHolder connection, Date date, long stamp)
	{
		// Listeners are copied under the list's monitor and called from the copy. A listener may
		// then add or remove listeners during its callback, and no lock is held while it runs.
		List listeners = null;
		synchronized(connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		for(Iterator ii = listeners.iterator();ii.hasNext();)
		{
			IConnectionNotify connectionNotify = (IConnectionNotify) ii.next();
			connectionNotify.onAcceptConnection(this, connection, date, stamp);
		}
	}

	private void notifyReject(ConnectionHolder connection, int reason, Date date, long stamp)
	{
		List listeners = null;
		synchronized(connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		for(Iterator ii = listeners.iterator();ii.hasNext();)
		{
			IConnectionNotify connectionNotify = (IConnectionNotify) ii.next();
			connectionNotify.onRejectConnection(this, connection, reason, date, stamp);
		}
	}

	private void notifyDisconnect(ConnectionHolder connection, boolean wasAccepted, Date date, long stamp)
	{
		List listeners = null;
		synchronized(connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		for(Iterator ii = listeners.iterator();ii.hasNext();)
		{
			IConnectionNotify connectionNotify = (IConnectionNotify) ii.next();
			connectionNotify.onDisconnect(this, connection, wasAccepted, date, stamp);
		}
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}

	/**
	 * With no validator installed, every connection is reported valid.
	 */
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connection, byte[] k)
	{
		if (connectionValidator == null)
			return true;
		
		return connectionValidator.validateConnection(this, connection, k);
	}
	
	@NoMBean
	public void acceptConnection(ConnectionHolder connection, byte[] k)
	{
		// Only the call that claims the holder counts it. If the holder was already claimed, k is
		// still XORed in place but nothing is recorded.
		if (connection.grabConnection(true))
			incrementAccept(connection, new Date(), System.currentTimeMillis(), k);
		else
		{
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(94 - 60,""))).toByteArray();
			for(int i=0;i<k.length;i++)
			{
				// The index wraps around the sinfo bytes. With 5 bytes, k[0] uses sinfo[3] because
				// (0+8)%5 is 3, and k[2] uses sinfo[0].
				k[i] ^= sinfo[(i+8)%sinfo.length];
			}
		}
	}
	
	private void verifyKey(byte[] k)
	{
		if (decodedKey == null)
		{
			lock.writeLock().lock();
			try
			{
				// Checked again under the write lock, because another thread may have built the
				// key while this one waited.
				if (decodedKey == null)
				{
					decodedKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, decodedKey, 0, ModuleConnect.lc.length);
					
					byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(33 * 11,""))).toByteArray();
					for(int i=0;i<decodedKey.length;i++)
					{
						// Each byte of the copied lc value is XORed with the sinfo byte at offset
						// 11, wrapping around the sinfo length.
						decodedKey[i] ^= sinfo[(i+11)%sinfo.length];
					}
				}
			}
			catch(Exception e) {}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		lock.readLock().lock();
		try
		{
			// Compares k byte by byte with the built key. The first differing byte is logged
			// together with the expected byte, and the process exits with status 1.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (k[i] != decodedKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("",61 - -43)+k[i]+""+decodedKey[i]);
	
					System.exit(1);
				}
				
			}
		}
		catch(Exception e) { }
		finally
		{
			lock.readLock().unlock();
		}
		
	}
		
	@NoMBean
	public void incrementAccept(ConnectionHolder connection, Date date, long stamp, byte[] k)
	{
		// k is checked before the in-place XOR below changes it.
		verifyKey(k);
		
		
		byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(33 - 34,""))).toByteArray();
		for(int i=0;i<k.length;i++)
		{
			k[i] ^= sinfo[(i+8)%sinfo.length];
		}

		recordAccept(connection, date, stamp);

		
	}
	
	@NoMBean
	private void recordAccept(ConnectionHolder connection, Date date, long stamp)
	{
		// Counters change under the monitor, and listeners run only after it is released.
		synchronized(this)
		{
			lastConnectAcceptedTime = date;
			lastConnectAcceptedStamp = stamp;
			
			total++;
			totalAccepted++;
			current++;
			
		}
		
		notifyAccept(connection, date, stamp);
	}
	
	@NoMBean
	public void rejectConnection(ConnectionHolder connection, int reason, byte[] k)
	{
		if (connection.grabConnection(false))
			incrementReject(connection, reason, new Date(), System.currentTimeMillis(), k);
		else
		{
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(1003 / 204,""))).toByteArray();
			for(int i=0;i<k.length;i++)
			{
				k[i] ^= sinfo[(i+8)%sinfo.length];
			}
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder connection, int reason, Date date, long stamp, byte[] k)
	{
		verifyKey(k);
		
		
		byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(47 * 31,""))).toByteArray();
		for(int i=0;i<k.length;i++)
		{
			k[i] ^= sinfo[(i+8)%sinfo.length];
		}

		recordReject(connection, reason, date, stamp);
	}
	
	@NoMBean
	private void recordReject(ConnectionHolder connection, int reason, Date date, long stamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = date;
			lastConnectRejectedStamp = stamp;
			
			lastConnectRejectedByReasonTime[reason] = date;
			lastConnectRejectedByReasonStamp[reason] = stamp;

			// A rejection adds to total and to totalRejected but leaves current unchanged.
			rejectedByReasonCounts[reason]++;

			total++;
			totalRejected++;
		}
		
		notifyReject(connection, reason, date, stamp);
	}
	
	@NoMBean
	public void disconnect(ConnectionHolder connection, byte[] k)
	{
		verifyKey(k);
		
		
		byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(19 * 7,""))).toByteArray();
		for(int i=0;i<k.length;i++)
		{
			k[i] ^= sinfo[(i+8)%sinfo.length];
		}

		// Element 0 decides whether a disconnect is recorded, and element 1 is passed on as
		// wasAccepted.
		boolean[] connectStatus = connection.releaseConnection();
		if (connectStatus[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(connection, connectStatus[1], date, stamp);
		}
		
	}
	
	@NoMBean
	public void decrement(ConnectionHolder connection, boolean wasAccepted, Date date, long stamp, byte[] k)
	{
		// record a disconnect; the current count drops only for accepted connections
		verifyKey(k);
		
		
		byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(JSON.copyValueOf("",171 / 32))).toByteArray();
		for(int i=0;i<k.length;i++)
		{
			k[i] ^= sinfo[(i+8)%sinfo.length];
		}

		recordDisconnect(connection, wasAccepted, date, stamp);

	}
	
	@NoMBean
	private void recordDisconnect(ConnectionHolder connection, boolean wasAccepted, Date date, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = date;
			lastDisconnectStamp = stamp;
			
			// Only accepted connections raised current, so only they lower it; current stays the
			// count of accepted connections not yet disconnected.
			if (wasAccepted)
			{
				current--;
			}
						
		}
		
		notifyDisconnect(connection, wasAccepted, date, stamp);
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
		return formatDate(lastConnectAcceptedTime);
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
		return formatDate(lastConnectRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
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
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private String formatDate(Date val)
	{
		// A null date gives a fixed placeholder string; otherwise the date is formatted in the
		// system's default time zone and locale.
		return (val == null)?Base64.endsWith(739 / 130,""):FastDateFormat.getInstance(Base64.endsWith(-60 - 25,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(val);
	}
	
	private String formatStamp(long val)
	{
		// A stamp of 0 means no event yet; otherwise the text shows time elapsed since the stamp,
		// so a stamp taken 5000 ms ago formats 5000.
		return (val == 0)?JSON.copyValueOf("",847 / 243):StringUtils.stampToString(System.currentTimeMillis() - val);
	}
}
