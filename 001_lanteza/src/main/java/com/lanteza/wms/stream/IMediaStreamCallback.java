package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Handler of a data message (call) sent on a stream.
 */
public interface IMediaStreamCallback
{
	/**
	 * params holds the arguments of the call as sent on the stream.
	 */
	public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params);
}
