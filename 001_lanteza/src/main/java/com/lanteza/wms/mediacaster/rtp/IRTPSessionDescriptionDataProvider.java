/*
 * Declares what a provider of RTP session description data implements: setup with a caster, a
 * per-stream lookup, start and stop callbacks for RTP sessions, and an idle hook.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
    public void init(MediaCaster mediaCaster);
    /**
     * The meaning of attempt and how the handler is used are left to each implementation.
     */
    public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int attempt, IRTPSessionDescriptionSessionHandler iRTPSessionDescriptionSessionHandler, IMediaCaster mediaCaster);
    public void sessionStart(RTPSession rtpSession);
    public void sessionStop(RTPSession rtpSession);
    public boolean doIdle(MediaCaster mediaCaster);
}
