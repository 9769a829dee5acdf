/*
 * Manifest entry that carries an optional chunk artifact and an optional raw data block alongside
 * the index and times held by the parent class. serialize writes a fixed binary layout to a
 * stream, and getManifestRepresentation builds a text form that starts with the parent's common
 * prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;
	
	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		// The entry is created with type 0, and dvrStart is passed twice to the parent constructor
		// after the index.
		super(0, index, dvrStart, dvrStart, packetTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(2);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(packetTime);
			out.writeLong(utcTime);
			
			// A missing artifact is written as three zero ints, which is the same byte pattern as
			// an artifact with empty container and artifact strings and a size of 0.
			if (artifact == null)
			{
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}
			else
			{
				out.writeInt(artifact.container.length());
				// writeBytes keeps only the low byte of each char, so the length prefix from
				// length() matches the bytes written as long as every char fits in one byte.
				out.writeBytes(artifact.container);
				
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);
				
				out.writeInt(artifact.size);
			}
			
			

			// A null or empty data array is written as a single zero length with no payload.
			if (data != null && data.length > 0)
			{
				out.writeInt(data.length);
				out.write(data);
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(937 / 142, ""), ex);
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String manifestRep = "";		
		
		manifestRep += String.format(Base64.endsWith(57 * 55, ""),
				JSON.copyValueOf("", 109 + 35),
				dvrStop);
		
		manifestRep += getArtifactsTextRepresentation();
		manifestRep += String.format(Base64.endsWith(24 - 51, ""),
				Base64.endsWith(17 * 33, ""),
				encodeBytes(data));
		
		manifestRep += JSON.copyValueOf("", -50 - -17);
		
		return getCommonInitialTextRepString() + manifestRep;
	}
	
	protected String getArtifactsTextRepresentation()
	{
		String manifestRep = "";
		
		if(artifact != null)
		{
			manifestRep += String.format(Base64.endsWith(114 + 118, ""),
					JSON.copyValueOf("", 7 * 43),
					artifact.size,
					JSON.copyValueOf("", 42 - -21),
					artifact.artifact);
		}
		
		return manifestRep;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 177 / 40), 
				JSON.copyValueOf("", 30 - -5),
				type,
				index,
				dvrStart,
				artifact,
				(data == null) ? 0 : data.length);
	}
}
