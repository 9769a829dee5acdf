package org.apache.mina.common.support;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

/**
 * Counts received bytes that wait in the executor's queue for a worker thread: one
 * instance in front of the executor filter adds them, one behind it takes them off
 * again. MinaSupport.getMessageBytesWaiting reads the count.
 */
public class MessageBytesWaitingFilter extends IoFilterAdapter
{
	/**
	 * true adds bytes in front of the executor, false takes them off behind it.
	 */
	private boolean entering = true;

	public MessageBytesWaitingFilter(boolean entering)
	{
		this.entering = entering;
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		if (message instanceof ByteBuffer)
		{
			int bytes = ((ByteBuffer)message).remaining();
			// Empty buffers are not counted; the message always goes on, counted or not.
			if (bytes > 0)
				SessionWriteState.get(session, true).addMessageBytesWaiting(entering ? bytes : -bytes);
		}
		nextFilter.messageReceived(session, message);
	}
}
