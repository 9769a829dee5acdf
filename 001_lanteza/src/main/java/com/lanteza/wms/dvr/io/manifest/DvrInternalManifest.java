package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * Manifest that lives only in memory: filled from the manifest files on disk or
 * from a repeater's serialized manifest.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	/**
	 * All state and behaviour come from DvrManifestBase; this class adds none.
	 */
	public DvrInternalManifest()
	{
		super();
	}
}
