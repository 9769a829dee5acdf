/*
 * Declares the contract for an index object that the Cupertino HTTP streamer uses to produce
 * playlist text, subtitle lists and packetizer chunks. init receives the application context, the
 * session, stream extension, prefix and name, play start, duration and seek values, a timed-text
 * request and a transcode string. Items are held in two separately counted lists: regular entries
 * and key-frame entries. Each list has its own add, count and get-by-position methods.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	String getPlaylistStr(CupertinoStreamingRendition rendition);

	void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamExt, String streamPrefix, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String transcodeNGRP);
	void indexFile(IHTTPStreamerSession httpSession);
	void close();
	void open();
	
	/**
	 * Each add method returns an int. Each list has its own count and getter, so a position valid
	 * for getIndexItem says nothing about getIndexKeyFrameItem.
	 */
	int addIndexItem(IHTTPStreamerCupertinoIndexItem indexInfo);
	int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem indexInfo);
	int getIndexCount();
	int getIndexKeyFrameCount();
	IHTTPStreamerCupertinoIndexItem getIndexItem(int index);
	IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index);
	String getTitleStr();
	void setTitleStr(String streamName);
	/**
	 * Encryption has separate flags, URLs and CupertinoEncInfo values for the regular and
	 * key-frame-only outputs.
	 */
	boolean isDoEncryption();
	boolean isDoKeyFrameEncryption();
	String getEncURL();

	String getEncKeyFrameURL();
	CupertinoEncInfo getEncInfo();
	CupertinoEncInfo getEncKeyFrameInfo();

	/**
	 * getChunk receives no index item and returns a chunk. fillChunk is handed both the item and
	 * the chunk to populate, plus a flag for key-frame-only output.
	 */
	LiveStreamPacketizerCupertinoChunk getChunk(String streamExt, CupertinoStreamingRendition rendition, long timecode, boolean isRollover);
	void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long timecode, boolean isKeyFrameOnly);
	
	IHTTPStreamerApplicationContext getApplicationContext();
	IHTTPStreamerSession getHttpStreamerSession();
	String getStreamName();
	List<String> getStreamNames();
	List<Long> getStreamBitrates();
	List<String> getStreamNamesRaw();
	int getStreamMode();
	void setStreamMode(int streamMode);
	int getAudioBitrate();
	void setAudioBitrate(int audioBitrate);
	int getAudioCodec();
	void setAudioCodec(int audioCodec);
	
	/**
	 * ID3 header and footer frames come in a general pair and an audio pair, and the ID3 bitrate
	 * is asked per rendition.
	 */
	int getID3Bitrate(CupertinoStreamingRendition rendition);
	ID3Frames getID3FramesHeader();
	ID3Frames getID3FramesFooter();
	ID3Frames getID3FramesHeaderAudio();
	ID3Frames getID3FramesFooterAudio();

	MediaCodecInfoVideo getCodecInfoVideo();
	MediaCodecInfoAudio getCodecInfoAudio();
	/**
	 * Modes are passed as plain ints, the same type that setStreamMode stores.
	 */
	String getCodecsStr(int streamMode);
	String getCodecsAudioStr(int audioModes);
	String getCodecsVideoStr(int streamMode);
	String getResolutionStr();
	double getDuration();
	void setDuration(double duration);
	WMSProperties getProperties();
	
	long getPlayStart();
	void setPlayStart(long playStart);
	
	long getPlayDuration();
	void setPlayDuration(long playDuration);
	
	
	long getPlaySeek();
	void setPlaySeek(long playSeek);
	
	/**
	 * The overload also takes a file prefix and extension, typed like the streamPrefix and
	 * streamExt arguments of init.
	 */
	String getStreamNameByBitrate(long bitrate);
	String getStreamNameByBitrate(long bitrate, String filePrefix, String fileExt);

	String getVODTranscodeNGRP();
	void setVODTranscodeNGRP(String vodTranscodeNGRP);

	String getSubtitlelistStr(String streamName, HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo);
	
	TimedTextRequest getCaptionRequest();
	void setCaptionRequest(TimedTextRequest timedTextRequest);
	
	/**
	 * WebVTT and CEA-608 caption providers are set independently. isUseWebVTTForVODCaptions is a
	 * separate flag from either provider.
	 */
	void setWebVTTCaptionProvider(ITimedTextProviderWebVTT webVTTCaptionProvider);
	ITimedTextProviderWebVTT getWebVTTCaptionProvider();
	void setCEA608CaptionProvider(ITimedTextProviderCEA608 cea608CaptionProvider);
	ITimedTextProviderCEA608 getCEA608CaptionProvider();
	
	boolean isUseWebVTTForVODCaptions();
	void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions);

	String getSubtitleChunk(String streamName, String lang, boolean isRollover);

	boolean isReloadMediaList();
	
	/**
	 * The key-frame-only playlist flag has no setter here, while its bitrate does.
	 */
	boolean isCreateKeyFrameOnlyPlaylist();
	int getKeyFrameOnlyBitrate();
	void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate);
	/**
	 * The public modifier is implicit on interface methods, so these four accessors behave like
	 * the rest.
	 */
	public int getVideoBitrateAverage();
	public void setVideoBitrateAverage(int videoBitrateAverage);
	public int getVideoBitratePeak();
	public void setVideoBitratePeak(int videoBitratePeak);
}
