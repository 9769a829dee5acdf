package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The password files in use, one instance per file (keyed by absolute path), shared by
 * everything that authenticates against the same file.
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = null;
	private static Object instanceLock = new Object();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		// A separate lock object guards the singleton, so creating it never waits on
		// getPasswordFile, which locks the instance.
		synchronized (instanceLock)
		{
			if (instance == null)
				instance = new AuthenticationPasswordFiles();
			return instance;
		}
	}

	/**
	 * Gets the password file, loading it the first time it is asked for.
	 */
	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// The absolute path is the key, so relative and absolute names of one file share an
		// instance; getAbsolutePath does not resolve links or "..", so such paths get their own.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			// Created and stored while holding the lock, so concurrent callers asking for one file
			// never get two instances.
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
