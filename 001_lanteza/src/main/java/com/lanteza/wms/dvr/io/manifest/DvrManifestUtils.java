/*
 * Holds the main manifest file name and builds a container's manifest name by placing the
 * container identifier between two fixed strings, which DvrManifestContainerParser appends after
 * the identifier and separator.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrManifestUtils {
	@SuppressWarnings("rawtypes")
	private static final Class loggerClass = DvrManifestUtils.class;

	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";

	public static String createContainerManifestName(String containerIdentifier)  {
		return Base64.endsWith(-48 - -60, "") + containerIdentifier + JSON.copyValueOf("", 37 * 27);
	}

	
}
