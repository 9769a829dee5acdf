package com.lanteza.wms.transport.mpeg2;

public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	// passes PES data on to the listener without decoding it

	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int bytesRead, MPEG2PESPacket.PESHeader header)
	{
		// Passes on the current packet with bytesRead bytes of payload; nothing is decoded here.
		listener.audioAvailable(currentPacket, bytesRead, header);
	}
}
