package com.lanteza.util;

import java.io.File;

/**
 * Called for each file a directory walk (FileUtils) finds.
 */
public interface IFileProcess
{
	public void onFile(File file);
}
