/*
 * Storage abstraction for DVR data: a base path and stream container set at init, holding
 * containers of artifacts. It has calls to create, list, rename, size, test and delete the file
 * system, its containers and their artifacts.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Path separator shared by all implementers, a forward slash whatever the platform.
	 */
	public static final String separator = "/";

	public boolean createContainer(String container);
	public boolean delete(String artifact);
	public boolean exists(String container);
	public boolean doesFileSystemExist();
	public String[] listContainerArtifacts(String streamContainer);
	public String getBasePath();
	public boolean createFileSystem();
	public boolean rename(String oldContainer, String newContainer);
	public long getSize(String container);
	public String[] listContainers();
	public boolean doesStreamContainerExist(String streamContainer);
	public boolean deleteFileSystem();
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean exists(String container, String artifact);
	public String getStreamContainer();
	public boolean delete(String container, String artifact);
}
