/*
 * Passes MINA I/O events for one RTSP connection to a worker: open, close, received data and idle
 * each go straight to the worker's matching callback. An exception is logged at debug level and
 * ends the session. Received messages are cast to ByteBuffer, so any other message type throws
 * ClassCastException in messageReceived.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
    /**
     * Supplied at construction; the open, close, message and idle callbacks all dereference it.
     */
    RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

    public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
    {
        this.worker = worker;
    }

    public void sessionCreated(IoSession session)
    {
    }

    public void sessionOpened(IoSession session)
    {
        worker.onOpen(session);
    }

    public void sessionClosed(IoSession session)
    {
        worker.onClose(session);
    }

    public void messageReceived(IoSession session, Object message)
    {
        worker.onMessage(session, (ByteBuffer) message);
    }

    public void sessionIdle(IoSession session, IdleStatus status)
    {
        worker.onIdle(session);
    }

    public void exceptionCaught(IoSession session, Throwable e)
    {
        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(JSON.copyValueOf("", 12 - -30) + e.toString());
        // Closing here instead of rethrowing ends the connection; MINA then reports sessionClosed,
        // which reaches worker.onClose.
        session.close();
    }
}
