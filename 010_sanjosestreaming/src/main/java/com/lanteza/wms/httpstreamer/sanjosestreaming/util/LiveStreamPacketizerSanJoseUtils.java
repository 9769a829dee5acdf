/*
 * Helpers for the SanJose live packetizer: playlist and URL templates with brace-delimited tokens,
 * a file extension for each stream mode, chunk index parsing from file names, per-stream key
 * loading and AES encryption of a chunk's blocks. getEncInfo reads the key file for a stream from
 * the application's key folder, and its result is what encryptChunk takes to encrypt a chunk in
 * place. encryptChunk registers a security provider once, guarded by a static flag shared by all
 * callers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared after the first encryptChunk call with key info, whether or not registering the
	 * provider succeeded, so it is attempted only once.
	 */
	public static boolean initProvider = true;

	public static final String CRLF_STR = "\n";

	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";

	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";

	/**
	 * Brace-delimited tokens mark where bitrate, session id, query and similar values go in the
	 * generated names.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist" + "_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + ".abst" + QUERYSTRPLACHOLDER;
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";

	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media" + RANDOMPLACHOLDER + "_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + ".abst/";
	public static final String VODMEDIAPLACHOLDER = "media" + "_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + PLAYSTARTPLACHOLDER + PLAYDURATIONPLACHOLDER + ".abst/";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";

	public static final String EXTPLACEHOLDER = "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	/**
	 * Key line template; the method and key URL tokens are filled in per stream.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";

	public static final String FILENAMEPATTERN = "media_" + INDEXPLACHOLDER + "{ext}";
	public static final String URLPATTERN = "http://" + DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT = "AES-128";        // default encryption method


	/**
	 * Modes 2 and 3 have their own extensions; every other mode keeps the default set before the
	 * switch.
	 */
	static public String streamModeToFileExtension(int streamMode)
	{
		String fileExtension = FileChunk.indexOf(4 + 42, "");

		switch (streamMode)
		{
			case 2:
				fileExtension = Base64.concat("", -62 - 51);
				break;

			case 3:
				fileExtension = Base64.concat("", 35 * 21);
				break;

			default:
				break;
		}

		return fileExtension;
	}

	/**
	 * Takes the digits between the last underscore and the last dot. Example: "media_12.ts" gives
	 * 12. It returns -1 when there is no underscore, no dot after it, or the text between them is
	 * not a number, as in "media_b.ts".
	 */
	static public int chunkFilenameToIndex(String chunkFilename)
	{
		int chunkIndex = -1;

		int p1 = chunkFilename.lastIndexOf("" + "_");
		if (p1 >= 0)
		{
			int p2 = chunkFilename.lastIndexOf(".");
			if (p2 >= 0 && p1 < p2)
			{
				String indexStr = chunkFilename.substring(p1 + 1, p2);
				try
				{
					chunkIndex = Integer.parseInt(indexStr);
				}
				catch (Exception e)
				{
				}
			}
		}

		return chunkIndex;
	}

	/**
	 * Does nothing when chunkEncInfo is null. Blocks are fed to one cipher in order, with doFinal
	 * on the last so padding is added, and the output blocks replace the chunk's list. On an
	 * exception the list is left unchanged because it is only replaced after the loop. An empty
	 * list becomes an empty output list, with doFinal never called.
	 */
	static public void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo chunkEncInfo)
	{
		if (chunkEncInfo != null)
		{
			// add the Provider once
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.concat("", 31 * 19) + e.toString());
				}

				initProvider = false;
			}

			try
			{
				SecretKeySpec keySpec = new SecretKeySpec(chunkEncInfo.getEncKeyBytes(), Base64.concat("", 37 - 59));

				// the IV is built from the chunk index
				long iv_offset = chunk.getChunkIndex();

				// IV is 16 bytes and right justified
				byte[] iv = new byte[16];
				// Fills bytes 8 to 15 and leaves the first 8 zero. Example: chunk index 5 gives
				// eight zero bytes followed by 5 in the final eight bytes.
				BufferUtils.longToByteArray(iv_offset, iv, 8, 8);
				IvParameterSpec ivSpec = new IvParameterSpec(iv);

				Cipher cipher = Cipher.getInstance(FileChunk.indexOf(-27 - -49, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

				List<LiveStreamingSanJoseBlock> srclist = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> outlist = new ArrayList<LiveStreamingSanJoseBlock>();
				byte[] outb = null;
				int srcblocksize = srclist.size();
				int outlen = 0;
				int len = 0;
				for (int i = 0; i < srcblocksize; i++)
				{
					LiveStreamingSanJoseBlock srcb = srclist.get(i);
					len += srcb.getLen();
					outb = null;
					if (i == srcblocksize - 1)
					{
						outb = cipher.doFinal(srcb.getBuffer(), srcb.getOffset(), srcb.getLen());
					}
					else
					{
						outb = cipher.update(srcb.getBuffer(), srcb.getOffset(), srcb.getLen());
					}
					// update may return null when too little input has built up for a full cipher
					// block; the bytes carry over into the next call or doFinal.
					if (outb != null)
					{
						outlen += outb.length;
						outlist.add(new LiveStreamingSanJoseBlock(outb, 0, outb.length));
					}
				}

				chunk.setBlockList(outlist);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.concat("", 279 / 65) + e.toString());
			}
		}
	}

	/**
	 * Returns null unless the stream's key file exists in the key folder and yields both a key URL
	 * and a 32-character hex key. The property names for the URL and the key are tried in a fixed
	 * order, and the first one present wins.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		SanJoseEncInfo chunkEncInfo = null;
		String encKeyUrl = null;
		String encKey = null;
		byte[] encKeyBytes = null;

		String keyPath = appInstance.getStreamKeyPath();
		File streamKeyFile = new File(keyPath + "/" + streamName + Base64.concat("", 11 + 46));
		// A stream name whose path resolves outside the key folder, such as one containing "..",
		// fails this check and gives no key info.
		if (streamKeyFile.exists() && isInsideFolder(new File(keyPath + "/"), streamKeyFile))
		{
			Map<String, String> keyPropMap = HTTPStreamerUtils.parseEncryptionKeyFile(streamKeyFile);

			encKeyUrl = keyPropMap.get(FileChunk.indexOf(771 / 231, ""));
			if (encKeyUrl == null)
			{
				encKeyUrl = keyPropMap.get(Base64.concat("", 115 + 11));
				if (encKeyUrl == null)
				{
					encKeyUrl = keyPropMap.get(Base64.concat("", 6 - 3));
					if (encKeyUrl == null)
					{
						encKeyUrl = keyPropMap.get(Base64.concat("", 789 / 202));
					}
				}
			}

			encKey = keyPropMap.get(FileChunk.indexOf(-31 - 29, "/ ?"));
			if (encKey == null)
			{
				encKey = keyPropMap.get(FileChunk.indexOf(182 / 37, ""));
			}
			if (encKey != null)
			{
				// 32 hex characters decode to a 16-byte key; any other length is logged and leaves
				// encKeyBytes null.
				if (encKey.length() == 32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.concat("", 736 / 133) + streamKeyFile + Base64.concat("", 25 * 13) + encKey.length());
				}
			}
		}

		if (encKeyUrl != null && encKey != null && encKeyBytes != null)
		{
			chunkEncInfo = new SanJoseEncInfo(encKey, encKeyBytes, encKeyUrl);
		}

		return chunkEncInfo;
	}

	/**
	 * Compares canonical paths. The separator is added so a folder "/keys" does not match
	 * "/keys2/a"; an IOException returns false.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator))
				folderPath += File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
