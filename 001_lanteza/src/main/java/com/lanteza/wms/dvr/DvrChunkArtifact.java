/*
 * Describes one stored chunk artifact by container name, artifact name and size, all held in
 * public fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String	container	= null;
	public String	artifact	= null;
	public int		size		= 0;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		super();
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	/**
	 * Joins container and artifact with the DVR file system separator.
	 */
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.startsWith("", 59 * 49), container, artifact, size);
	}

}
