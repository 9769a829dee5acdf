package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MPEG2SectionAssembler  implements IMPEG2PacketProcessor
{
	private MPEG2Section currentSection = null;
	
	private boolean headerNotified = false;
	private boolean discontinuity = false;

	private int lastContinuityCounter = INVALID;
	
	private int headerLengthMin = 3; // table ID, MSB, LSB

	private boolean adaptationHeaders = false;
	
	public final static int INVALID = -1;
	
	public List<IMPEG2SectionListener> listeners = new ArrayList<IMPEG2SectionListener>();
	
	private final void handleAdaptationField( MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet )
	{
		if(adaptationHeaders == true)
		{
			AdaptationField field = packet.adaptationFieldRead();
			for( IMPEG2SectionListener l : listeners )
				l.adaptationHeader( field );		
		}
		else
		{
			int length = packet.payloadRead();
			if ( length > 0 )
				packet.payloadSkip( length );
		}
	}

	public void setHeaderLengthMin( int minHeaderLength )
	{
		if (minHeaderLength < 3) // default MPEG2 section header is 3 bytes (table ID, MSB, LSB)
			minHeaderLength = 3;
		headerLengthMin = minHeaderLength;
	}

	private final void checkHeader()
	{
		if (currentSection.bytesWritten() >= headerLengthMin) // smallest data that should be written before handling header data
		{
			if (!headerNotified)
			{
				boolean willDeliver = false;
				for( ListIterator<IMPEG2SectionListener> i = listeners.listIterator(); i.hasNext(); )
					willDeliver |= i.next().headerNotify( currentSection );
				headerNotified = true;
				if (!willDeliver) // no one needed this section
				{
					currentSection = null;
					headerNotified = false;
				}
			}
		}
	}

	private final void checkSectionComplete()
	{
		if ( currentSection != null &&
				currentSection.getSectionLength() != -1 &&
				currentSection.getSectionLength() <= currentSection.bytesWritten() )
		{
			// deliver
			for( ListIterator<IMPEG2SectionListener> i = listeners.listIterator(); i.hasNext(); )
				i.next().sectionNotify( currentSection, discontinuity );
			currentSection = null;
			headerNotified = false;
			discontinuity = false;
		}
	}
	
	private final void checkContinuity( MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet )
	{
		if ( (lastContinuityCounter != INVALID || currentSection != null) // not the first continuity counter received or haven't received headers
			  && packet.continuityCounter != ((lastContinuityCounter+1) % 16) )
			discontinuity = true;
		lastContinuityCounter = packet.continuityCounter;
	}

	public void notifyAdaptationHeaders(boolean needsAdaptationHeaders)
	{
	}
	
	@Override
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		checkContinuity( packet );
		
		if ( (packet.adaptationFieldControl & 0x2) == 0x02)
		{
			handleAdaptationField( packet );
			
			if (packet.adaptationFieldControl == 0x02)
				return; // adaptation field only packet (no payload)
		}
			
		if (packet.PUSI)
		{
			int l = packet.payloadRead();
			
			if (currentSection == null) // not started
			{
				packet.payloadSkip( l ); // skip over pointer field bytes 
			}
			else // finish this section
			{
				if (l > 0)
				{
					byte[] b = new byte[l];

					packet.payloadRead( b, 0, l );

					currentSection.write( b );  // write the last bytes of the previous section
				}
				
				if (!headerNotified)
					checkHeader();
				
				checkSectionComplete();
			}
		}

		int l = packet.payloadAvailable();
		if (l <= 0)
			return;
		
		byte[] pd = new byte[l];
		int writeOffset = 0;
		packet.payloadRead( pd, writeOffset, l - writeOffset );
		
		do
		{
			if (currentSection == null)
			{
				if (packet.PUSI)
					currentSection = new MPEG2Section();
				else
					break;
				if (currentSection == null)
					break;
			}
			
			writeOffset += currentSection.write( pd );
			
			if (!headerNotified)
				checkHeader();

			checkSectionComplete();

			// No support for multiple sections per packet yet

			if (writeOffset >= l || (pd[writeOffset] & 0xff) == 0xff) // exit on 0xff padding
				break;
		} while( true );
	}
}
