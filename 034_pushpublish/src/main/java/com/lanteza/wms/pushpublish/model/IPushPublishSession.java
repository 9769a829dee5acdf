package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

/**
 * One push publishing of a source stream to a destination, made by a push publish implementation.
 */
public interface IPushPublishSession
{
	public int getType();

	public IPushPublish getPushPublishImpl();

	public void setPushPublishImpl(IPushPublish pushPublishImpl);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public String getProfile();

	public void setProfile(String profile);

	public String getContextStr();
}
