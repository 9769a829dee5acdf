/*
 * Keeps callbacks waiting for call results, keyed by an integer index that add hands out.
 * handleResult reads that index back from the second argument of a result message, removes the
 * matching callback and fires it. The table and counter are guarded by this object's monitor, but
 * callbacks run after the lock is released.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;	

	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;	

	private Map pendingResults = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	/**
	 * With the default start, the first add returns 120781448 and the next returns 120781449.
	 */
	public NetConnectionCallResults()
	{
		initResultIndex(NetConnectionCallResults.RESULTINDEX_SERVER2CLIENT);
	}

		public NetConnectionCallResults(int fixedResultIndex)
		{
			initResultIndex(fixedResultIndex);
		}
	
	private final void initResultIndex(int fixedResultIndex)
	{
		resultIndex = fixedResultIndex;
	}
	
	/**
	 * Stores r under the current index, advances the counter and returns the stored index. A
	 * pending entry is overwritten if setResultIndex has moved the counter back onto its index.
	 */
	public synchronized int add(INetConnectionCallResult r)
	{
		Integer i = new Integer(resultIndex);
		pendingResults.put(i, r);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.endsWith(39 * 43, "")+(resultIndex-1));
		return resultIndex-1;
	}

	public void handleResult(INetConnection conn, RequestFunction req, AMFDataList args)
	{
		INetConnectionCallResult r = null;
		synchronized(this)
		{
	        // The index arrives as a Double and is truncated to int. An unknown index logs the
	        // connection id, the index and every pending key, and no callback runs.
	        Integer i = new Integer(((Double)args.get(1).getValue()).intValue());
	        r = (INetConnectionCallResult)pendingResults.get(i);
	        if (r != null) {
	        	pendingResults.remove(i);
	        	WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.endsWith(49 * 9, "")+conn.getNetConnectionId()+JSON.copyValueOf("", 485 / 91)+i);
	        }
	        else {
	        	String pendingResultsKeys = "";
	        	for(Iterator resultsI = pendingResults.keySet().iterator(); resultsI.hasNext(); )
	        	{
	        		Object o = (Object)resultsI.next();
	        		if (pendingResultsKeys.length() > 0)
	        			pendingResultsKeys += "";
	        		pendingResultsKeys += o+"";
	        	}
	        	WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.endsWith(-44 - -35, "")+conn.getNetConnectionId()+Base64.endsWith(23 * 33, "")+i+JSON.copyValueOf("", 90 + 123)+pendingResultsKeys);
	        }

		}
		// Running onResult outside the synchronized block lets other threads add or resolve
		// results while the callback works.
		if (r != null)
			r.onResult(conn, req, args);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
