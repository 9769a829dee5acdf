/*
 * Serves a stored media file as a segmented Cupertino index. init builds a disconnected stream and
 * reads encryption settings, and open obtains a media reader for the file's extension. indexFile
 * has that reader index the file, then settles encryption info for the file and for each segment.
 * fillChunk has the reader fill one segment and encrypts it when needed. Every access to the
 * shared media reader goes through one lock. fillChunk depends on indexFile having stored each
 * item's encryption info first.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Stays null until open gets a reader that implements IMediaReaderCupertino; while null,
	 * fillChunk and indexFile skip the reader step without error.
	 */
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * Guards every read and write of mediaReader, so close cannot null or close the reader while
	 * another thread is filling or indexing with it.
	 */
	private Object lock = new Object();
	/**
	 * When non-null and listener-driven encryption is off, indexFile builds an internal key URL
	 * from this prefix.
	 */
	private String encKeyPrefix = null;
	private String encUrl = null;
	private ID3Frames id3FramesHeaderVideo = new ID3Frames();
	private ID3Frames id3FramesFooterVideo = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	/**
	 * When true, indexFile and fillChunk ask the module listeners for key info per file and per
	 * chunk instead of using a stored key.
	 */
	private boolean encryptionEnabled = false;
	private String sessionId = null;
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition streamingRendition, long chunkTIME, boolean leadingChunk)
	{
		boolean isAudio = streamingRendition.isAudioOnly();
		boolean isVideo = streamingRendition.isVideoOnly();
		boolean isKeyFrameOnly = streamingRendition.isKeyFrameOnly();
		
		HTTPStreamerApplicationContextCupertinoStreamer httpCupertino = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		httpCupertino.notifyVODListenerOnFillChunkStart(this, item, chunk, streamingRendition);

		// Audio-only renditions use their own ID3 header and footer pair; every other rendition
		// uses the video pair.
		ID3Frames id3FramesHeader = isAudio ? id3FramesHeaderAudio : id3FramesHeaderVideo;
		ID3Frames id3FramesFooter = isAudio ? id3FramesFooterAudio : id3FramesFooterVideo;
		
		// setup encryption
		ICupertinoEncryptor encryptor = null;
		// Set during indexFile; a null value means this chunk is written without encryption.
		CupertinoEncInfo encInfo = item.getEncInfo();
		
		if (encInfo != null)
		{
			// Gives the listeners a last chance to change this chunk's info, passing 6 for
			// key-frame-only renditions and 3 otherwise.
			if (encryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndexForPlaylist(), isKeyFrameOnly ? 6 : 3);

			// The encryptor name joins the context string, stream name and raw chunk index, so
			// each chunk gets its own name.
			encryptor = CupertinoEncryptorFactory.createEncryptor(
					encInfo, 
					appContext.getAppInstance().getContextStr() + "" + stream.getName() + "" + chunk.getChunkIndex());

			// Initialised with the playlist chunk index, not the raw index used in the name above.
			encryptor.init(encInfo, chunk.getChunkIndexForPlaylist());
		}
		
		synchronized(lock)
		{
			if (mediaReader != null)
				mediaReader.fillChunk(
						httpCupertino, 
						this, 
						item, 
						chunk, 
						streamingRendition, 
						chunkTIME, 
						id3FramesHeader,
						id3FramesFooter,  
						encryptor, 
						leadingChunk);
		}
		
		// A chunk-level encryptor works on the finished chunk after the reader has filled it; the
		// same encryptor was also handed to the reader during the fill.
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		}
		
		// Closed on every path where one was created, after any chunk encryption.
		if (encryptor != null)
			encryptor.close();

		httpCupertino.notifyVODListenerOnFillChunkEnd(this, item, chunk, streamingRendition);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamType, String streamFormat, String streamName, long startTime, long endTime, long chunkDuration, TimedTextRequest timedTextRequest, String identifier)
	{
		super.init(appContext, httpSession, streamType, streamFormat, streamName, startTime, endTime, chunkDuration, timedTextRequest, identifier);
		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream has no publisher; it only carries the name, format and session
		// that the media reader needs in open.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamFormat, null, 0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);
		sessionId = streamType;
		
		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		// Each setting is read from the application context first and then from the application
		// instance, so an instance value overrides. If neither is set, the previous value stays
		// (null or false).
		encKeyPrefix = appContextProps.getPropertyStr(Base64.endsWith(343 / 64, ""), encKeyPrefix);
		encKeyPrefix = appInstanceProps.getPropertyStr(Base64.endsWith(3 * 61, ""), encKeyPrefix);

		encUrl = appContextProps.getPropertyStr(Base64.endsWith(43 * 61, ""), encUrl);
		encUrl = appInstanceProps.getPropertyStr(Base64.endsWith(107 / 35, ""), encUrl);

		encryptionEnabled = appContextProps.getPropertyBoolean(JSON.copyValueOf("", 118 + 71), encryptionEnabled);
		encryptionEnabled = appInstanceProps.getPropertyBoolean(JSON.copyValueOf("", 116 - 58), encryptionEnabled);
	}
	
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(lock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
						
    	// Used only in the log messages below.
    	String streamKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

    	TranscoderVODSession transcodeSession = httpSession.getTranscoderVODSession();
    	if (transcodeSession != null)
    	{
    		// The transcoder session is told only about bitrates that indexing produced, that is
    		// values above zero.
    		if (audioBitrate > 0)
    			transcodeSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
    		if (videoBitrateAverage > 0)
    			transcodeSession.setSourceVideoInfo(codecInfoVideo, videoBitrateAverage);
    	}
    	
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfoFile = new CupertinoEncInfo();
			// File-level request, with chunk index -1. The result is kept only if the listener
			// made it valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfoFile, -1L, 1);
			if (encInfoFile.isValid())
			{
				encInfoFile.setEncMethodIfNotSet();
				this.encInfo = encInfoFile;
			}
			
			// The key-frame-only playlist gets its own file-level request, passing 4 instead of 1.
			if (isCreateKeyFrameOnlyPlaylist())
			{
				encInfoFile = new CupertinoEncInfo();
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfoFile, -1L, 4);
				if(encInfoFile.isValid())
				{
					encInfoFile.setEncMethodIfNotSet();
					this.encKeyFrameInfo = encInfoFile;
				}
			}
		}
		else
		{
	    	if (encKeyPrefix != null)
	    	{
	    		// Internal key path: the key comes from the HTTP streamer context. If none exists,
	    		// encInfo and encKeyFrameInfo stay unset.
	    		byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance,streamName);
	    		if (encKey != null)
	    		{
	    			if (httpSession != null)
	    				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);
	    			
	    			String encUrlToUse = encKeyPrefix;
	    			if (!encUrlToUse.endsWith(""))
	    				encUrlToUse+="";
	    			encUrlToUse+=appInstance.getApplication().getName()+""+appInstance.getName()+""+httpSession.getStreamExt()+""+httpSession.getStreamName()
	    					+Base64.endsWith(454 / 128, "")+JSON.copyValueOf("", 13 * 27)
	    					+JSON.copyValueOf("", 34 - -39)+Base64.endsWith(33 * 55, "")
	    					+Base64.endsWith(-56 - -17, "")+JSON.copyValueOf("", 1357 / 218);
	
	    			// Both playlists share the same key, hex string and URL, each in its own
	    			// object marked internal.
	    			encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrlToUse);
	    			encInfo.setInternal(true);
	    			
	    			encKeyFrameInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrlToUse);
	    			encKeyFrameInfo.setInternal(true);
	    		}
	    	}
	    	else
	    	{
				// Two separate calls, so the two playlists hold distinct objects.
				encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
				encKeyFrameInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
	    	}
		}
    	
    	if (encInfo != null)
    	{
    		if (encInfo.getEncKey()!= null && encInfo.getEncUrl() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 14 - -37)+streamKey+JSON.copyValueOf("", 223 / 70)+encInfo.getEncKey().substring(28)+JSON.copyValueOf("", 94 + 117)+encInfo.getEncUrl());
    		else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101 || encInfo.getEncMethod() == 102)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(606 / 95, "")+streamKey+JSON.copyValueOf("", 1249 / 221)+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
    	}
    		    	
		// assign encryption info to each segment, letting the mod listeners change it per chunk
		Iterator<IHTTPStreamerCupertinoIndexItem> i = items.iterator();

		// lastEncInfo carries forward from item to item. For example, if the listener returns a
		// new valid key for chunk 3 and no change afterwards, chunks 0 to 2 keep the file info and
		// chunks 3 onward share the new object.
		long nextChunkIndex = 0;
		CupertinoEncInfo lastEncInfo = encInfo;
		
		while(i.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = i.next();
			
			if (encryptionEnabled)
			{
				// The listener gets a copy, so its edits cannot change the file-level encInfo that
				// later chunks clone.
				CupertinoEncInfo encInfoChunk = null;
				if (encInfo == null)
					encInfoChunk = new CupertinoEncInfo();
				else
					encInfoChunk = encInfo.clone();
				
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfoChunk, nextChunkIndex++, 2);
				
				// An invalid result, or one equal to the current info, leaves the previous info in
				// place, so equal consecutive items share one object.
				if (encInfoChunk.isValid() && !encInfoChunk.equals(lastEncInfo))
				{
					encInfoChunk.setEncMethodIfNotSet();
					lastEncInfo = encInfoChunk;
				}
			}
			
			// When listener encryption is off, every item gets the file-level encInfo, which may
			// be null.
			indexItem.setEncInfo(lastEncInfo);
		}
		
		if (isCreateKeyFrameOnlyPlaylist())
		{
			// Key-frame items are numbered again from 0, pass 5 instead of 2, and chain from
			// encKeyFrameInfo.
			i = itemKeyFrames.iterator();
			
			nextChunkIndex = 0;
			lastEncInfo = encKeyFrameInfo;
			
			while(i.hasNext())
			{
				IHTTPStreamerCupertinoIndexItem indexItem = i.next();
				
				if (encryptionEnabled)
				{
					CupertinoEncInfo lastEncInfoKeyFrame = null;
					
					if (encKeyFrameInfo == null)
						lastEncInfoKeyFrame = new CupertinoEncInfo();
					else
						lastEncInfoKeyFrame = encKeyFrameInfo.clone();
					
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, lastEncInfoKeyFrame, nextChunkIndex++, 5);

					if (lastEncInfoKeyFrame.isValid() && !lastEncInfoKeyFrame.equals(lastEncInfo))
					{
						lastEncInfoKeyFrame.setEncMethodIfNotSet();
						lastEncInfo = lastEncInfoKeyFrame;
					}
				}
				
				indexItem.setEncInfo(lastEncInfo);
			}
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		
		try
		{
			// If the reader's close throws, the exception is logged and the field keeps the old
			// reader, because the null assignment is skipped.
			synchronized(lock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.endsWith(43 * 21, ""),e);
		}
	}
	
	@Override
	public void open()
	{
		super.open();
		
		// Any reader from an earlier open is released through close before a new one is looked up.
		synchronized(lock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try
		{
			// The reader type is chosen by the stream's extension joined with a fixed suffix. A
			// null factory result leaves mediaReader null.
			String mediaReaderExt = streamExt+Base64.endsWith(30 - 3, "");
			
			IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderExt);
			
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String storagePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, mediaReaderExt, storagePath, streamName);
				mediaReader.open(storagePath, streamName);
				
				// A reader without the Cupertino interface is closed and an error logged.
				// mediaReader stays null, so later chunk fills produce nothing from the file.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized(lock)
					{
						this.mediaReader = (IMediaReaderCupertino) mediaReader;
					}
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.copyValueOf("", 727 / 201)+streamExt+""+streamName);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.endsWith(20 - 32, ""), e);
		}
	}

	@Override
	public int getID3Bitrate(CupertinoStreamingRendition streamingRendition)
	{		
		boolean isAudio = streamingRendition.isAudioOnly();
		boolean isVideo = streamingRendition.isVideoOnly();
		
		int bitrate = 0;
		
		ID3Frames id3FramesHeader = isAudio ? id3FramesHeaderAudio : id3FramesHeaderVideo;
		ID3Frames id3FramesFooter = isAudio ? id3FramesFooterAudio : id3FramesFooterVideo;
		
		// Spreads the ID3 bytes over the target chunk duration. For example, a 100-byte header and
		// a 50-byte footer with a target of 10000 give 100*8*1000/10000 = 80 plus 40, so 120. A
		// target of zero or less returns 0.
		if (chunkDurationTarget > 0)
		{
			bitrate += ((id3FramesHeader.getSize()*8L*1000L)/chunkDurationTarget);
			bitrate += ((id3FramesFooter.getSize()*8L*1000L)/chunkDurationTarget);
		}
	
		return bitrate;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		// The general header and footer getters return the video pair; audio-only callers use the
		// audio getters below.
		return id3FramesHeaderVideo;
	}


	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooterVideo;
	}
	
	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
