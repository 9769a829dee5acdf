/*
 * Manifest entry for a recorded media chunk, carrying its artifact location and optional
 * encryption info on top of the common timing fields. serialize writes a version-2 record whose
 * field order must match the chunk branch of DvrManifestEntryFactory.deserialize: type, index,
 * start, stop, packet time, UTC time, container, artifact name, size, then a length-prefixed
 * encryption blob. getManifestRepresentation builds the text form from the shared prefix, the stop
 * time, the artifact part and a Base64 encryption part.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry {

	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;
	protected DvrChunkArtifact artifact;
	/**
	 * Null means no encryption; serialize then writes a zero length and the text form omits the
	 * encryption part.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long startTC, long stopTC, long packetTime, long utcTime, DvrChunkArtifact chunkArtifact) {
		this(type, index, startTC, stopTC, packetTime, utcTime, chunkArtifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long startTC, long stopTC, long packetTime, long utcTime, DvrChunkArtifact chunkArtifact,
			DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, startTC, stopTC, packetTime, utcTime);
		this.artifact = chunkArtifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact() {
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptionInfos) {
		this.encryptions = encryptionInfos;
	}

	public DvrEncryptionInfoHolder getEncryptions() {
		return this.encryptions;
	}

	@Override
	public void serialize(DataOutputStream buffer) {
		try {
			// version
			buffer.writeByte(2);

			buffer.writeInt(type);
			buffer.writeInt(index);
			buffer.writeLong(dvrStart);
			buffer.writeLong(dvrStop);
			//add packet time and utc time
			buffer.writeLong(packetTime);
			buffer.writeLong(utcTime);

			if (artifact != null) {
				// Each string is written as an int length followed by writeBytes, which emits only
				// the low byte of each char; the factory reads it back with new String(bytes).
				buffer.writeInt(artifact.container.length());
				buffer.writeBytes(artifact.container);

				buffer.writeInt(artifact.artifact.length());
				buffer.writeBytes(artifact.artifact);
				buffer.writeInt(artifact.size);
			} else {
				// Three zeros stand for an empty container, an empty artifact name and size 0, so
				// the factory rebuilds no artifact.
				buffer.writeInt(0);
				buffer.writeInt(0);
				buffer.writeInt(0);
			}

			if (encryptions != null) {
				byte[] encInfo = encryptions.serialize();
				// The length prefix lets the reader slice the encryption bytes out and hand them
				// to DvrEncryptionInfoHolder.deserialize.
				buffer.writeInt(encInfo.length);
				buffer.write(encInfo);
			} else {
				buffer.writeInt(0);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 47 * 31), e);
		}
	}

	@Override
	public String getManifestRepresentation() {
		String artifactTokenRep = String.format(Base64.endsWith(205 / 38, ""), Base64.endsWith(-12 - -55, ""), dvrStop);
		String artifactsStr = getArtifactsTextRepresentation();
		String encryptionsStr = getEncryptionsTextRepresentation();
		// The concatenation order fixes the field order of the text line: common fields, stop
		// time, artifact, encryptions, then the closing text.
		return getCommonInitialTextRepString() + artifactTokenRep + artifactsStr + encryptionsStr + JSON.copyValueOf("", 52 - -45);
	}

	protected String getEncryptionsTextRepresentation() {
		String encryptionsStr = "";
		// An empty holder is treated like null, so no encryption field appears.
		if (encryptions != null && !encryptions.isEmpty()) {
			encryptionsStr = String.format(JSON.copyValueOf("", 31 * 37), Base64.endsWith(57 * 59, ""), Base64.encodeBytes(encryptions.serialize()));
		}
		return encryptionsStr;
	}

	protected String getArtifactsTextRepresentation() {
		String artifactsStr = "";
		// Without an artifact, the text form carries no artifact or size fields.
		if (artifact != null) {
			artifactsStr = String.format(JSON.copyValueOf("", 936 / 201), JSON.copyValueOf("", 41 * 29),
					artifact.size, Base64.endsWith(1357 / 230, ""), artifact.artifact);
		}
		return artifactsStr;
	}

	@Override
	public String toString() {
		// Includes the duration computed as stop minus start (start 1000 and stop 3000 give 2000)
		// and the UTC time in formatted form.
		return String.format(JSON.copyValueOf("", 13 * 3),
				JSON.copyValueOf("", -5 - -6), type, index, dvrStart, dvrStop, dvrStop - dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));

	}
}
