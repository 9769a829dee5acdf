/*
 * Static helpers for segmented HTTP live streaming: playlist tag and URL-pattern constants,
 * parsing a chunk index from a file name, loading a per-stream AES key file, and AES-128 CBC
 * encryption of a chunk's blocks. getEncInfo reads <keyPath>/<stream>.key into a CupertinoEncInfo.
 * encryptChunk then uses that object to replace a chunk's blocks with encrypted ones. The first
 * encryptChunk call with non-null info registers the BouncyCastle provider, because the cipher is
 * requested from the "BC" provider.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * A static flag shared by all callers. encryptChunk clears it after the first registration
	 * attempt, whether or not that attempt succeeded.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "#EXTM3U\n#EXT-X-ENDLIST";
	public static final String PLAYLISTSTARTSTR = "#EXTM3U";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "#E";
	public static final String PLAYLISTSTREAMINF = "#EXT-X-STREAM-INF";
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	
	/**
	 * Holds the placeholders named by ENCMETHODPLACEHOLDERPLACHOLDER and
	 * ENCKEYPLACEHOLDERPLACHOLDER.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	
	public static final String FILENAMEPATTERN = "media_{index}.ts";
	public static final String URLPATTERN = "http://"+DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String ENCMETHOD_DEFAULT = "AES-128";

	
	/**
	 * Parses the text between the last underscore and the last dot. "media_42.ts" gives 42,
	 * "media_x.ts" gives -1 because the parse fails, and "media.ts" gives -1 because there is no
	 * underscore. A dot before the underscore also gives -1. A null filename throws.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int chunkIndex = -1;
		int posIndex = filename.lastIndexOf("_");
		if (posIndex>=0)
		{
			int posExt = filename.lastIndexOf(".");
			if (posExt >=0 && posIndex < posExt)
			{
				String indexStr = filename.substring(posIndex+1, posExt);
				try
				{
					chunkIndex = Integer.parseInt(indexStr);
				}
				catch(Exception ex)
				{
					
				}
			}
		}
		return chunkIndex;
	}
	
	/**
	 * A null enc leaves the chunk untouched.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo enc)
	{
		if (enc != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("LiveStreamPacketizerCupertino.flushPackets: addBouncyCastleSecurityProvider: "+ex.toString());
				}
				
				// The flag is cleared even after a failure, so registration is not retried unless
				// the flag is set true again.
				initProvider = false;
			}
			
			// encrypt chunk
			try
			{
				// The IV is the chunk's sequence number, big-endian, left-padded
				// with zeros in a 16-byte buffer.
				SecretKeySpec key = new SecretKeySpec(enc.getEncKeyBytes(),  "AES");
				long sequenceNum = chunk.getChunkIndex();
				byte[] ivBytes = new byte[16];
				BufferUtils.longToByteArray(sequenceNum, ivBytes, 8, 8);
				IvParameterSpec iv = new IvParameterSpec(ivBytes);
				
				// PKCS7 padding rounds the total up to the next multiple of 16, and adds a full
				// block when the input is already aligned. For example, 1316 bytes become 1328,
				// and 1024 become 1040.
				Cipher encCipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				encCipher.init(Cipher.ENCRYPT_MODE, key, iv);
				List<LiveStreamingCupertinoBlock> l = chunk.getBlockList();

				List<LiveStreamingCupertinoBlock> newl = new ArrayList<LiveStreamingCupertinoBlock>();
				
				int chunkLen = 0;
				int encChunkLen = 0;
				int lSize = l.size();
				byte []output = null;
				// update handles every block but the last, and doFinal handles the last, so
				// padding is added once per chunk. CBC holds back partial 16-byte blocks, so the
				// encrypted blocks do not line up with the input blocks. An empty list skips the
				// loop and yields an empty list.
				for (int i = 0; i < lSize; i++)
				{
					LiveStreamingCupertinoBlock item = l.get(i);
					chunkLen+=item.getLen();
					
					output = null;
					if (i == lSize-1)
						output = encCipher.doFinal(item.getBuffer(), item.getOffset(), item.getLen());
					else
						output = encCipher.update(item.getBuffer(), item.getOffset(), item.getLen());
					
					// update can return null when it holds back all of its input, so nothing is
					// added for that block.
					if (output!=null)
					{
						encChunkLen+=output.length;
						newl.add(new LiveStreamingCupertinoBlock(output, 0, output.length));
					}
	    		}
				
				// Only the list is replaced; the chunk's size field keeps the plaintext total.
				chunk.setBlockList(newl);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertinoUtils.encryptChunk: AES-128 encryption: "+ex.toString());
				// On any cipher error the chunk ends up with no blocks instead of its plaintext
				// ones.
				chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
			}
							
		}
	}
	
	/**
	 * The key file holds "name: value" lines, and lines starting with # are skipped. url or uri
	 * sets the key URL, key sets the hex key, and a later line overrides an earlier one. A missing
	 * file, or one that lacks a valid url and key, yields null.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		CupertinoEncInfo enc = null;
		String encKeyFilePath = appInstance.getStreamKeyPath();
		File encKeyFile = new File(encKeyFilePath+"/"+streamName+".key");
		String encURL = null;
		String encKey = null;
		byte[] encKeyBytes = null;
		
		if (encKeyFile.exists())
		{
			// parse key file
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(encKeyFile));
				String line = null;
				
				while((line = br.readLine()) != null)
				{
					line = line.trim();
					
					if (line.startsWith("#"))
						continue;
					
					// Only the first colon splits the line, so values such as URLs may themselves
					// contain colons.
					int keyValPos = line.indexOf(":");
					if (keyValPos < 0)
						continue;
					
					String key = line.substring(0, keyValPos).trim();
					String value = line.substring(keyValPos+1).trim();
					if (key.equalsIgnoreCase("url") || key.equalsIgnoreCase("uri"))
					{
						encURL = value;
					}
					else if (key.equalsIgnoreCase("key"))
					{
						encKey = value;
						// Exactly 32 hex characters decode to the 16 key bytes. Any other length
						// is logged and sets no bytes from that line.
						if (encKey.length() == CupertinoEncInfo.ENCKEYBYTELENGTH*2)
						{
							encKeyBytes = BufferUtils.decodeHexString(encKey);
						}
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertino.init: Key length incorrect. Must be "+CupertinoEncInfo.ENCKEYBYTELENGTH+" bytes (" + CupertinoEncInfo.ENCKEYBYTELENGTH*2 + " characters) long [" + encKeyFile + "]: " + encKey.length());
						
					}
					else
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn("LiveStreamPacketizerCupertino.init: Unrecognized line in key file["+encKeyFile+"]: "+line);
				}
				br.close();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("LiveStreamPacketizerCupertinoUtils.getEncInfo: " + ex.toString());
			}
		}
		
		// All three values are required; otherwise the stream is treated as having no encryption
		// info.
		if (encURL!=null && encKey!=null && encKeyBytes!=null)
			enc = new CupertinoEncInfo(encKey, encKeyBytes, encURL);

		return enc;
	}

}
