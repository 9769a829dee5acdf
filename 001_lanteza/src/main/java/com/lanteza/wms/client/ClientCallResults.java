/*
 * Matches replies to pending calls by numeric id. add stores a callback under the current index,
 * returns that id for the outgoing call and advances the index. handleResult reads the id from the
 * reply's second parameter, removes the waiting callback and invokes it. The constructor sets the
 * starting index, and setResultIndex can change it later.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map  callResults = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public ClientCallResults()
	{
		initIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public ClientCallResults(int resultIndex)
	{
		initIndex(resultIndex);
	}
	
	private void initIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;		
	}
	
	/**
	 * Post-increment: with an index of 1, the first two calls return 1 and 2, and the index ends
	 * at 3.
	 */
	public synchronized int add(IModuleCallResult callResult)
	{
		int index = resultIndex;
		callResults.put(new Integer(index), callResult);
		resultIndex++;
		return index;
	}
	
	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult callResult;
		synchronized(this)
		{
			// The id arrives as a Double and is truncated with intValue, so 7.0 becomes key 7.
			Integer id = new Integer(((Double) params.get(1).getValue()).intValue());        
			callResult = (IModuleCallResult) callResults.get(id);
    		// Removing the entry lets each callback fire at most once; an unknown or repeated id
    		// is only logged.
    		if (callResult != null)
    			callResults.remove(id);
    		else
    		{
    			WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.endsWith(704 / 225, "")+id);
    		}
		}

		// The callback runs after the monitor is released, so a slow handler does not block add or
		// other replies.
		if (callResult != null)
			callResult.onResult(client, function, params);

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
