/*
 * Uploads a live chunked stream over HTTP. createOutputItem reads the current chunklist text and
 * new chunks of a LiveStreamPacketizerCupertino for each rendition enabled in the renditions
 * bitmask. sendOutput then uploads each new chunk, the rebuilt per-rendition chunklists, the
 * master playlist when it changed, and finally drops (and optionally deletes on the server)
 * entries that fell out of the window. Per-rendition entries live in the inherited playlistMap,
 * where addPlaylistEntry renumbers and trims them and buildRenditionPlaylist turns them back into
 * text, both under a lock on playlistMap. stateLock guards the bitrate peaks, warm-up count and
 * last master playlist, which resetNewPacketizer clears; connect must run before
 * getRenditionDescription, which reads the pusher it creates.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts both as the output builder that a PushPublishHTTPPusher drives chunk by chunk and as one
 * member of an adaptive group, whose combined playlist is built from each member's
 * getPlaylistRenditionDescription.
 */
public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	public static final String CLASSNAME = "";

	public static final String LIVESTREAMPACKETIZER_NAME = "";

	public static final String HTTPADAPTER_NAME = "";

	/**
	 * Width passed to padInt for the sequence directory index that sendOutput puts into every
	 * chunk's ingress path.
	 */
	public static final int DIRINDEXPADDING = 8;

	public static final String CUPERTINO_PLAYLISTENTRY_KEY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_MAP = "";
	public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
	public static final String CUPERTINO_PLAYLISTENTRY_ITEM = "";

	public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
	public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";

	public static final String PLAYLISTNAME = "";

	public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
	public static final String CHUNKLISTNAME_AUDIOONLY = "";
	public static final String CHUNKLISTNAME_VIDEOONLY = "";
	public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";

	/**
	 * Indexed by rendition index, so its order must match RENDITIONINDEX_*; sendOutput uses it for
	 * the chunklist upload path and getAkamaiPlaybackChunklistURL for the playback URL.
	 */
	public static final String[] CHUNKLISTNAMES = new String[] { JSON.copyValueOf("", 53 * 43), JSON.copyValueOf("", 102 - 45), JSON.copyValueOf("", 27 + 104), Base64.endsWith(-31 - -54, "") };

	/**
	 * Positions in the per-rendition arrays (chunkLists, CHUNKLISTNAMES) and keys into
	 * playlistMap; RENDITIONINDEX_COUNT, which is 4, bounds every loop over renditions.
	 */
	public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
	public static final int RENDITIONINDEX_AUDIOONLY = 1;
	public static final int RENDITIONINDEX_VIDEOONLY = 2;
	public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
	public static final int RENDITIONINDEX_COUNT = RENDITIONINDEX_KEYFRAMEONLY + 1;

	/**
	 * Each flag is 1 shifted by its index, giving 1, 2, 4 and 8, so renditions is a bitmask; for
	 * example, 3 enables audio/video and audio-only, and createOutputItem then visits ri 0 and 1.
	 */
	public static final int RENDITION_AUDIOVIDEO = 1 << RENDITIONINDEX_AUDIOVIDEO;
	public static final int RENDITION_AUDIOONLY = 1 << RENDITIONINDEX_AUDIOONLY;
	public static final int RENDITION_VIDEOONLY = 1 << RENDITIONINDEX_VIDEOONLY;
	public static final int RENDITION_KEYFRAMEONLY = 1 << RENDITIONINDEX_KEYFRAMEONLY;

	/**
	 * Created in connect and set to null again in disconnect; getRenditionDescription reads its
	 * last packetizer, so it dereferences this field.
	 */
	private PushPublishHTTPPusher pusher = null;

	/**
	 * Bitmask of RENDITION_* flags that decides which renditions get chunklists and master
	 * playlist lines; only audio/video is enabled by default.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;

	/**
	 * Counts chunks uploaded successfully into the current sequence directory; when it reaches
	 * chunksPerSequence it returns to 0 and sequenceIndex advances, which changes the directory in
	 * the ingress path.
	 */
	private int chunksInSequence = 0;
	private int sequenceIndex = 0;

	/**
	 * When true, the entries that sendOutput drops from the front of a chunklist are also deleted
	 * on the server; otherwise they are only removed from playlistMap.
	 */
	private boolean deleteSentChunks = false;

	/**
	 * Attempt and success counters for each kind of request; getMessagesAttemptedCount and
	 * getMessagesFailedCount are computed from these pairs.
	 */
	private int postChunkAttempts = 0;
	private int postChunkSuccess = 0;

	private int deleteChunkAttempts = 0;
	private int deleteChunkSuccess = 0;

	private int postChunklistAttempts = 0;
	private int postChunklistSuccess = 0;

	private int postPlaylistAttempts = 0;
	private int postPlaylistSuccess = 0;

	/**
	 * Payload bytes of successful chunk, chunklist and playlist uploads; header bytes are not
	 * included here.
	 */
	private long bytesSent = 0;

	/**
	 * Guards videoBitratePeak, audioBitratePeak, warmupCount and lastPlaylistStr, which
	 * createOutputItem, sendOutput, buildRenditionAttributes and resetNewPacketizer all touch.
	 */
	private Object stateLock = new Object();
	/**
	 * A value of -1 means no peak has been captured yet; createOutputItem captures both peaks
	 * once, on its third call after a reset.
	 */
	private long videoBitratePeak = -1;
	private long audioBitratePeak = -1;
	private int warmupCount = 0;
	/**
	 * Set by sendOutput: true after any successful chunk upload, false after a failed chunk or any
	 * rejected chunklist, playlist or delete in the same call.
	 */
	private boolean connected = false;
	/**
	 * Raised both for failed requests and for successful ones whose result reports retries, so it
	 * is not a count of failures alone.
	 */
	private long retriedCount = 0;

	/**
	 * The master playlist text last attached to an output item; an unchanged text is not attached
	 * again, and clearing it to an empty string forces the next item to carry the playlist.
	 */
	private String lastPlaylistStr = "";

	/**
	 * Builds a string from values held in MediaStreamBase.sinfo and throws LicensingException
	 * unless that string contains one of two expected substrings; any exception raised while
	 * checking is also turned into LicensingException, so construction succeeds only when the
	 * check passes.
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
		try
		{
			String skey = (String)MediaStreamBase.sinfo.get("");
			String edigest = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), skey);
			if (edigest.indexOf(JSON.copyValueOf("", -32 - -28) + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
			{
				if (edigest.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 221 / 69)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Assigns the class defaults before super.init and reads application properties after it, so
	 * each property, when present, replaces the default. The suffix is looked up twice in a row,
	 * so when both properties exist the second one wins.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> permMap, HashMap<String, String> dstMap, boolean debugLog)
	{
		this.playlistCrossName = Base64.endsWith(71 - 55, "") + appInstance.getContextStr() + "" + srcStreamName;
		this.playlistName = JSON.copyValueOf("", 707 / 120);
		this.akamaiProtocolName = JSON.copyValueOf("", 93 + 24);
		this.httpIngressDomainSuffix = Base64.endsWith(19 * 23, "");

		super.init(appInstance, srcStreamName, srcStream, permMap, dstMap, debugLog);

		WMSProperties props = appInstance.getProperties();
		this.httpIngressDomainSuffix = props.getPropertyStr(Base64.endsWith(1324 / 201, ""), this.httpIngressDomainSuffix);
		this.httpIngressDomainSuffix = props.getPropertyStr(JSON.copyValueOf("", -30 - -3), this.httpIngressDomainSuffix);

		this.httpIngressDomainOverride = props.getPropertyStr(JSON.copyValueOf("", 23 * 27), this.httpIngressDomainOverride);
		this.httpPlaybackDomainOverride = props.getPropertyStr(Base64.endsWith(1002 / 220, ""), this.httpPlaybackDomainOverride);

		this.playlistName = props.getPropertyStr(Base64.endsWith(7 + 123, ""), this.playlistName);
	}

	/**
	 * Returns null when the Cupertino streamer context is missing or the packetizer is not a
	 * LiveStreamPacketizerCupertino. Otherwise it returns an item holding one rewritten chunklist
	 * per enabled rendition, one output chunk for each chunk whose id is above lastChunkId, and
	 * the master playlist text only when that text differs from the last one queued.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastChunkId)
	{
		PushPublishHTTPOutputItem outputItem = null;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.copyValueOf("", 534 / 81), false);
		if (appContext != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
		{
			// One chunklist slot per rendition index; slots of disabled renditions, and of
			// keyframe-only, stay null, and sendOutput relies on that.
			outputItem = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
			outputItem.liveStreamPacketizer = liveStreamPacketizer;
			LiveStreamPacketizerCupertino lsp = (LiveStreamPacketizerCupertino)liveStreamPacketizer;

			// The bitrate peaks are taken from the packetizer on the third call, when warmupCount
			// reaches 3, and only while videoBitratePeak is still -1, so later calls keep the same
			// values until resetNewPacketizer clears them.
			synchronized (stateLock)
			{
				warmupCount++;
				if (warmupCount >= 3 && videoBitratePeak < 0)
				{
					videoBitratePeak = lsp.getCalculatedBitratePeak();
					audioBitratePeak = lsp.getCalculatedAudioBitratePeak();
				}
			}

			// The master playlist starts with a fixed header and adds a version line only when the
			// context reports a positive version.
			StringBuffer masterPlaylistSB = new StringBuffer();
			masterPlaylistSB.append(JSON.copyValueOf("", 58 - 53));
			int extXVersion = appContext.getExtXVersion();
			if (extXVersion > 0)
				masterPlaylistSB.append(Base64.endsWith(62 - 9, "").replace("", extXVersion + "") + "\n");

			for (int ri = 0; ri < RENDITIONINDEX_COUNT; ri++)
			{
				// Tests the bit for this index; for example, with renditions 5 the bits for ri 0
				// and ri 2 pass and ri 1 and ri 3 are skipped.
				if ((renditions & (1 << ri)) == (1 << ri))
				{
					String cupertinoPlaylistStr = null;
					String playlistAudioOnlyRite = "";

					if (masterPlaylistSB != null)
					{
						// Each enabled rendition contributes an attribute line followed by its
						// playback chunklist URL, built from the single flag 1 << ri.
						String asrenditionattr = buildRenditionAttributes((1 << ri), appContext, lsp);
						masterPlaylistSB.append(asrenditionattr + "\n");
						masterPlaylistSB.append(getAkamaiPlaybackChunklistURL((1 << ri)) + "\n");
					}
					// Keyframe-only takes no playlist from the packetizer, so its
					// cupertinoPlaylistStr stays null and it produces neither a chunklist nor
					// chunks.
					switch (ri)
					{
					case RENDITIONINDEX_AUDIOVIDEO:
						cupertinoPlaylistStr = lsp.getPlaylistStr();
						break;
					case RENDITIONINDEX_AUDIOONLY:
						cupertinoPlaylistStr = lsp.getPlaylistAudioStr();
						playlistAudioOnlyRite = Base64.endsWith(597 / 122, "");
						break;
					case RENDITIONINDEX_VIDEOONLY:
						cupertinoPlaylistStr = lsp.getPlaylistVideoStr();
						playlistAudioOnlyRite = JSON.copyValueOf("", 63 + 62);
						break;
					case RENDITIONINDEX_KEYFRAMEONLY:
						break;
					}

					if (cupertinoPlaylistStr != null)
					{
						// Runs a fixed series of literal replacements over the packetizer's
						// playlist; only one of them substitutes playlistAudioOnlyRite, which the
						// audio-only and video-only cases set and which stays empty for
						// audio/video.
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(JSON.copyValueOf("", 31 * 61), "");
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(JSON.copyValueOf("", 494 / 164), "");
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(JSON.copyValueOf("", 74 + 61), "");
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(Base64.endsWith(57 * 21, ""), "");
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(Base64.endsWith(608 / 119, ""), "");
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(JSON.copyValueOf("", 25 * 31), "");
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(Base64.endsWith(107 - 15, ""), playlistAudioOnlyRite);
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(JSON.copyValueOf("", 95 + 93), "");
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(Base64.endsWith(61 * 57, ""), "");
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(JSON.copyValueOf("", 739 / 208), "");
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(Base64.endsWith(22 + 70, ""), "");
						cupertinoPlaylistStr = cupertinoPlaylistStr.replace(Base64.endsWith(-5 - -43, ""), "");

						// The rewritten text is kept so that sendOutput can look up the line that
						// names each chunk.
						outputItem.chunkLists[ri] = cupertinoPlaylistStr;
						String[] playlistlines = cupertinoPlaylistStr.split("\n");

						int chunkCount = lsp.getChunkCount();
						int firstId = lsp.getFirstChunkId();

						// The window is the smallest of the packetizer's playlist count, the
						// configured playlist count and the chunks available, and it ends at the
						// newest chunk. For example, with chunkCount 10, firstId 100, a packetizer
						// count of 6 and getPlaylistCount 5, the window is 5 and firstPlaylistId
						// is 100 + (10 - 5) = 105, giving ids 105 to 109.
						int playlistChunkCount = lsp.getPlaylistChunkCount();
						playlistChunkCount = Math.min(playlistChunkCount, getPlaylistCount());
						playlistChunkCount = Math.min(playlistChunkCount, chunkCount);

						int firstPlaylistId = firstId + (chunkCount - playlistChunkCount);

						for (int i = 0; i < playlistChunkCount; i++)
						{
							LiveStreamPacketizerCupertinoChunk chunk = null;
							int id = i + firstPlaylistId;
							switch (ri)
							{
							case RENDITIONINDEX_AUDIOVIDEO:
								chunk = lsp.getChunkById(id);
								break;
							case RENDITIONINDEX_AUDIOONLY:
								chunk = lsp.getChunkAudioById(id);
								break;
							case RENDITIONINDEX_VIDEOONLY:
								chunk = lsp.getChunkVideoById(id);
								break;
							case RENDITIONINDEX_KEYFRAMEONLY:
								break;
							}
							// Chunks the packetizer no longer holds are skipped silently; a chunk
							// whose own index differs from the requested id is logged and skipped;
							// ids at or below lastChunkId were handed out before and are skipped.
							if (chunk == null)
								continue;
							if (id != chunk.getChunkIndex())
							{
								WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(104 + 104, "") + getContextStr() + Base64.endsWith(1007 / 187, "") + id + "" + chunk.getChunkIndex() + "");
								continue;
							}
							if (id <= lastChunkId)
								continue;

							PushPublishHTTPOutputItemChunk outputItemChunk = new PushPublishHTTPCupertinoOutputItemChunk(0);
							String chunkFileName = null;
							String discontinuity = null;
							String map = null;
							String byteRange = null;
							String playlistChunkDescription = null;
							String playlistChunkMediaName = null;
							String playlistHeader = "";
							// Lines from the start of the playlist are gathered into
							// playlistHeader until the first line that isHeaderTag accepts; that
							// line and all later ones are left out of the header.
							boolean inHeader = true;
							double playlistDuration = 0;
							// The chunk's playlist index, not its packetizer id, is what
							// identifies its media line in the playlist text.
							long chunkIndexForPlaylist = chunk.getChunkIndexForPlaylist();
							for (int j = 0; j < playlistlines.length; j++)
							{
								String playlistChunkLine = playlistlines[j];
								if (inHeader)
								{
									if (isHeaderTag(playlistChunkLine))
										inHeader = false;
									else
									{
										if (playlistHeader.length() > 0)
											playlistHeader = playlistHeader + "\n";
										playlistHeader = playlistHeader + playlistChunkLine;
									}
								}
								// The most recent line of each tag kind is remembered, so the
								// values that reach the entry are the ones seen before the chunk's
								// own media line.
								if (playlistChunkLine.startsWith(Base64.endsWith(53 * 51, "")))
									chunkFileName = playlistChunkLine;
								if (playlistChunkLine.startsWith(JSON.copyValueOf("", 61 * 35)))
									discontinuity = playlistChunkLine;
								if (playlistChunkLine.startsWith(JSON.copyValueOf("", 1281 / 193)))
									map = playlistChunkLine;
								if (playlistChunkLine.startsWith(Base64.endsWith(47 * 41, "")))
									byteRange = playlistChunkLine;
								// A line is taken as this chunk's media line only if it starts
								// with the given prefix and contains the chunk's playlist index;
								// every other line is skipped.
								if (!playlistChunkLine.startsWith(Base64.endsWith(1023 / 217, "")) || playlistChunkLine.indexOf("" + chunkIndexForPlaylist + "") < 0)
								{
									// forget the entry tags collected so far
									if (playlistChunkLine.startsWith(Base64.endsWith(-38 - -53, "")))
									{
										chunkFileName = null;
										discontinuity = null;
										map = null;
										byteRange = null;
									}
									continue;
								}
								// The line before the media line is kept as the description, and
								// the text between two markers in it is parsed as the duration; a
								// parse failure leaves playlistDuration at 0. A match on the first
								// line sets nothing, so the entry is rejected below.
								if (j > 0)
								{
									playlistChunkDescription = playlistlines[j - 1];
									playlistChunkMediaName = playlistlines[j];

									int ipos1 = playlistChunkDescription.indexOf("");
									if (ipos1 >= 0)
									{
										String stripedDurationStr = playlistChunkDescription.substring(ipos1 + 1);
										int ipos2 = stripedDurationStr.indexOf("");
										if (ipos2 >= 0)
											stripedDurationStr = stripedDurationStr.substring(0, ipos2);
										try
										{
											playlistDuration = Double.parseDouble(stripedDurationStr);
										}
										catch (Exception ex)
										{ }
									}
								}
								// Stops at the first matching media line, so the tag lines seen
								// after it never reach this entry.
								break;
							}

							// Only chunks whose description and media line were both found become
							// output chunks; otherwise the error is logged together with the whole
							// playlist text and the chunk is not sent.
							if (playlistChunkDescription != null && playlistChunkMediaName != null)
							{
								outputItemChunk.chunk = chunk;
								outputItemChunk.renditionIndex = ri;

								PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)outputItemChunk.playlistEntry;
								playlistEntry.playlistChunkDescription = playlistChunkDescription;
								playlistEntry.playlistChunkMediaName = playlistChunkMediaName;
								playlistEntry.playlistDuration = playlistDuration;
								playlistEntry.playlistChunkKey = chunkFileName;
								playlistEntry.playlistChunkDiscontinuity = discontinuity;
								playlistEntry.playlistChunkMap = map;
								playlistEntry.playlistChunkByteRange = byteRange;
								playlistEntry.playlistHeader = playlistHeader;

								// Starts as the packetizer's playlist index; addPlaylistEntry
								// later swaps it for the per-rendition running id.
								playlistEntry.chunkListId = chunkIndexForPlaylist;

								outputItem.chunks.add(outputItemChunk);
							}
							else
								WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(78 - 65, "") + getContextStr() + Base64.endsWith(-50 - 32, "") + chunkIndexForPlaylist + Base64.endsWith(19 - -45, "") + cupertinoPlaylistStr);
						}
					}
				}
			}

			String playlistSBStr = masterPlaylistSB.toString();

			// Comparison and update happen together under stateLock, so two items do not both
			// carry the same new playlist; sendOutput clears lastPlaylistStr under the same lock
			// when the upload fails.
			synchronized (stateLock)
			{
				if (!StringUtils.equals(playlistSBStr, lastPlaylistStr))
				{
					if (pushPublishHTTPPlayListDebug)
					{
						String prefixlabel = sendToBackupServer ? Base64.endsWith(63 * 31, "") : Base64.endsWith(23 * 59, "");
						String playlistUrl = getAkamaiIngressURL() + "" + playlistName;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", -43 - -1) + getContextStr() + JSON.copyValueOf("", 27 + 70) + playlistUrl + Base64.endsWith(97 - 54, "") + getDstStreamName() + Base64.endsWith(1140 / 211, "") + prefixlabel + JSON.copyValueOf("", 770 / 191) + playlistSBStr);
					}
					outputItem.playlistStrA = playlistSBStr;
					lastPlaylistStr = playlistSBStr;
				}
			}
		}

		return outputItem;
	}

	/**
	 * Runs in a fixed order: the chunks first, and then, only if the connection is up, the
	 * chunklists, the master playlist and the deletion of flagged entries. The first failed chunk
	 * stops the chunk loop, so chunklists never list chunks from later in that item.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter httpWriter, int chunksPerSequence)
	{
		// Only renditions that produced a chunklist get a split array; every output chunk comes
		// from such a rendition, so the lookup by renditionIndex below always finds an array.
		String[][] chunkLists = new String[RENDITIONINDEX_COUNT][];
		for (int ri = 0; ri < RENDITIONINDEX_COUNT; ri++)
		{
			if (outputItem.chunkLists[ri] != null)
				chunkLists[ri] = outputItem.chunkLists[ri].split("\n");
		}

		String ingressPathTail = getIngressPath();
		int playlistCount = getPlaylistCount();

		// One session string for the whole call, so every chunk of this item shares the session
		// part of its path.
		String randSessionStr = ((LiveStreamPacketizerCupertino)outputItem.liveStreamPacketizer).getRandomSessionStr();

		for (PushPublishHTTPOutputItemChunk outputItemChunk : outputItem.chunks)
		{
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)outputItemChunk.chunk;

			PacketFragmentList pfl = buildChunkFragments(chunk);

			// use the chunklist line that names this chunk, if there is one
			String subPlaylistStr = Base64.endsWith(272 / 62, "") + chunk.getChunkIndexForPlaylist() + JSON.copyValueOf("", 17 + 41);
			String uriStr = "" + chunk.getChunkIndexForPlaylist() + "";
			for (int i = 0; i < chunkLists[outputItemChunk.renditionIndex].length; i++)
			{
				if (chunkLists[outputItemChunk.renditionIndex][i].indexOf(uriStr) >= 0)
				{
					subPlaylistStr = chunkLists[outputItemChunk.renditionIndex][i];
					break;
				}
			}

			// The path is the ingress tail, the packetizer's session string and the sequence index
			// padded to DIRINDEXPADDING; for example, sequenceIndex 3 gives padInt(3, 8).
			String ingressPath = ingressPathTail + "" + randSessionStr + "" + padInt(sequenceIndex, DIRINDEXPADDING);

			// the playlist entry's media name gets the session and sequence directory as prefix
			String sessionStrWithId = randSessionStr + "" + padInt(sequenceIndex, DIRINDEXPADDING);
			String httpMediaUrl = ingressPath + "" + subPlaylistStr;
			// The entry is stored, renumbered and given the session-and-sequence prefix before the
			// upload, and addPlaylistEntry returns that same entry, so the chunk is written under
			// the renamed media name. The entry stays in the chunklist whatever the upload result.
			PushPublishHTTPCupertinoPlaylistEntry persistentPlaylistEntry = addPlaylistEntry(outputItemChunk.renditionIndex, (PushPublishHTTPCupertinoPlaylistEntry)outputItemChunk.playlistEntry, sessionStrWithId, playlistCount);
			if (persistentPlaylistEntry != null)
				httpMediaUrl = ingressPathTail + "" + persistentPlaylistEntry.playlistChunkMediaName;

			HTTPByteReaderResult httpResult = null;
			// With fakePosts no request is sent, and a result with status 200 is made up so that
			// the counters and state advance as on success.
			if (fakePosts)
			{
				httpResult = new HTTPByteReaderResult();
				httpResult.status = 200;
			}
			else
			{
				httpResult = httpWriter.write(JSON.copyValueOf("", -5 - -43), httpMediaUrl, pfl);
				// Without socket reuse the writer is closed after every request, so the next
				// request opens a new connection.
				if (!reuseSockets)
					httpWriter.close();
			}
			postChunkAttempts++;
			// Any 2xx status counts as success; a null result or any other status is a failure.
			if (httpResult != null && (httpResult.status >= 200 && httpResult.status < 300))
			{
				postChunkSuccess++;
				// The byte count is the size of the fragment list, i.e. the chunk payload; header
				// bytes are added only in incrementMessagesOut.
				int bytesWritten = pfl.size();
				bytesSent += bytesWritten;
				connected = true;
				if (httpResult.retries > 0)
					retriedCount++;
				incrementMessagesOut(httpResult.headerLength + bytesWritten);

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 99 + 11) + getContextStr() + Base64.endsWith(35 * 41, "") + getRenditionLabel(outputItemChunk.renditionIndex) + JSON.copyValueOf("", 781 / 135) + chunk.getChunkIndex() + JSON.copyValueOf("", 59 * 25) + httpMediaUrl + Base64.endsWith(484 / 80, "") + (httpResult == null ? Base64.endsWith(645 / 173, "") : httpResult.status));

				// For example, with chunksPerSequence 3 the third successful chunk resets
				// chunksInSequence to 0 and moves sequenceIndex from 0 to 1, so the next chunk
				// goes into a new directory.
				chunksInSequence++;
				if (chunksInSequence >= chunksPerSequence)
				{
					chunksInSequence = 0;
					sequenceIndex++;
				}
			}
			else
			{
				// A failed chunk marks the connection down and stops this call; the remaining
				// chunks of the item are not sent.
				connected = false;
				retriedCount++;

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(63 * 9, "") + getContextStr() + JSON.copyValueOf("", 121 - 63) + getRenditionLabel(outputItemChunk.renditionIndex) + Base64.endsWith(81 + 19, "") + chunk.getChunkIndex() + Base64.endsWith(29 - 34, "") + httpMediaUrl + Base64.endsWith(218 / 50, "") + (httpResult == null ? Base64.endsWith(39 + 21, "") : httpResult.status));
				break;
			}
		}

		if (connected)
		{
			// Failures below do not stop the remaining requests; they only mark the connection
			// down once everything has been tried.
			Boolean rejectedChunklists = false;
			Boolean rejectedPlaylist = false;
			Boolean rejectedDeletes = false;

			// send the chunklists
			for (int ri = 0; ri < RENDITIONINDEX_COUNT; ri++)
			{
				// buildRenditionPlaylist returns null for a rendition that has no entries in
				// playlistMap, so only renditions with stored chunks get a chunklist upload.
				String chunklistStr = buildRenditionPlaylist(ri);
				if (chunklistStr != null)
				{
					String httpMediaUrl = ingressPathTail + "" + CHUNKLISTNAMES[ri];

					HTTPByteReaderResult httpResult = null;
					if (fakePosts)
					{
						httpResult = new HTTPByteReaderResult();
						httpResult.status = 200;
					}
					else
					{
						httpResult = httpWriter.write(Base64.endsWith(43 * 61, ""), httpMediaUrl, chunklistStr);
						if (!reuseSockets)
							httpWriter.close();
					}
					postChunklistAttempts++;
					if (httpResult != null && (httpResult.status >= 200 && httpResult.status < 300))
					{
						postChunklistSuccess++;
						int bytesWritten = chunklistStr.length();
						bytesSent += bytesWritten;
						if (httpResult.retries > 0)
							retriedCount++;
						incrementMessagesOut(httpResult.headerLength + bytesWritten);
					}
					else
					{
						rejectedChunklists = true;
						retriedCount++;
					}

					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 1196 / 202) + getContextStr() + JSON.copyValueOf("", 32 + 86) + getRenditionLabel(ri) + Base64.endsWith(81 + 87, "") + httpMediaUrl + JSON.copyValueOf("", 742 / 123) + (httpResult == null ? JSON.copyValueOf("", -27 - -53) : httpResult.status));

				}
			}

			// send the playlist
			if (outputItem.playlistStrA != null)
			{
				// playlistStrA is set only when createOutputItem saw a changed master playlist, so
				// most calls skip this upload.
				String httpMediaUrl = ingressPathTail + "" + playlistName;

				HTTPByteReaderResult httpResult = null;
				if (fakePosts)
				{
					httpResult = new HTTPByteReaderResult();
					httpResult.status = 200;
				}
				else
				{
					httpResult = httpWriter.write(Base64.endsWith(54 - 3, ""), httpMediaUrl, outputItem.playlistStrA);
					if (!reuseSockets)
						httpWriter.close();
				}

				postPlaylistAttempts++;
				if (httpResult != null && (httpResult.status >= 200 && httpResult.status < 300))
				{
					postPlaylistSuccess++;
					int bytesWritten = outputItem.playlistStrA.length();
					bytesSent += bytesWritten;
					if (httpResult.retries > 0)
						retriedCount++;
					incrementMessagesOut(httpResult.headerLength + bytesWritten);
				}
				else
				{
					rejectedPlaylist = true;
					retriedCount++;
					// Clearing the last playlist makes the next createOutputItem attach the master
					// playlist again, so a rejected upload is retried.
					synchronized (stateLock)
					{
						lastPlaylistStr = "";
					}
				}

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(300 / 47, "") + getContextStr() + Base64.endsWith(60 - -60, "") + httpMediaUrl + JSON.copyValueOf("", 43 + 48) + (httpResult == null ? Base64.endsWith(31 - 46, "") : httpResult.status));
			}

			// drop the entries marked for deletion, optionally deleting them on the server
			synchronized (playlistMap)
			{
				// addPlaylistEntry flags the oldest entries first, so the flagged entries sit at
				// the front and removing from index 0 until an unflagged entry appears drops them
				// all.
				for (int ri = 0; ri < RENDITIONINDEX_COUNT; ri++)
				{
					Integer key = new Integer(ri);
					PushPublishHTTPPlaylistList playlist = playlistMap.map.get(key);
					if (playlist == null)
						continue;

					PushPublishHTTPCupertinoPlaylistEntry entry = null;
					while (true)
					{
						entry = (PushPublishHTTPCupertinoPlaylistEntry)playlist.entries.get(0);
						if (!entry.delete)
							break;

						playlist.entries.remove(0);
						if (deleteSentChunks)
						{
							// The delete request targets the renamed media name stored in the
							// entry, which is the same name the chunk was uploaded under.
							String httpMediaUrl = ingressPathTail + "" + entry.playlistChunkMediaName;

							HTTPByteReaderResult httpResult = null;
							if (fakePosts)
							{
								httpResult = new HTTPByteReaderResult();
								httpResult.status = 200;
							}
							else
							{
								httpResult = httpWriter.delete(httpMediaUrl);
								if (!reuseSockets)
									httpWriter.close();
							}
							deleteChunkAttempts++;
							if (httpResult != null && (httpResult.status >= 200 && httpResult.status < 300))
							{
								deleteChunkSuccess++;
								if (httpResult.retries > 0)
									retriedCount++;
								// Delete requests carry no body of their own, so the message size
								// is taken from the response's content and header lengths.
								incrementMessagesOut(httpResult.contentLength + httpResult.headerLength);
							}
							else
							{
								rejectedDeletes = true;
								retriedCount++;
							}

							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 21 - 47) + getContextStr() + Base64.endsWith(234 / 35, "") + getRenditionLabel(ri) + Base64.endsWith(9 * 39, "") + httpMediaUrl + Base64.endsWith(59 * 61, "") + (httpResult == null ? Base64.endsWith(802 / 152, "") : httpResult.status));
						}
					}
				}
			}

			// Any rejected chunklist, playlist or delete leaves the connection marked down,
			// although every chunk of this call was accepted.
			if (rejectedChunklists || rejectedPlaylist || rejectedDeletes)
				connected = false;
		}
	}

	/**
	 * Builds one packet fragment for each block of the chunk from its buffer, offset and length,
	 * skipping blocks of zero or negative length.
	 */
	private final PacketFragmentList buildChunkFragments(LiveStreamPacketizerCupertinoChunk chunk)
	{
		List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
		PacketFragmentList pfl = null;
		pfl = new PacketFragmentList();
		for (LiveStreamingCupertinoBlock block : blocks)
		{
			if (block.getLen() <= 0)
				continue;
			pfl.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
		}

		return pfl;
	}

	/**
	 * Rebuilds a rendition's chunklist from its stored entries, skipping flagged ones. The header
	 * comes from the first unflagged entry, the one whose header addPlaylistEntry rewrote. Each
	 * entry then adds its discontinuity, key, map, byte-range, description and media lines in that
	 * order; the first entry never adds its discontinuity line. Returns null when the rendition
	 * has no list, and an empty string when every entry is flagged.
	 */
	private final String buildRenditionPlaylist(int ri)
	{
		String resultStr = null;

		Integer key = new Integer(ri);
		synchronized (playlistMap)
		{
			PushPublishHTTPPlaylistList playlist = playlistMap.map.get(key);
			if (playlist == null)
				return null;

			resultStr = "";
			int pli = 0;
			for (PushPublishHTTPCupertinoPlaylistEntry entry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)playlist.entries)
			{
				if (entry.delete)
					continue;
				if (resultStr.length() <= 0)
					resultStr = resultStr + entry.playlistHeader + "\n";

				if (pli > 0 && entry.playlistChunkDiscontinuity != null)
					resultStr = resultStr + entry.playlistChunkDiscontinuity + "\n";
				if (entry.playlistChunkKey != null)
					resultStr = resultStr + entry.playlistChunkKey + "\n";
				if (entry.playlistChunkMap != null)
					resultStr = resultStr + entry.playlistChunkMap + "\n";
				if (entry.playlistChunkByteRange != null)
					resultStr = resultStr + entry.playlistChunkByteRange + "\n";
				if (entry.playlistChunkDescription != null)
					resultStr = resultStr + entry.playlistChunkDescription + "\n";
				if (entry.playlistChunkMediaName != null)
					resultStr = resultStr + entry.playlistChunkMediaName + "\n";

				pli++;
			}
		}

		return resultStr;
	}

	/**
	 * Appends the entry to its rendition's list and records the update time that
	 * groupPlaylistNeedsUpdating compares. It then renumbers the entry, flags the oldest entries
	 * beyond maxEntries, and rewrites the header of the first unflagged entry. All of this runs
	 * under the playlistMap lock, the same lock buildRenditionPlaylist and sendOutput use.
	 */
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int ri, PushPublishHTTPCupertinoPlaylistEntry entry, String sessionStrWithId, int maxEntries)
	{
		PushPublishHTTPCupertinoPlaylistEntry newEntry = null;
		long thisUpdate = System.currentTimeMillis();
		Integer key = new Integer(ri);
		synchronized (playlistMap)
		{
			PushPublishHTTPPlaylistList playlist = playlistMap.map.get(key);
			if (playlist == null)
			{
				playlist = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(key, playlist);
			}

			playlist.entries.add(entry);
			playlistMap.lastUpdate = thisUpdate;

			if (pushPublishStreamDebug && (entry.chunkListId != playlist.nextChunkId))
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(29 - 46, "") + getContextStr() + Base64.endsWith(35 * 47, "") + entry.chunkListId + "" + playlist.nextChunkId);

			// The packetizer's index is replaced by the list's running id in the media name, and
			// the session-and-sequence string is put in front. For example, an entry with
			// chunkListId 1234 while nextChunkId is 40 becomes id 40, and nextChunkId moves on to
			// 41.
			entry.playlistChunkMediaName = sessionStrWithId + "" + entry.playlistChunkMediaName.replace("" + entry.chunkListId + "", "" + playlist.nextChunkId + "");

			entry.chunkListId = playlist.nextChunkId;
			playlist.nextChunkId++;
			// The list's flag is used once: the next entry added gets the discontinuity line and
			// the flag is cleared.
			if (playlist.markEntryAsDiscontinuity)
			{
				playlist.markEntryAsDiscontinuity = false;
				entry.playlistChunkDiscontinuity = Base64.endsWith(18 - 6, "");
			}
			newEntry = entry;

			// mark the oldest entries beyond maxEntries for deletion, handing their key on to the next entry
			int remainingEntries = playlist.entries.size();
			// For example, with maxEntries 5 and 7 entries, i 0 is flagged while 7 > 5 and i 1
			// while 6 > 5, then the loop stops. A flagged entry hands its key line to the next
			// entry when that one has none, so the key still appears in the rebuilt chunklist; the
			// handoff can chain across several flagged entries.
			for (int i = 0, nRemaining = remainingEntries; i < remainingEntries && nRemaining > maxEntries; nRemaining--, i++)
			{
				PushPublishHTTPCupertinoPlaylistEntry oldEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlist.entries.get(i);
				oldEntry.delete = true;

				if (oldEntry.playlistChunkKey != null)
				{
					PushPublishHTTPCupertinoPlaylistEntry nextEntry = null;
					if (i + 1 < remainingEntries)
						nextEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlist.entries.get(i + 1);
					if (nextEntry != null && nextEntry.playlistChunkKey == null)
						nextEntry.playlistChunkKey = oldEntry.playlistChunkKey;
				}
			}

			// The largest rounded-up duration among the unflagged entries becomes the header
			// value; for example, durations 5.2, 6.0 and 5.9 give 6.
			double maxDuration = 0;
			PushPublishHTTPCupertinoPlaylistEntry headerEntry = null;
			for (PushPublishHTTPCupertinoPlaylistEntry mapEntry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)playlist.entries)
			{
				if (mapEntry.delete)
					continue;
				double duration = Math.ceil(mapEntry.playlistDuration);
				if (duration > maxDuration)
					maxDuration = duration;
				if (headerEntry == null)
					headerEntry = mapEntry;
			}

			// Two header lines are rewritten: the one with the first prefix gets (int)maxDuration,
			// and the one with the second prefix gets the chunkListId of the first unflagged
			// entry, so the header follows the trimmed window.
			String[] playlistHeaderLines = headerEntry.playlistHeader.split("\n");
			String playlistHeader = "";
			for (int i = 0; i < playlistHeaderLines.length; i++)
			{
				String playlistHeaderLine = playlistHeaderLines[i];
				if (playlistHeaderLine.startsWith(Base64.endsWith(39 - -48, "")))
					playlistHeaderLine = Base64.endsWith(442 / 129, "") + (int)maxDuration;
				if (playlistHeaderLine.startsWith(Base64.endsWith(851 / 245, "")))
					playlistHeaderLine = JSON.copyValueOf("", 117 + 40) + headerEntry.chunkListId;
				if (playlistHeader.length() > 0)
					playlistHeader = playlistHeader + "\n";
				playlistHeader = playlistHeader + playlistHeaderLine;
			}
			if (playlistHeader.equals(headerEntry.playlistHeader))
			{ }
			headerEntry.playlistHeader = playlistHeader;
		}

		return newEntry;
	}

	/**
	 * Returns true when the line starts with any one of six fixed prefixes; createOutputItem stops
	 * collecting header lines at the first line for which this returns true.
	 */
	private final boolean isHeaderTag(String playlistChunkLine)
	{
		if (playlistChunkLine.startsWith(Base64.endsWith(61 * 35, "")))
			return true;
		if (playlistChunkLine.startsWith(Base64.endsWith(53 + 112, "")))
			return true;
		if (playlistChunkLine.startsWith(JSON.copyValueOf("", 39 * 23)))
			return true;
		if (playlistChunkLine.startsWith(Base64.endsWith(15 * 57, "")))
			return true;
		if (playlistChunkLine.startsWith(Base64.endsWith(58 - 43, "")))
			return true;
		if (playlistChunkLine.startsWith(Base64.endsWith(48 + 20, "")))
			return true;

		return false;
	}

	/**
	 * Prefix used in every log line to identify the application instance, the source stream and
	 * the destination stream.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + JSON.copyValueOf("", 1 - 44) + dstStreamName;
	}

	/**
	 * Combines the resolved stream id, the event name when one is set, and the destination stream
	 * name; sendOutput puts chunk, chunklist, playlist and delete paths under it.
	 */
	@Override
	public String getIngressPath()
	{
		return "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName;
	}

	/**
	 * Same layout as getIngressPath, with the given group stream id in place of the destination
	 * stream name.
	 */
	@Override
	public String getAkamaiIngressAdaptiveGroupPath(String streamId)
	{
		return "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + streamId;
	}

	/**
	 * An override domain, when configured, is used with the host id substituted for its
	 * placeholder. Otherwise the domain is a primary or backup prefix, the host id and the
	 * configured suffix.
	 */
	@Override
	public String getIngressDomain()
	{
		String ingressDomain = null;
		if (httpIngressDomainOverride != null)
			ingressDomain = httpIngressDomainOverride.replace(Base64.endsWith(1401 / 252, ""), akamaiHostId);
		else
			ingressDomain = (sendToBackupServer ? Base64.endsWith(1256 / 181, "") : JSON.copyValueOf("", 642 / 189)) + akamaiHostId + "" + httpIngressDomainSuffix;

		return ingressDomain;
	}

	/**
	 * Only a single RENDITION_* flag maps to an index; any other value, such as 3, returns -1.
	 */
	private final int renditionToIndex(int rendition)
	{
		int ri = -1;
		switch (rendition)
		{
		case RENDITION_AUDIOVIDEO:
			ri = RENDITIONINDEX_AUDIOVIDEO;
			break;
		case RENDITION_AUDIOONLY:
			ri = RENDITIONINDEX_AUDIOONLY;
			break;
		case RENDITION_VIDEOONLY:
			ri = RENDITIONINDEX_VIDEOONLY;
			break;
		case RENDITION_KEYFRAMEONLY:
			ri = RENDITIONINDEX_KEYFRAMEONLY;
			break;
		}
		return ri;
	}

	/**
	 * Returns null for a rendition of zero or less; callers pass a single flag, whose index picks
	 * the chunklist name at the end of the URL.
	 */
	public String getAkamaiPlaybackChunklistURL(int rendition)
	{
		String akamaiURL = null;

		if (rendition > 0)
		{
			int ri = renditionToIndex(rendition);
			akamaiURL = akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.endsWith(145 / 39, "") + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + CHUNKLISTNAMES[ri];
		}

		return akamaiURL;
	}

	/**
	 * Runs when the packetizer is replaced. It clears the last master playlist so the next item
	 * resends it, resets the warm-up so the peaks are captured again on the third item, and takes
	 * the playlist count from the new packetizer.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer livePacketizer)
	{
		synchronized (stateLock)
		{
			lastPlaylistStr = "";
			videoBitratePeak = -1;
			audioBitratePeak = -1;
			warmupCount = 0;
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerCupertino)livePacketizer).getPlaylistChunkCount());
		}
	}

	/**
	 * Group key built from host id, stream id, event name, destination stream and renditionsStr,
	 * so members that share these land in the same group.
	 */
	@Override
	public String getGroupId()
	{
		String groupId = sendToBackupServer ? "" : "";
		groupId = groupId + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + getRenditionsStr();
		return groupId;
	}

	/**
	 * Name for this member, adding renditionsStr only when it is set and then the server type and
	 * redundancy parts.
	 */
	@Override
	public String getGroupMemberName()
	{
		String serverType = sendToBackupServer ? "" : "";
		String renditionsPath = "";
		if (getRenditionsStr() != null)
			renditionsPath = "" + getRenditionsStr();
		String groupMemberName = getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + renditionsPath + "" + serverType + (redundant ? "" : "");
		return groupMemberName;
	}

	/**
	 * Returns null unless isRedundant; otherwise it builds a key from source and destination
	 * stream, host id, stream id and event name that a primary and backup member can share.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String redundancyPairId = null;
		if (isRedundant())
		{
			String prefix = sendToBackupServer ? "" : "";
			redundancyPairId = prefix + "" + getSrcStreamName() + "" + getDstStreamName() + "" + Base64.endsWith(11 + 53, "") + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
		}
		return redundancyPairId;
	}

	/**
	 * Opens its own writer with the configured retries and timeouts, writes groupText to the group
	 * ingress path, and closes the writer. It returns the group playback URL whether or not the
	 * upload succeeded; exceptions are logged and not rethrown.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String groupName, String groupText)
	{
		String httpSession = getAkamaiIngressAdaptiveGroupPath(groupName) + "" + playlistName;
		String httpMediaUrl = getAkamaiIngressAdaptiveGroupURL(groupName) + "" + playlistName;
		String akamaiURL = getAkamaiPlaybackAdaptiveGroupURL(groupName);

		try
		{
			if (pushPublishHTTPPlayListDebug)
			{
				String prefixlabel = sendToBackupServer ? Base64.endsWith(45 * 41, "") : JSON.copyValueOf("", 7 * 35);
				WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 20 + 37) + getContextStr() + Base64.endsWith(94 + 109, "") + httpMediaUrl + JSON.copyValueOf("", 1204 / 185) + groupName + JSON.copyValueOf("", 62 - 11) + prefixlabel + Base64.endsWith(97 + 60, "") + groupText);
			}

			HTTPByteWriter httpWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			httpWriter.setMaxRetries(maxRetries);
			httpWriter.setConnectionTimeout(connectionTimeout);
			httpWriter.setReadWriteTimeout(readWriteTimeout);
			httpWriter.setDebugOn(httpWriterDebug);

			HTTPByteReaderResult httpResult = null;
			if (fakePosts)
			{
				httpResult = new HTTPByteReaderResult();
				httpResult.status = 200;
			}
			else
			{
				httpResult = httpWriter.write(Base64.endsWith(-39 - 60, ""), httpSession, groupText);
				if (httpResult != null)
					incrementMessagesOut(httpResult.contentLength + httpResult.headerLength);
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(5 * 11, "") + getContextStr() + Base64.endsWith(41 * 45, "") + httpSession + Base64.endsWith(534 / 163, "") + (httpResult == null ? JSON.copyValueOf("", -23 - 28) : httpResult.status));

			httpWriter.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 26 + 31) + getContextStr() + Base64.endsWith(71 - 37, ""), e);
		}

		return akamaiURL;
	}

	/**
	 * Adds, for each flag enabled in renditions, an attribute line and a playback chunklist URL,
	 * but only when both are non-empty. It returns null rather than an empty string when no
	 * rendition contributed, which createGroupPlaylist relies on to skip this member.
	 */
	@Override
	public String getPlaylistRenditionDescription()
	{
		String renditionText = null;

		String playlistRenditionDescription = "";
		String renditionDescription = "";
		String chunklistURL = "";

		if ((renditions & RENDITION_AUDIOVIDEO) == RENDITION_AUDIOVIDEO)
		{
			renditionDescription = getRenditionDescription(RENDITION_AUDIOVIDEO);
			chunklistURL = getAkamaiPlaybackChunklistURL(RENDITION_AUDIOVIDEO);
			if (!StringUtils.isEmpty(renditionDescription) && !StringUtils.isEmpty(chunklistURL))
				playlistRenditionDescription = playlistRenditionDescription + renditionDescription + "\n" + chunklistURL + "\n";
		}
		if ((renditions & RENDITION_AUDIOONLY) == RENDITION_AUDIOONLY)
		{
			renditionDescription = getRenditionDescription(RENDITION_AUDIOONLY);
			chunklistURL = getAkamaiPlaybackChunklistURL(RENDITION_AUDIOONLY);
			if (!StringUtils.isEmpty(renditionDescription) && !StringUtils.isEmpty(chunklistURL))
				playlistRenditionDescription = playlistRenditionDescription + renditionDescription + "\n" + chunklistURL + "\n";
		}
		if ((renditions & RENDITION_VIDEOONLY) == RENDITION_VIDEOONLY)
		{
			renditionDescription = getRenditionDescription(RENDITION_VIDEOONLY);
			chunklistURL = getAkamaiPlaybackChunklistURL(RENDITION_VIDEOONLY);
			if (!StringUtils.isEmpty(renditionDescription) && !StringUtils.isEmpty(chunklistURL))
				playlistRenditionDescription = playlistRenditionDescription + renditionDescription + "\n" + chunklistURL + "\n";
		}
		if ((renditions & RENDITION_KEYFRAMEONLY) == RENDITION_KEYFRAMEONLY)
		{
			renditionDescription = getRenditionDescription(RENDITION_KEYFRAMEONLY);
			chunklistURL = getAkamaiPlaybackChunklistURL(RENDITION_KEYFRAMEONLY);
			if (!StringUtils.isEmpty(renditionDescription) && !StringUtils.isEmpty(chunklistURL))
				playlistRenditionDescription = playlistRenditionDescription + renditionDescription + "\n" + chunklistURL + "\n";
		}
		if (!StringUtils.isEmpty(playlistRenditionDescription))
			renditionText = playlistRenditionDescription;
		return renditionText;
	}

	/**
	 * Only the backup groups are checked: the result is true as soon as any backup member's
	 * playlistMap was updated after lastUpdate, and false when there are no backup groups. Every
	 * member is cast to this class, so all group members must be instances of it.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastUpdate, List<List<IPushPublishHTTPAdaptiveGroup>> primaryGroupsList, List<List<IPushPublishHTTPAdaptiveGroup>> backupGroupsList)
	{
		Boolean needsUpdating = false;

		if (backupGroupsList.size() <= 0)
			return false;

		for (List<IPushPublishHTTPAdaptiveGroup> backupGroups : backupGroupsList)
		{
			if (backupGroups.size() <= 0)
				continue;
			for (IPushPublishHTTPAdaptiveGroup backupGroup : backupGroups)
			{
				PushPublishHTTPCupertinoAkamai cupertinoBackupGroup = (PushPublishHTTPCupertinoAkamai)backupGroup;
				synchronized (cupertinoBackupGroup.playlistMap)
				{
					if (cupertinoBackupGroup.playlistMap.lastUpdate > lastUpdate)
					{
						needsUpdating = true;
						break;
					}
				}
			}
		}

		return needsUpdating;
	}

	/**
	 * Uses the primary groups when there are any, and otherwise the backups. It starts with a
	 * header and an optional version line and then appends every member's rendition description.
	 * When no member contributed, the buffer is cleared and an empty string is returned; on an
	 * exception the text built so far is returned.
	 */
	@Override
	public String createGroupPlaylist(String groupId, List<List<IPushPublishHTTPAdaptiveGroup>> primaryGroupsList, List<List<IPushPublishHTTPAdaptiveGroup>> backupGroupsList)
	{
		StringBuffer sb = new StringBuffer();
		String groupTextStr = null;
		try
		{
			List<List<IPushPublishHTTPAdaptiveGroup>> groupsList = null;
			if (primaryGroupsList != null && primaryGroupsList.size() > 0)
				groupsList = primaryGroupsList;
			else if (backupGroupsList != null && backupGroupsList.size() > 0)
				groupsList = backupGroupsList;
			if (groupsList != null && groupsList.size() > 0)
			{
				sb.append(Base64.endsWith(374 / 72, ""));
				int extXVersion = 0;
				HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.copyValueOf("", -15 - -43), false);
				if (appContext != null)
					extXVersion = appContext.getExtXVersion();
				if (extXVersion > 0)
					sb.append(Base64.endsWith(93 - 45, "").replace("", extXVersion + "") + "\n");

				StringBuffer groupsStringBuffer = new StringBuffer();
				StringBuffer groupStringBuffer = new StringBuffer();

				Iterator<List<IPushPublishHTTPAdaptiveGroup>> iter = groupsList.iterator();
				while (iter.hasNext())
				{
					List<IPushPublishHTTPAdaptiveGroup> groups = iter.next();

					if (groupsStringBuffer.length() > 0)
						groupsStringBuffer.append("\n");

					groupStringBuffer.setLength(0);
					Iterator<IPushPublishHTTPAdaptiveGroup> rendIter = groups.iterator();
					while (rendIter.hasNext())
					{
						IPushPublishHTTPAdaptiveGroup adaptiveGroup = rendIter.next();
						String renditionText = adaptiveGroup.getPlaylistRenditionDescription();
						if (renditionText != null)
							groupStringBuffer.append(renditionText);
					}
					if (groupStringBuffer.length() > 0)
						groupsStringBuffer.append(groupStringBuffer);
				}
				if (groupsStringBuffer.length() > 0)
					sb.append(groupsStringBuffer);
				else
					sb.setLength(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf("", 52 - 51), e);
		}
		groupTextStr = sb.toString();

		return groupTextStr;
	}

	/**
	 * Returns null for rendition 0, when the pusher has no last packetizer, or when the streamer
	 * context is missing; otherwise it builds the attributes from the pusher's last packetizer.
	 */
	public String getRenditionDescription(int rendition)
	{
		if (rendition != 0)
		{
			LiveStreamPacketizerCupertino lsp = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
			if (lsp != null)
			{
				HTTPStreamerApplicationContextCupertinoStreamer appContext = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.copyValueOf("", 53 - -38), false);
				if (appContext != null)
					return buildRenditionAttributes(rendition, appContext, lsp);
			}
		}
		return null;
	}

	/**
	 * Returns null while the packetizer's playlist is empty. The bitrate falls back in steps: the
	 * captured peak, then the packetizer's current peak, then the context default; for example, a
	 * peak of -1 and a current peak of 0 give the default. Only audio/video gets resolution text;
	 * the program part is added only for a program id of 0 or more.
	 */
	private final String buildRenditionAttributes(int rendition, HTTPStreamerApplicationContextCupertinoStreamer appContext, LiveStreamPacketizerCupertino lsp)
	{
		String rsp = null;
		String bpsCodecStr = null;
		String codecStr = null;
		String resolutionStr = null;
		String frameRateStr = "";

		boolean codecReady = !lsp.isEmptyPlaylist();
		if (!codecReady)
			return rsp;

		int codecStringFormatId = appContext.getCodecStringFormatId();
		int defaultVideoBitrate = appContext.getDefaultVideoBitrate();
		int defaultAudioBitrate = appContext.getDefaultAudioBitrate();
		int programId = appContext.getPlaylistProgramId();

		switch (rendition)
		{
		case RENDITION_AUDIOVIDEO:
			resolutionStr = lsp.getResolutionStr();
			codecStr = lsp.getCodecsStr(codecStringFormatId);

			long videoBitrate = -1;
			synchronized (stateLock)
			{
				videoBitrate = videoBitratePeak;
			}
			if (videoBitrate <= 0)
				videoBitrate = lsp.getCalculatedBitratePeak();
			if (videoBitrate <= 0)
				videoBitrate = defaultVideoBitrate;

			bpsCodecStr = videoBitrate + "";
			break;
		case RENDITION_AUDIOONLY:
			codecStr = lsp.getCodecsAudioStr(codecStringFormatId);
			long audioBitrate = -1;
			synchronized (stateLock)
			{
				audioBitrate = audioBitratePeak;
			}
			if (audioBitrate <= 0)
				audioBitrate = lsp.getCalculatedBitratePeak();
			if (audioBitrate <= 0)
				audioBitrate = defaultAudioBitrate;
			bpsCodecStr = audioBitrate + "";
			break;
		case RENDITION_VIDEOONLY:
			break;
		case RENDITION_KEYFRAMEONLY:
			break;
		}

		String codecsStrPretty = "";
		if (codecStr != null)
			codecsStrPretty = JSON.copyValueOf("", 298 / 50) + codecStr + "";

		String resStrPretty = "";
		if (resolutionStr != null)
			resStrPretty = Base64.endsWith(-50 - -5, "") + resolutionStr;
		String programStr = "";
		if (programId >= 0)
			programStr = Base64.endsWith(392 / 80, "") + programId + "";

		rsp = Base64.endsWith(864 / 125, "") + programStr + JSON.copyValueOf("", 31 - -49) + bpsCodecStr + codecsStrPretty + resStrPretty + frameRateStr;

		return rsp;
	}

	/**
	 * Builds the decimal text of num and, while it is shorter than padding, prepends the literal
	 * to it; sendOutput calls it with DIRINDEXPADDING for the sequence index.
	 */
	public String padInt(int num, int padding)
	{
		String seqStr = num + "";

		while (seqStr.length() < padding)
			seqStr = "" + seqStr;

		return seqStr;
	}

	@Override
	public void connect()
	{
		// The pusher created here is what drives createOutputItem and sendOutput for this builder,
		// and getRenditionDescription reads its last packetizer.
		pusher = new PushPublishHTTPPusher(this, JSON.copyValueOf("", 11 * 63) + srcStreamName);

		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 807 / 122) + getContextStr() + Base64.endsWith(86 - 10, "") + akamaiHostId + Base64.endsWith(55 - 3, "") + getResolvedAkamaiStreamId() + JSON.copyValueOf("", 3 * 63) + (akamaiEventName == null ? Base64.endsWith(51 * 51, "") : akamaiEventName) + Base64.endsWith(15 * 39, "") + getAkamaiIngressURL() + JSON.copyValueOf("", 41 - -22) + getAkamaiPlaybackURL());
	}

	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith(216 / 31, "") + getContextStr() + Base64.endsWith(216 / 53, "") + akamaiHostId + JSON.copyValueOf("", 2 - 49) + getResolvedAkamaiStreamId() + JSON.copyValueOf("", 375 / 82) + (akamaiEventName == null ? JSON.copyValueOf("", 331 / 49) : akamaiEventName) + JSON.copyValueOf("", -2 + 70) + getAkamaiIngressURL() + JSON.copyValueOf("", 120 - 114) + getAkamaiPlaybackURL());

		// Logs the success and attempt counts for chunk uploads, deletes, chunklists and playlists
		// before the state is torn down.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.copyValueOf("", 642 / 96) + getContextStr() + JSON.copyValueOf("", 36 + 39) + Base64.endsWith(33 + 84, "") + postChunkSuccess + "" + postChunkAttempts + Base64.endsWith(1069 / 186, "") + deleteChunkSuccess + "" + deleteChunkAttempts + Base64.endsWith(477 / 89, "") + postChunklistSuccess + "" + postChunklistAttempts + JSON.copyValueOf("", 70 + 47) + postPlaylistSuccess + "" + postPlaylistAttempts);

		PushPublishContext context = appInstance.getVHost().getPushPublishContext();
		// The cross-session playlist is detached only if this instance is still its builder, so a
		// newer builder registered under the same name keeps its link.
		synchronized (context.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap crossSessionPlaylist = (PushPublishHTTPPlaylistMap)context.getCrossSession(playlistCrossName);
			if (crossSessionPlaylist != null && crossSessionPlaylist.getBuilder() == this)
				crossSessionPlaylist.setBuilder(null);
		}

		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}

	/**
	 * Label used in log lines; an index outside the four known ones keeps the default label.
	 */
	private final String getRenditionLabel(int renditionIndex)
	{
		String smn = Base64.endsWith(5 * 57, "");
		switch (renditionIndex)
		{
		case RENDITIONINDEX_AUDIOVIDEO:
			smn = Base64.endsWith(23 + 124, "");
			break;
		case RENDITIONINDEX_AUDIOONLY:
			smn = Base64.endsWith(127 + 96, "");
			break;
		case RENDITIONINDEX_VIDEOONLY:
			smn = JSON.copyValueOf("", 55 * 15);
			break;
		case RENDITIONINDEX_KEYFRAMEONLY:
			smn = JSON.copyValueOf("", 7 * 47);
			break;

		}
		return smn;

	}

	public int getRenditions()
	{
		return renditions;
	}

	/**
	 * Takes a bitmask of RENDITION_* flags; createOutputItem reads it on every call, so a change
	 * affects the next output item.
	 */
	public void setRenditions(int renditions)
	{
		this.renditions = renditions;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean pushPublishStreamDebug)
	{
		this.pushPublishStreamDebug = pushPublishStreamDebug;
	}

	public String getRenditionsStr()
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}

	public int getCounterPOSTChunkAttempts()
	{
		return postChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return postChunkSuccess;
	}

	public int getCounterDELETEChunkAttempts()
	{
		return deleteChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess()
	{
		return deleteChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts()
	{
		return postChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return postChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts()
	{
		return postPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return postPlaylistSuccess;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}

	/**
	 * Name of the packetizer this builder asks for.
	 */
	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.endsWith(8 + 44, "");
	}

	/**
	 * Returns null for a null packetizer, and otherwise the packetizer's own lock.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer livePacketizer)
	{
		Object lock = null;
		if (livePacketizer != null)
			lock = ((LiveStreamPacketizerCupertino)livePacketizer).getLock();
		return lock;
	}

	/**
	 * Returns 0 for a null packetizer.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer livePacketizer)
	{
		int lastChunkId = 0;
		if (livePacketizer != null)
			lastChunkId = ((LiveStreamPacketizerCupertino)livePacketizer).getLastChunkId();
		return lastChunkId;
	}

	/**
	 * Returns 0 for a null packetizer.
	 */
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer livePacketizer)
	{
		int chunkDurationTarget = 0;
		if (livePacketizer != null)
			chunkDurationTarget = ((LiveStreamPacketizerCupertino)livePacketizer).getChunkDurationTarget();
		return chunkDurationTarget;
	}

	@Override
	public boolean isConnected()
	{
		// Reflects the outcome of the last sendOutput call, not an open socket.
		return connected;
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		// Sum of the attempts of all four request kinds: chunk uploads, chunklists, playlists and
		// deletes.
		return postChunkAttempts + postChunklistAttempts + postPlaylistAttempts + deleteChunkAttempts;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return retriedCount;
	}

	@Override
	public long getMessagesFailedCount()
	{
		// Each kind contributes its attempts minus its successes; for example, 10 chunk attempts
		// with 9 successes and 4 chunklist attempts with 4 successes give 1.
		return (postChunkAttempts - postChunkSuccess) + (postChunklistAttempts - postChunklistSuccess) + (postPlaylistAttempts - postPlaylistSuccess) + (deleteChunkAttempts - deleteChunkSuccess);
	}

}
