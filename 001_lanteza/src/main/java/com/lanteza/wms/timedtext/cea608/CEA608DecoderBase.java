/*
 * Holds the shared state of a CEA-608 caption decoder for one media stream: logging and warning
 * limits, an idle flush time, a converter that does the parsing, and a set of caption listeners.
 * Registration and notification synchronize on the listener set, so other threads can register and
 * deliver events at the same time. Field, verbose and XDS settings are not stored here; each call
 * passes them to the converter, which guards against being null.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608DecoderBase implements ICEA608Decoder
{
    private static final Class<CEA608DecoderBase> selfClass = CEA608DecoderBase.class;

	protected boolean log608AsSCC = false;
	protected boolean log608AsRaw = false;
	protected int maximumWarnMessages = 20;
	protected int numLogMessages = 0;
	protected int idleTimeToFlushDecoder = 250;
	protected long lastCaptionDTS = -1;
	protected IMediaStream stream = null;
	
	private Set<ICEA608CaptionListener> captionListeners = new HashSet<ICEA608CaptionListener>();

	
	/**
	 * Receives the stream's context string in the constructor. Every field, verbose and XDS
	 * setting below reads or writes the state of this converter.
	 */
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();

	private SortedMap<Long, H264SEIMessages> seiMessagesByDts = new TreeMap<Long, H264SEIMessages>();
	
	
	/**
	 * The stream must not be null, because its context string is read here and handed to the
	 * parser.
	 */
	public CEA608DecoderBase(IMediaStream stream)
	{
		this.stream = stream;
		this.parser.setContextStr(stream.getContextStr());
	}
	
	/**
	 * Being a HashSet, a listener added twice is stored once and so notified once per event.
	 */
	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		synchronized(captionListeners)
		{
			captionListeners.add(listener);
		}
	}
	
	public void removeCaptionListener(ICEA608CaptionListener listener)
	{
		synchronized(captionListeners)
		{
			captionListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied while the lock is held and called after it is released. A listener can
	 * therefore add or remove listeners inside its callback without a
	 * ConcurrentModificationException, and a slow listener never blocks registration. Each
	 * listener gets the same captions list.
	 */
	public void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions)
	{
		ArrayList<ICEA608CaptionListener> captionListenersCopy = null;
		synchronized(captionListeners)
		{
			captionListenersCopy = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}
		
		for(ICEA608CaptionListener registeredHandler : captionListenersCopy)
		{
			registeredHandler.onCaptionsAdded(this, captions);
		}
	}

	/**
	 * Uses the same copy-then-call pattern as caption notification, so the same rules for changing
	 * listeners during a callback apply.
	 */
	public void notifyXDSAdded(ArrayList<XDSCommand> xdsCommands)
	{
		ArrayList<ICEA608CaptionListener> captionListenersCopy = null;
		synchronized(captionListeners)
		{
			captionListenersCopy = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}
		
		for(ICEA608CaptionListener registeredHandler : captionListenersCopy)
		{
			registeredHandler.onXDSAdded(this, xdsCommands);
		}
	}
	
	public int getIdleTimeToFlushDecoder()
	{
		return idleTimeToFlushDecoder;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setIdleTimeToFlushDecoder(int idleTimeToFlushDecoder) 
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}

	@Override
	public void setMaximumWarnMessages(int maximumWarnMessages) 
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}

	@Override
	public int getMaximumWarnMessages() 
	{
		return maximumWarnMessages;
	}

	public boolean isLog608Raw()
	{
		return log608AsRaw;
	}

	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	public boolean isLog608AsSCC()
	{
		return log608AsSCC;
	}

	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}
	
	/**
	 * Field 1 is parser field index 0 and field 2 is index 1. If a subclass sets parser to null,
	 * the setters do nothing and the getters return false.
	 */
	public void setEnableField1(boolean enableField1) 
	{
		if (parser == null)
			return;
		parser.setFieldEnabled((short)0, enableField1);
	}

	public boolean isField1Enabled()
	{
		if (parser == null)
			return false;
		return parser.isFieldEnabled((short)0);
	}

	public void setEnableField2(boolean enableField2)
	{
		if (parser == null)
			return;
		parser.setFieldEnabled((short)1, enableField2);
	}

	public boolean isField2Enabled()
	{
		if (parser == null)
			return false;
		return parser.isFieldEnabled((short)1);
	}

	public void setVerboseLogging(boolean verboseLogging)
	{
		if (parser == null)
			return;
		parser.setDebugVerboseParsing(verboseLogging);
	}

	public boolean isVerboseLogging()
	{
		if (parser == null)
			return false;
		return parser.isDebugVerboseParsing();
	}

	public void setXDSParsingEnabled(boolean parseXDS)
	{
		if (parser == null)
			return;
		parser.setXDSParsingEnabled(parseXDS);
	}

	public boolean isXDSParsingEnabled()
	{
		if (parser == null)
			return false;
		return parser.isXDSParsingEnabled();
	}


}
