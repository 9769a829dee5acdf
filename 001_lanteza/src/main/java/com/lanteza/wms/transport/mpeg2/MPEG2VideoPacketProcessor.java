package com.lanteza.wms.transport.mpeg2;

public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor 
{
	// passes PES data on to the listener without decoding it
	
	public MPEG2VideoPacketProcessor( int pid, IMPEG2StreamListener listener )
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData( int bytesRead, MPEG2PESPacket.PESHeader header )
	{
		listener.videoAvailable( currentPacket, bytesRead, header );
	}

}
