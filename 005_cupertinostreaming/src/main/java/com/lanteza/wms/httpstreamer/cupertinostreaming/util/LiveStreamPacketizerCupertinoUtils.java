/*
 * Static helpers for a live HTTP segment packetizer: playlist tag and file-name template
 * constants, conversions between chunk file names and segment indexes or stream modes, chunk
 * encryption, loading per-stream encryption settings from a key file, and building audio and video
 * codec strings from codec info. Every method is static and keeps no state of its own except
 * initProvider, which encryptChunk2 clears after its first attempt to register the security
 * provider. Both encryption methods replace the chunk's block list with newly built blocks, so
 * after either call the chunk holds only the encrypted copies.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils {

	/**
	 * Shared by every caller. encryptChunk2 clears it after its first registration attempt whether
	 * that attempt succeeded or failed, so registration is tried at most once per flag reset.
	 */
	public static boolean initProvider = true;

	public static final String CODEC_H264_ID = "";
	public static final String CRLF_STR = "\n";

	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * Holds a placeholder token rather than a number, so the token has to be substituted before
	 * the line is usable in a playlist.
	 */
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTINDEPENDENTSEGMENTSSTR = "#EXT-X-INDEPENDENT-SEGMENTS";
	public static final String PLAYLISTIFRAMESONLY = "#EXT-X-I-FRAMES-ONLY";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String PLAYLISTPLAYLISTTYPESTR = "#EXT-X-PLAYLIST-TYPE";
	public static final String PLAYLISTSTART = "";
	public static final String PLAYLISTBYTERANGE = "#EXT-X-BYTERANGE";

	public static final String PLAYLISTSTREAMINF = "";
	public static final String PLAYLISTIFRAMESTREAMINF = "#EXT-X-I-FRAME-STREAM-INF";
	public static final String PLAYLISTMEDIA = "";

	public static final String PLAYLIST_GROUPID_AUDIO = "audioGroup";
	public static final String PLAYLIST_GROUPID_VIDEO = "videoGroup";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String RENDITIONPLACHOLDER = "{rendition}";
	public static final String LANGUAGEPLACHOLDER = "{language}";
	public static final String TITLEPLACHOLDER = "{title}";
	public static final String PLAYSTARTPLACEHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACEHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACEHOLDER = "{playSeek}";
	public static final String NGRPEPLACHOLDER = "";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";

	public static final String SESSIONIDPLACEHOLDER = "{sessionid}";
	public static final String DVRPLACEHOLDER = "";

	public static final String SECURETOKENPLACEHOLDER = "{secureToken}";

	public static final String PARAMETERDELIMITERKEY = "_";

	public static final String DVRKEY = "";
	public static final String PLAYSTARTKEY = "";
	public static final String PLAYDURATIONKEY = "";
	public static final String PLAYSEEKKEY = "";
	public static final String SESSIONIDKEY = "";
	public static final String BITRATEKEY = "";
	public static final String NGRPKEY = "";
	public static final String AUDIOONLYKEY = "";
	public static final String VIDEOONLYKEY = "";
	public static final String KEYFRAMEONLYKEY = "";
	public static final String LANGUAGEIDKEY = "";
	public static final String SYSTEMLANGUAGEIDKEY = "";
	public static final String TITLEKEY = "";

	public static final String SECURETOKENKEY = "";

	/**
	 * Method and key URI are template tokens. The WITHIV variant appends an IV attribute whose
	 * {encIV} token has no named constant of its own.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public static final String ENCKEYSTRWITHIV = ENCKEYSTR+",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCKEYURLSESSIONIDPLACEHOLDER = "{encKeySessionid}";

	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:"+ENCPLAYREADYHEADERPLACEHOLDER;
	public static final String ENCPLAYREADYHEADERMSFT = "#EXT-X-PLAYREADYHEADER:"+ENCPLAYREADYHEADERPLACEHOLDER;
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	/**
	 * Starts with a comma so it can be appended to an attribute list. For example, width 1280 and
	 * height 720 fill it as ",RESOLUTION=1280x720".
	 */
	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;

	public static final String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}";
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";

	/**
	 * Tokens sit back to back with no separator, so each substituted value must carry its own
	 * delimiter or be empty. Only the media pattern adds the underscore before the index.
	 */
	public static final String FILENAMEBASEPATTERN = SESSIONIDPLACEHOLDER+BITRATEPLACEHOLDER+PLAYSTARTPLACEHOLDER+PLAYDURATIONPLACEHOLDER+PLAYSEEKPLACEHOLDER+"{dvr}"+RENDITIONPLACHOLDER+LANGUAGEPLACHOLDER+TITLEPLACHOLDER+"{ngrp}"+SECURETOKENPLACEHOLDER;
	/**
	 * Ends in the delimiter, the index and the extension token. chunkFilenameToIndex reverses this
	 * by reading the text between the last underscore and the last dot, so substituted values that
	 * follow the index must not add another dot.
	 */
	public static final String MEDIAFILENAMEPATTERN = MEDIANAMEPLACEHOLDER+SESSIONIDPLACEHOLDER+BITRATEPLACEHOLDER+PLAYSTARTPLACEHOLDER+PLAYDURATIONPLACEHOLDER+PLAYSEEKPLACEHOLDER+"{dvr}"+RENDITIONPLACHOLDER+LANGUAGEPLACHOLDER+TITLEPLACHOLDER+"{ngrp}"+SECURETOKENPLACEHOLDER+PARAMETERDELIMITERKEY+INDEXPLACHOLDER+"{ext}";
	public static final String CHUNKLISTFILENAMEPATTERN = CHUNKLISTNAMEPLACEHOLDER+SESSIONIDPLACEHOLDER+BITRATEPLACEHOLDER+PLAYSTARTPLACEHOLDER+PLAYDURATIONPLACEHOLDER+PLAYSEEKPLACEHOLDER+"{dvr}"+RENDITIONPLACHOLDER+LANGUAGEPLACHOLDER+TITLEPLACHOLDER+"{ngrp}"+SECURETOKENPLACEHOLDER;

	/**
	 * The absolute form puts domain, application, instance and stream before the file name. The
	 * relative form keeps only the file name and query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String ENCMETHOD_DEFAULT = "AES-128";

	public static final String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}";

	public static final String SUBTITLEBASEPATTERN = SESSIONIDPLACEHOLDER+BITRATEPLACEHOLDER+LANGUAGEPLACHOLDER+TITLEPLACHOLDER+PLAYSTARTPLACEHOLDER+PLAYDURATIONPLACEHOLDER+PLAYSEEKPLACEHOLDER+"{dvr}";
	public static final String SUBTITLELISTFILENAMEPATTERN = SUBTITLELISTNAMEPLACEHOLDER+SESSIONIDPLACEHOLDER+BITRATEPLACEHOLDER+LANGUAGEPLACHOLDER+TITLEPLACHOLDER+PLAYSTARTPLACEHOLDER+PLAYDURATIONPLACEHOLDER+PLAYSEEKPLACEHOLDER+"{dvr}";

	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	public static final String DEFAULT_EXT = "";

	/**
	 * Subtitle rendition tag filled from the caption_* tokens. FORCED is fixed to NO, and DEFAULT
	 * takes the token value as written.
	 */
	public static final String PLAYLISTMEDIASUBTITLES = "#EXT-X-MEDIA:TYPE=SUBTITLES,"+
	"GROUP-ID=\"{caption_group}\","+
	"NAME=\"{caption_name}\","+
	"DEFAULT={caption_is_default},"+
	"FORCED=NO,"+
	"URI=\"{caption_url}\","+
	"LANGUAGE=\"{caption_language_id}\"";


	public static final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME = "subs";


	/**
	 * Modes 2, 3 and 4 each select their own extension, and any other mode keeps the default
	 * assigned first. chunkFilenameToStreamMode maps extensions back to these modes.
	 */
	public static String streamModeToFileExtension(int streamMode) {
		String defaultExt = JSON.copyValueOf("", 15 * 43);

		switch (streamMode) {
			case 2:
				defaultExt = JSON.copyValueOf("", -8 - -30);
				break;
			case 3:
				defaultExt = JSON.copyValueOf("", 31 * 57);
				break;
			case 4:
				defaultExt = JSON.copyValueOf("", 25 * 15);
				break;
		}

		return defaultExt;
	}

	/**
	 * Returns -1 when there is no underscore, when no dot follows the last underscore, or when the
	 * text between them is not a long. For example, "media_17.x" gives idIndex 5 and extIndex 8,
	 * so the substring is "17" and the result is 17. "a.b_5" gives -1 because its only dot comes
	 * before the underscore. A null name throws.
	 */
	public static long chunkFilenameToIndex(String filename) {
		long segnum = -1L;
		int idIndex = filename.lastIndexOf(PARAMETERDELIMITERKEY);
		if (idIndex >= 0) {
			int extIndex = filename.lastIndexOf(".");
			if (extIndex >= 0 && (idIndex < extIndex)) {
				String idStr = filename.substring(idIndex + 1, extIndex);
				try {
					// A NumberFormatException, for example on "media_abc.x", is swallowed and
					// leaves the result at -1.
					segnum = Long.parseLong(idStr);
				} catch (Exception e) {
				}
			}
		}

		return segnum;
	}

	/**
	 * Does nothing when there is no encryptor or when it is not a chunk encryptor. Otherwise each
	 * block is passed in order, and the new list keeps only the non-null outputs. An empty block
	 * list ends as an empty list.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor cupertinoEncryptor) {
		if (cupertinoEncryptor != null && cupertinoEncryptor.isChunkEncryptor()) {
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();

			List<LiveStreamingCupertinoBlock> encrcyptedBlokList = new ArrayList<LiveStreamingCupertinoBlock>();
			int blockListSize = blockList.size();
			for (int c = 0; c < blockListSize; c++) {
				LiveStreamingCupertinoBlock block = blockList.get(c);

				byte[] buff = block.getBuffer();
				int ofs = block.getOffset();
				int len = block.getLen();

				// The last argument is true only for the final block, which lets the encryptor
				// finish its output on that call.
				byte[] encryptedBuff = cupertinoEncryptor.encryptChunk(buff, ofs, len, c == (blockListSize-1));

				// A null result adds no block, so the new list can have fewer entries than the
				// original.
				if (encryptedBuff != null)
				{
					LiveStreamingCupertinoBlock encryptedBlock = new LiveStreamingCupertinoBlock(encryptedBuff, 0, encryptedBuff.length);
					encrcyptedBlokList.add(encryptedBlock);
				}
			}

			chunk.setBlockList(encrcyptedBlokList);
		}
	}

	/**
	 * Encrypts the whole chunk as one continuous cipher stream across its blocks, using the key
	 * bytes from the enc info and an IV derived from the chunk's playlist index. A null enc info
	 * leaves the chunk untouched.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo cupertinoEncInfo) {
		if (cupertinoEncInfo != null) {
			// A registration failure is only logged. The flag is cleared anyway, so the attempt is
			// not repeated on later chunks.
			if (initProvider) {
				try {
					SystemUtils.addBouncyCastleSecurityProvider();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(255, "") + e.toString());
				}
				initProvider = false;
			}

			try {
				SecretKeySpec key = new SecretKeySpec(cupertinoEncInfo.getEncKeyBytes(), Base64.endsWith(21 * 61, ""));
				long ivIndex = chunk.getChunkIndexForPlaylist();
				byte[] iv = new byte[16];
				// The index fills the last eight of the sixteen IV bytes and the first eight stay
				// zero, so each chunk index gets its own IV.
				BufferUtils.longToByteArray(ivIndex, iv, 8, 8);
				IvParameterSpec spec = new IvParameterSpec(iv);
				Cipher cipher = Cipher.getInstance( Base64.endsWith(30 + 90, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, key, spec);

				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();

				List<LiveStreamingCupertinoBlock> encrcyptedBlokList = new ArrayList<LiveStreamingCupertinoBlock>();
				int blockListSize = blockList.size();
				int inbuffsize = 0;
				int outbuffsize = 0;
				for (int c = 0; c < blockListSize; c++) {
					LiveStreamingCupertinoBlock block = blockList.get(c);

					byte[] buff = block.getBuffer();
					int ofs = block.getOffset();
					int len = block.getLen();
					inbuffsize += len;

					byte[] encryptedBuff = null;
					// update is used for every block except the last, which goes through doFinal
					// so the cipher emits its buffered tail and any padding. A single-block chunk
					// goes straight to doFinal.
					if (c == blockListSize - 1)
						encryptedBuff = cipher.doFinal(buff, ofs, len);
					else
						encryptedBuff = cipher.update(buff, ofs, len);

					// Cipher.update can return null when the input is too short to complete a
					// cipher block. That data stays buffered and appears in a later output, so
					// skipping the null keeps the output in order.
					if (encryptedBuff != null) {
						outbuffsize += encryptedBuff.length;
						LiveStreamingCupertinoBlock encryptedBlock = new LiveStreamingCupertinoBlock(encryptedBuff, 0, encryptedBuff.length);
						encrcyptedBlokList.add(encryptedBlock);
					}
				}

				chunk.setBlockList(encrcyptedBlokList);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(843 / 124, ""), e);
				// After any failure, such as a bad key length or an unavailable algorithm or
				// provider, the chunk is left with an empty block list rather than its unencrypted
				// blocks.
				chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
			}
		}
	}

	/**
	 * Reads encryption settings for one stream from a key file in the application instance's
	 * stream key folder. Each setting is looked up under a primary property name and then under
	 * alternates. Returns null when the file is missing, or when there is neither PlayReady key
	 * info nor a complete set of key URL, key string and decoded key bytes.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName) {
		String encKeyUrl = null;
		byte[] encKeyBytes = null;
		String encKeyStr = null;
		byte[] encIV = null;
		String keyEncoding = null;
		int encMethod = 0;
		String encSystem = null;
		String methodStr = null;
		String encKeyName = null;
		boolean isJWPlayerKey = false;
		PlayReadyKeyInfo playReadyKeyInfo = null;

		String streamKeyFolder = appInstance.getStreamKeyPath();
		// The path is the folder, a slash, the stream name and a fixed suffix.
		File keyFile = new File(streamKeyFolder+"/"+streamName+Base64.endsWith(33 * 63, ""));
		if (keyFile.exists()) {
			Map<String, String> props = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

			// Four property names are tried in order, and the first non-null value wins.
			encKeyUrl = (String)props.get( JSON.copyValueOf("8<#", 32 - -45));

			if (encKeyUrl == null) {
				encKeyUrl = (String)props.get( Base64.endsWith(1629 / 240, ""));
				if (encKeyUrl == null) {
					encKeyUrl = (String)props.get( Base64.endsWith(80 + 53, ""));
					if (encKeyUrl == null) {
						encKeyUrl = (String)props.get( Base64.endsWith(435 / 66, ""));
					}
				}
			}

			encSystem = (String)props.get( JSON.copyValueOf("", 80 + 37));
			if (encSystem == null)
				encSystem = (String)props.get( JSON.copyValueOf("", 813 / 124));

			encKeyName = (String)props.get( Base64.endsWith(59 + 14, ""));
			if (encKeyName == null)
				encKeyName = (String)props.get( Base64.endsWith(22 + 90, ""));

			keyEncoding = (String)props.get( Base64.endsWith(-3 - 15, ""));
			if (keyEncoding == null)
				keyEncoding = (String)props.get( Base64.endsWith(-27 - -31, ""));

			methodStr = (String)props.get( Base64.endsWith(45 - 36, ""));
			if (methodStr == null)
				methodStr = (String)props.get( Base64.endsWith(41 * 63, ""));

			encKeyStr = (String)props.get( JSON.copyValueOf("", 43 * 39));
			if (encKeyStr == null)
				encKeyStr = (String)props.get( JSON.copyValueOf("", 41 * 9));

			String encIVStr = (String)props.get( JSON.copyValueOf("", 10 + 119));
			if (encIVStr == null)
				encIVStr = (String)props.get( JSON.copyValueOf("", -4 - -62));

			// One of two two-character prefixes is stripped first. Only exactly 32 characters,
			// which decode to 16 bytes, are accepted. Any other length only logs a warning and
			// leaves the key bytes null, so no enc info is returned unless PlayReady info is
			// found.
			if (encKeyStr != null) {
				if (encKeyStr.startsWith(JSON.copyValueOf("", -2 - -58)) || encKeyStr.startsWith(JSON.copyValueOf("5^", 1319 / 245)))
					encKeyStr = encKeyStr.substring(2);
				if (encKeyStr.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith(122 + 117, "")+keyFile+Base64.endsWith(-18 -  88, "")+encKeyStr.length());
			}

			// Follows the same prefix and 32-character rule as the key. A bad IV only warns and
			// leaves the IV unset; it does not stop the enc info from being built.
			if (encIVStr != null) {
				if (encIVStr.startsWith(JSON.copyValueOf("", 57 * 47)) || encIVStr.startsWith(Base64.endsWith(417 / 135, "3\\")))
					encIVStr = encIVStr.substring(2);
				if (encIVStr.length() == 32)
					encIV = BufferUtils.decodeHexString(encIVStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith(51 * 7, "")+keyFile+JSON.copyValueOf("", -67 +75)+encIVStr.length());
			}

			// The method name is upper-cased and trimmed, then compared with six names that map to
			// codes 0, 1, 2, 101, 102 and 100. An unrecognised name logs a warning and keeps code
			// 0. With no method given, successfully decoded key bytes default the code to 1.
			if (methodStr != null) {
				String tmpMethodStr = methodStr.toUpperCase().trim();
				if (tmpMethodStr.equals(JSON.copyValueOf("", 7 * 53))) {
					encMethod = 0;
				}
				else if (tmpMethodStr.equals(Base64.endsWith(471 / 144, ""))) {
					encMethod = 1;
				} else if (tmpMethodStr.equals(Base64.endsWith(14 - 9, ""))) {
					encMethod = 2;
				} else if (tmpMethodStr.equals(JSON.copyValueOf("", 45 - 40))) {
					encMethod = 101;
				} else if (tmpMethodStr.equals(Base64.endsWith(-27 - 8, ""))) {
					encMethod = 102;
				} else if (tmpMethodStr.equals(JSON.copyValueOf("", 37 * 45))) {
					encMethod = 100;
				} else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith(55 * 27, "")+methodStr+ JSON.copyValueOf("", 24 + 54));
			}
			else if (encKeyBytes != null)
				encMethod = 1;

			// The encoding value is lower-cased, and a prefix match sets the player-key flag
			// passed into the enc info.
			if (keyEncoding != null) {
				String tmpKeyEncoding = keyEncoding.toLowerCase();
				if (tmpKeyEncoding.startsWith("") || tmpKeyEncoding.startsWith("")) {
					isJWPlayerKey = true;
				}
			}

			// Codes 100 to 102 trigger PlayReady key parsing from the same properties.
			if (encMethod == 100 || encMethod == 101 || encMethod == 102) {
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(props, Base64.endsWith(43 - -61, ""));
			}
		}

		CupertinoEncInfo cupertinoEncInfo = null;
		// PlayReady info alone is enough. Without it, the key URL, the key string and the decoded
		// bytes must all be present.
		if (playReadyKeyInfo != null || (encKeyUrl != null && encKeyStr != null && encKeyBytes != null)) {
			cupertinoEncInfo = new CupertinoEncInfo(encMethod, encKeyStr, encKeyBytes , encKeyUrl, encSystem, encKeyName, isJWPlayerKey);
			// PlayReady info and the IV are attached only when they were found.
			if (playReadyKeyInfo != null)
				cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			if (encIV != null)
				cupertinoEncInfo.setEncIVBytes(encIV);
		}
		return cupertinoEncInfo;
	}

	/**
	 * Rounds to the nearest second with a minimum of 1. For example, 1499 gives 1, 1500 gives 2,
	 * and 400, 0 or a negative value gives 1.
	 */
	public static int millisToSecondsDuration(long duration) {
		int durationSec = (int)Math.round(duration/1000d);
		if (durationSec < 1)
			durationSec = 1;

		return durationSec;
	}

	/**
	 * Rounds up with a minimum of 1. For example, 1001 gives 2, 3000 gives 3, and 0 gives 1.
	 */
	public static int millisToSecondsCeilDuration(long duration) {
		int durationSec = (int)Math.ceil(duration/1000d);
		if (durationSec < 1)
			durationSec = 1;

		return durationSec;
	}

	/**
	 * Returns null for missing codec info or when either display dimension is zero or negative.
	 * Otherwise it joins width and height, width first.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo) {
		String videoResolution = null;
		if (codecInfoVideo != null) {
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			if (width > 0 && height > 0)
				videoResolution = width+ ""+height;
		}
		return videoResolution;
	}

	/**
	 * Chooses by codec id. Id 2 always appends the audio object type, id 10 appends it only when
	 * it is positive, and id 1 picks the enhanced or basic AC3 string from the codec config. Any
	 * other id returns null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio) {
		String audioCodecStr = null;
		if (codecInfoAudio != null) {
			switch(codecInfoAudio.getCodecId()) {
				case 2:
					audioCodecStr = Base64.endsWith(684 / 100, "") + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
						audioCodecStr = Base64.endsWith(-61 - -20, "") + codecInfoAudio.getAudioObjectType();
					break;
				case 1:
					if (AC3Utils.isCodecConfigEAC3(codecInfoAudio.getCodecConfig()))
						audioCodecStr = JSON.copyValueOf("", 63 * 47); //enhanced AC3
					else
						audioCodecStr = JSON.copyValueOf("", -39 - -31); //basic AC3
					break;
			}
		}
		return audioCodecStr;
	}

	/**
	 * Defaults to mode 1 and examines the text from the last dot, including the dot. The three
	 * prefix checks all run in order, so when more than one matches, the later check wins, with
	 * mode 4 last. A name without a dot gives 1.
	 */
	public static int chunkFilenameToStreamMode(String filename) {
		int streamType = 1;
		int extIndex = filename.lastIndexOf(".");
		if (extIndex >= 0) {
			try {
				String ext = filename.substring(extIndex);
				if (!StringUtils.isEmpty(ext)) {
					if (ext.startsWith(JSON.copyValueOf("", 27 * 37))) {
						streamType = 3;
					}
					if (ext.startsWith(JSON.copyValueOf("", 114 - 25))) {
						streamType = 2;
					}
					if (ext.startsWith(JSON.copyValueOf("", 7 * 7))) {
						streamType = 4;
					}
				}
			}
			catch (Exception e) {}
		}
		return streamType;
	}

	/**
	 * Uses the same id-based selection as the single-argument overload, with its own literals for
	 * each case.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio, int streamType) {
		String audioCodecStr = null;
		if (codecInfoAudio != null) {
			switch(codecInfoAudio.getCodecId()) {
				case 2:
					audioCodecStr = JSON.copyValueOf("", 29 - -15) + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
						audioCodecStr = Base64.endsWith(48 - -22, "") + codecInfoAudio.getAudioObjectType();
					break;
				case 1:
					if (AC3Utils.isCodecConfigEAC3(codecInfoAudio.getCodecConfig()))
						audioCodecStr = JSON.copyValueOf("", 7 * 11); //enhanced AC3
					else
						audioCodecStr = Base64.endsWith(26 - -41, ""); //basic AC3
					break;
			}
		}
		return audioCodecStr;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int streamType) {
		// Delegates with forceBaseline false.
		return codecInfoVideoToCodecsStr(codecInfoVideo, streamType, false);
	}

	public static String codecInfoVideoToCodecsStr(int videoCodecId, int videoAvcProfile, int videoAvcLevel, int streamType) {
		// Delegates with forceBaseline false.
		return codecInfoVideoToCodecsStr(videoCodecId, videoAvcProfile, videoAvcLevel, streamType, false);
	}

	/**
	 * Only codec id 7 produces a string. For stream type 2, the result is the prefix plus the hex
	 * of three bytes: profile, zero, level. For example, profile 100 and level 31 encode the bytes
	 * 0x64, 0x00 and 0x1F. Since that branch always sets a value, the fallback applies only to
	 * other stream types: a fixed string when forcing baseline, or otherwise the prefix plus
	 * decimal "profile.level" when both values are positive.
	 */
	public static String codecInfoVideoToCodecsStr(int videoCodecId, int videoAvcProfile, int videoAvcLevel, int streamType, boolean forceBaseline) {
		String videoCodecStr = null;

		switch(videoCodecId) {
			case 7:
				if (streamType == 2) {
					byte[] codecConfig = new byte[3];
					codecConfig[0] = (byte)videoAvcProfile;
					codecConfig[2] = (byte)videoAvcLevel;
					videoCodecStr = JSON.copyValueOf("", -45 - -55) + BufferUtils.encodeHexString(codecConfig);
				}

				if (videoCodecStr == null) {
					if (forceBaseline)
						videoCodecStr = JSON.copyValueOf("", 77 + 110);
					else if (videoAvcProfile > 0 && videoAvcLevel > 0)
						videoCodecStr = JSON.copyValueOf("", 89 - 33) + videoAvcProfile + "." + videoAvcLevel;
				}
				break;
		}
		return videoCodecStr;
	}

	/**
	 * Converts between the two codec string forms. For stream type 2, a decimal "prefix.100.31"
	 * becomes the prefix, a dot and the hex of 0x64, 0x00 and 0x1F. For other types, a single-dot
	 * hex form goes back to decimal first and third bytes. A null input throws.
	 */
	public static String codecInfoVideoToCodecsStr(String videoCodecStr, int streamType) {
		String videoCodecStr2 = videoCodecStr;
		if (streamType == 2) {
			if (videoCodecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(54 + 112, "") )) {
				int i = videoCodecStr.indexOf(".");
				if (i >= 0) {
					int j = videoCodecStr.indexOf(".", i+1);
					if (j >= 0) {
						String videoAvcProfileStr = videoCodecStr.substring(i+1, j);
						String videoAvcLevelStr = videoCodecStr.substring(j+1);
						int videoAvcProfile = -1;
						int videoAvcLevel = -1;
						try {
							videoAvcProfile = Integer.parseInt(videoAvcProfileStr);
							videoAvcLevel = Integer.parseInt(videoAvcLevelStr);
						}
						catch (Exception e) {}
						// Values that fail to parse stay at -1 and values of zero fail this check,
						// so the input is returned unchanged.
						if (videoAvcProfile > 0 && videoAvcLevel > 0) {
							byte[] codecConfig = new byte[3];
							codecConfig[0] = (byte)videoAvcProfile;
							codecConfig[2] = (byte)videoAvcLevel;
							videoCodecStr2 = videoCodecStr.substring(0, i+1) + BufferUtils.encodeHexString(codecConfig);
						}
					}
				}
			}
		}
		else {
			if (videoCodecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.endsWith(15 - -59, "+=/|"))) {
				int i = videoCodecStr.indexOf(".");
				if (i >= 0) {
					int j = videoCodecStr.indexOf(".", i+1);
					// j is either -1 or greater than i, so this branch runs only when there is no
					// second dot.
					if (j <= 0) {
						String videoCodecConfigStr = videoCodecStr.substring(i+1);
						byte[] codecConfig = new byte[3];
						try {
							codecConfig = BufferUtils.decodeHexString(videoCodecConfigStr);
						}
						catch (Exception e) {}
						// Bytes print as signed Java values, so a byte of 0x80 or more prints as
						// negative. If decoding throws, the zero-filled three-byte array remains
						// and the result ends in ".0.0".
						if (codecConfig != null && codecConfig.length >= 3) {
							videoCodecStr2 = videoCodecStr.substring(0, i+1) + codecConfig[0] + "."  + codecConfig[2];
						}
					}
				}
			}
		}
		return videoCodecStr2;
	}

	/**
	 * Only codec id 7 produces a string. For stream type 2 with at least four codec config bytes,
	 * bytes 1 through 3 are hex-encoded after the prefix. With forceBaseline, a copy gets 66 in
	 * byte 1 and 30 in byte 3, leaving the codec info's own array unchanged. Shorter configs and
	 * other stream types fall back to a fixed baseline string or the decimal "profile.level".
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int streamType, boolean forceBaseline) {
		String videoCodecStr = null;

		if (codecInfoVideo != null) {
			switch(codecInfoVideo.getCodecId()) {
				case 7:
					if (streamType == 2) {
						byte[] codecConfig = codecInfoVideo.getCodecConfig();
						if (codecConfig != null && codecConfig.length >= 4) {
							if (forceBaseline) {
								byte[] codecConfig2 = new byte[codecConfig.length];
								System.arraycopy(codecConfig, 0, codecConfig2, 0, codecConfig2.length);
								codecConfig2[1] = 66;
								codecConfig2[3] = 30;
								codecConfig = codecConfig2;
							}
							videoCodecStr = Base64.endsWith(495 / 106, "") + BufferUtils.encodeHexString(codecConfig, 1, 3);
						}
					}

					// The fallback needs both the level and the profile to be positive; otherwise
					// the result stays null.
					if (videoCodecStr == null) {
						if (forceBaseline)
							videoCodecStr = JSON.copyValueOf("", -27 - 41);
						else {
							int videoAvcLevel = codecInfoVideo.getVideoLevel();
							int videoAvcProfile = codecInfoVideo.getVideoProfile();
							if (videoAvcLevel > 0 && videoAvcProfile > 0)
								videoCodecStr = JSON.copyValueOf("", 643 / 117) + videoAvcProfile + "." + videoAvcLevel;
						}
					}
					break;

			}
		}

		return videoCodecStr;
	}

}
