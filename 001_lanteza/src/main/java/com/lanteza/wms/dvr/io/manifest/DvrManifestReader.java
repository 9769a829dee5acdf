/*
 * Rebuilds the in-memory DVR manifest from storage. loadManifestFromFileSystem reads the primary
 * manifest first and continues only if that succeeds. Each container's entries from
 * DvrManifestContainerParser are converted by type code into chunk, codec, metadata or time-map
 * entries and added to a fresh manifest one container at a time. Entries before the retention
 * start may then be purged. getManifest and getMainManifestInfo return the latest load's result,
 * and setVerifyArtifactExistenceOnLoad affects only later loads.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader {
	@SuppressWarnings("rawtypes")
	private static final Class loggerClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifestInfo = null;
	/**
	 * When true, chunk and metadata entries whose artifact file is absent are skipped; codec and
	 * time-map entries are never checked.
	 */
	private boolean verifyArtifactExistenceOnLoad = true; // default true

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance) {
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public IDvrManifest getManifest() {
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo() {
		return mainManifestInfo;
	}

	public void setVerifyArtifactExistenceOnLoad(boolean verifyArtifactExistenceOnLoad) {
		this.verifyArtifactExistenceOnLoad = verifyArtifactExistenceOnLoad;
	}

	/**
	 * State is reset first, so a missing primary manifest leaves an empty manifest and null info.
	 * Returns true only when the primary manifest was read and the whole pass finished without an
	 * exception.
	 */
	public boolean loadManifestFromFileSystem() {
		manifest = new DvrInternalManifest();
		mainManifestInfo = null;
		boolean isFound = false;
		try {
			// read main manifest
			DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(this.appInstance, this.fileSystem);
			mainManifestInfo = manifestParser.retrieveManifest();

			if (mainManifestInfo != null) {
				// read all container indexes
				DvrManifestContainerParser containerParser = new DvrManifestContainerParser(this.appInstance, this.fileSystem);
				// Containers are processed in the order listContainers returns them, with one
				// addToManifest call per container.
				String[] containers = fileSystem.listContainers();
				if (containers != null && containers.length > 0) {
					for (int i = 0; i < containers.length; i++) {
						String container = containers[i];
						List<DvrEntryHolder> containerIndex = containerParser.retrieveContainerManifest(container);

						// A null list means the container's text could not be read, so that
						// container is skipped and the others still load.
						if (containerIndex != null) {
							List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
							for (DvrEntryHolder entry : containerIndex) {
								DvrManifestEntry existingEntry = null;

								// Types 8, 9 and 18 are chunks, 999 is a codec entry, 0 is an
								// onMetadata entry and 998 is a time-map record; any other code is
								// logged and dropped.
								switch (entry.type) {
									// chunk entries
									case 8:
									case 9:
									case 18: {
										if (!verifyArtifactExistenceOnLoad || doesArtifactExist(container, entry.path)) {
											DvrChunkArtifact artifact = new DvrChunkArtifact(container, entry.path, entry.size);
											existingEntry = new DvrManifestChunkEntry(entry.type, entry.index, entry.start, entry.stop, entry.packetTime, entry.utcTime, artifact);
											// Encryption info is attached only when the entry
											// carried an encryption string.
											if (entry.encBase64 != null) { // deserialize encryption info
												DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
												encryptions.deserializeBase64(entry.encBase64);
												((DvrManifestChunkEntry) existingEntry).setEncryptions(encryptions);
											}
										}
									}
										break;
									// combined audio and video codec entry
									case 999: {
										byte[] audioSerializedBytes = Base64.decode(entry.audioCodec);
										MediaCodecInfoAudio audioCodecInfo = null;
										// An empty decoded array leaves that track's codec info
										// null, but the codec entry is still created.
										if (audioSerializedBytes != null && audioSerializedBytes.length > 0) {
											audioCodecInfo = new MediaCodecInfoAudio();
											audioCodecInfo.deserialize(audioSerializedBytes, 0, audioSerializedBytes.length);
										}

										byte[] videoSerializedBytes = Base64.decode(entry.videoCodec);
										MediaCodecInfoVideo videoCodecInfo = null;
										if (videoSerializedBytes != null && videoSerializedBytes.length > 0) {
											videoCodecInfo = new MediaCodecInfoVideo();
											videoCodecInfo.deserialize(videoSerializedBytes, 0, videoSerializedBytes.length);
										}

										existingEntry = new DvrManifestCodecEntry(entry.index, entry.start, entry.packetTime, entry.utcTime, audioCodecInfo, videoCodecInfo);
									}
										break;
									// onMetadata entry
									case 0: {
										if (!verifyArtifactExistenceOnLoad || doesArtifactExist(container, entry.path)) {
											DvrChunkArtifact metaDataArtifact = new DvrChunkArtifact(container, entry.path, entry.size);
											// The metadata is kept as decoded bytes next to its
											// artifact.
											byte[] metaDataSerializedBytes = Base64.decode(entry.metadata);
											existingEntry = new DvrManifestOnMetadataEntry(entry.index, entry.start, entry.packetTime, entry.utcTime, metaDataArtifact, metaDataSerializedBytes);
										}
									}
										break;
									// time map record entry
									case 998: {
										// The record takes dvrTime, packetTime, utcTime and name,
										// while the entry itself takes chunkIndex and start.
										TimeMapRecord timeMapRecord = new TimeMapRecord(entry.dvrTime, entry.packetTime, entry.utcTime, entry.name);
										existingEntry = new DvrManifestTimeMapEntry(entry.index, entry.chunkIndex, entry.start, entry.packetTime, entry.utcTime, timeMapRecord);
									}
										break;

									default:
										WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", 59 * 63) + entry);
										break;
								}

								// Entries skipped by the artifact check or by an unknown type
								// leave existingEntry null and are not added.
								if (existingEntry != null) {
									entries.add(existingEntry);
								}
							}

							// finally add entries to manifest
							manifest.addToManifest(entries);
						}
					}
				}

				// check for abnormal live stream indexes
				long retentionStart = mainManifestInfo.getPropertyLong(JSON.copyValueOf("", 46 + 19), 0);
				// A missing retention-start property reads as 0, which skips the purge check, as
				// any value at or below 0 does.
				if (retentionStart > 0) {
					long exportAvailableStart = mainManifestInfo.getPropertyLong(Base64.endsWith(276 / 91, ""), 0);
					// if the previously known exportAvailableStart is more than 10s away from
					// the retentionStart, the entries before retentionStart are purged.
					if (exportAvailableStart > 0) {
						// Example: exportAvailableStart 50000 and retentionStart 62000 differ by
						// 12000, so entries are purged; 55000 and 62000 differ by 7000, so nothing
						// is purged.
						if (Math.abs(exportAvailableStart - retentionStart) > 10000) {
							DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(retentionStart);
							manifest.purgeEntries(rangeGroup);
						}
					}
				}
				isFound = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.copyValueOf("", 59 + 67), Base64.endsWith(57 * 39, "")), e);
		}
		
		return isFound;
	}

	/**
	 * Returns false when no file system is set, so with verification on every artifact then counts
	 * as missing.
	 */
	protected boolean doesArtifactExist(String container, String file) {
		boolean artifactExist = false;
		if (fileSystem != null)
			artifactExist = fileSystem.exists(container, file);
		return artifactExist;
	}

}
