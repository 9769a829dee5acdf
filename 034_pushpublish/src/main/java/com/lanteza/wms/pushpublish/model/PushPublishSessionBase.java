/*
 * Holds the shared state of a push publish session, namely its type, implementation, source stream
 * and profile, behind plain accessors. It also builds a context string from the profile plus the
 * implementation's own context when one is set.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

public class PushPublishSessionBase implements IPushPublishSession
{
	protected int type = 0;
	protected IPushPublish pushPublishImpl = null;
	protected IMediaStream stream = null;
	protected String profile = null;
	
	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public IPushPublish getPushPublishImpl()
	{
		return pushPublishImpl;
	}

	@Override
	public void setPushPublishImpl(IPushPublish pushPublishImpl)
	{
		this.pushPublishImpl = pushPublishImpl;
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	@Override
	public String getProfile()
	{
		return profile;
	}

	@Override
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	@Override
	public String getContextStr()
	{
		// With no implementation set, the result is only the prefix and the profile.
		return JSON.copyValueOf("", 19 * 31) + profile + ((pushPublishImpl != null) ? " "+pushPublishImpl.getContextStr() : "");
	}

}
