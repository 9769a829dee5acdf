package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the encryption information a DVR chunk is played with. The default takes the
 * information of the requested encryption type that was stored with the chunk; a
 * subclass (named in the DVR settings) can supply its own.
 */
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * @param encryptionType the encryption type asked for (1 HLS, 2 Smooth...)
	 * @param chunkIndex the index of the chunk in the playlist
	 * @param manifestEntry the chunk's manifest entry
	 * @param httpContext the HTTP streamer context of the request
	 * @param store the store the chunk is in
	 * @return the encryption information, or null when the chunk has none
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store)
	{
		// Entries other than chunk entries carry no encryption information here; chunkIndex,
		// httpContext and store go unused, they are there for subclasses.
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
		// A null or empty holder gives null without asking for the type.
		if (encryptions == null || encryptions.isEmpty())
			return null;
		return encryptions.getEncryption(encryptionType);
	}
}
