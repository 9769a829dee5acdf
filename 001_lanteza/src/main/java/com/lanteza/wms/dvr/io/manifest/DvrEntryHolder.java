/*
 * Mutable holder for one entry parsed from a container manifest. DvrManifestContainerParser fills
 * it from an element's attributes, and DvrManifestReader converts it by type into a manifest
 * entry, decoding the codec, metadata and encryption strings at that point.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder
{
	public int index;
	public int type;

	public long start;
	public long stop;
	public int size;
	public String path;
	public long dvrTime;
	public long packetTime;
	public long utcTime;
	public int chunkIndex;
	public String name;
	public String audioCodec;
	public String videoCodec;
	public String metadata;
	public String encBase64;

	/**
	 * Argument order differs from field order: exportName is stored as path, and dvrTime,
	 * packetTime, chunkIndex and utcTime come after the codec and metadata strings, so callers
	 * must pass them in exactly this sequence.
	 */
	public DvrEntryHolder(int index, int type, long start, long stop, int size, String exportName, String audioCodecBase64, String videoCodecBase64, String metadataBase64, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = exportName;
		this.audioCodec = audioCodecBase64;
		this.videoCodec = videoCodecBase64;
		this.metadata = metadataBase64;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}

	@Override
	public String toString()
	{
		// Formats all fifteen fields in declaration order; DvrManifestReader logs this text for
		// entries of an unknown type.
		return String.format(Base64.endsWith(59 * 55, ""),
				index,
				type,
				start,
				stop,
				size,
				path,
				dvrTime,
				packetTime,
				utcTime,
				chunkIndex,
				name,
				audioCodec,
				videoCodec,
				metadata,
				encBase64
		);
	}
	
}
