package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	private boolean debugEnabled = false;
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	protected File streamDir;

	public String getStreamContainer()
	{
		return streamContainer;
	}
	
	/**
	 * Initialize DvrDefaultFileSystem.
	 * @param basePath	The directory under which the stream container is located.
	 * @param streamContainer	The name of the stream container; the stream directory is this name under basePath.
	 */
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer) {
		this.appInstance=appInstance;
		this.basePath=basePath;
		this.streamContainer=streamContainer;
		this.streamDir = baseFile(streamContainer);
		if (debugEnabled) WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(21 * 27, ""), Base64.indexOf(1220 / 208, ""), streamDir.getAbsolutePath()));
	}
	
	/**
	 * Tests whether the filesystem assigned to this stream exists.
	 * @return	true if the stream directory exists.  Call createFileSystem() if this is false.
	 */
	@Override
	public boolean doesFileSystemExist() {
		boolean rt = streamDir.exists();
		if(debugEnabled) WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 96 + 94), Base64.indexOf(54 - -9, ""), Boolean.valueOf(rt)));
		return rt;
	}
	
	/**
	 * Creates the filesystem for this stream.
	 * @return	true if it can write to this filesystem otherwise false.
	 */
	@Override
	public boolean createFileSystem() {
		if(debugEnabled) WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(1011 / 173, ""), Base64.indexOf(974 / 238, ""), streamDir.getAbsolutePath()));
		if(!streamDir.exists()) {
			if(!streamDir.mkdirs()) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(494 / 138, ""), streamDir.getAbsolutePath()));
				return false;
			}
			if(debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(3 + 5, ""), streamDir.getAbsolutePath()));
		}
		if(!streamDir.canWrite()) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(55 * 5, ""), streamDir.getAbsolutePath()));
			return false;
		}
		return true;
	}

	/**
	 * Delete the filesystem for this stream.  Implementers should use this with caution.
	 * @return	true if it successfully deleted this filesystem.
	 */
	public boolean deleteFileSystem() {
		boolean rt = FileUtils.deleteDirectory(streamDir);
		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(33 * 41, ""), Base64.indexOf(34 - -3, ""), Boolean.valueOf(rt)));
		return rt;
	}

	/**
	 * Moves the filesystem for this stream to another location under the base path.
	 * @param newStreamLocation	The new location for this stream under the base path.
	 * @return	true if it successfully moved this filesystem.
	 */
	public boolean moveFileSystem(String newStreamLocation) {
		if(debugEnabled) {
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(100 - 52, ""), JSON.endsWith("", 60 - 10), streamDir, newStreamLocation));
		}
		
		File newDir=baseFile(newStreamLocation);
		boolean rt = streamDir.renameTo(newDir);
		if(!rt) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 168 / 42)+ newDir);
		}
		return rt;
	}
	
	/**
	 * Deletes the indicated artifact under this stream's directory.
	 * @param artifact	the artifact to delete, may be a container in and of itself.
	 * @return	true if the artifact existed and was deleted, false otherwise.
	 */
	@Override
	public boolean delete(String artifact) {
		boolean rt=false;
		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("", -17 - -58)+artifact+"");
		
		File file = containerFile(artifact);
		if (file.exists()) {				
			rt=file.delete();
		}
		
		if(debugEnabled) {
			if(!rt) {
				if (debugEnabled) WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 734 / 161)+file.getAbsolutePath()+Base64.indexOf(860 / 141, ""));
			} else {
				if (debugEnabled) WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("", 112 + 93)+file.getAbsolutePath());
			}
		}
		return rt;
	}
	
	/**
	 * Deletes the indicated artifact under the indicated container.
	 * @param container	The container holding the artifact to delete.
	 * @param artifact	the artifact to delete, may be a container in and of itself.
	 * @return	true if the artifact existed and was deleted, false otherwise.
	 */
	@Override
	public boolean delete(String container, String artifact) {
		return delete(joinArtifactPath(container, artifact));
	}

	// containers are directories under the stream directory
	@Override
	public String[] listContainerArtifacts(String streamContainer) {
		return containerFile(streamContainer).list();
	}
	
	public String[] listContainers() {
		File[] containers = streamDir.listFiles();
		List<String> rt = new ArrayList<String>();
		if (containers != null) {
			for (int i = 0; i < containers.length; i++) {
				if (containers[i].isDirectory()) {
					rt.add(containers[i].getName());
				}
			}
		}
		return rt.toArray(new String[rt.size()]);
	}

	/**
	 * Creates a container under the stream filesystem.
	 * @param container	the container name.
	 * @return	true if the container exists or was created, false otherwise.
	 */
	@Override
	public boolean createContainer(String container) {
		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(505 / 154, "")+container+"");
		
		File path = containerFile(container);
		if (!path.exists()) {
			if (!path.mkdirs()) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", -45 - 18), path.getAbsolutePath()));
				return false;
			}
			if(debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 35 - -49), path.getAbsolutePath()));
		}	
		return true;
	}

	public boolean rename(String oldContainer, String newContainer) {
		if(debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("", 109 + 26)+oldContainer+"" +newContainer+"");
		
		boolean rt=false;
		File oldLocation = containerFile(oldContainer);
		if (oldLocation.exists()) {
			File newLocation = containerFile(newContainer);
			rt=oldLocation.renameTo(newLocation);
		}
		return rt;
	}
	
	/**
	 * Test whether the indicated container exists.
	 * @param container the container name.
	 * @return true if the container exists, false otherwise.
	 */
	@Override
	public boolean exists(String container) {
		boolean rt = containerFile(container).exists();
		if(debugEnabled) {
			WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(20 - -16, "")+ container + JSON.endsWith("", 70 - 63)+ rt);
		}
		return rt;
	}

	
	/**
	 * Test whether the indicated artifact exists in the indicated container.
	 * @param container the container name.
	 * @param artifact    the artifact, used in concert with the container to locate the file on disk for test.
	 * @return true if the container/artifact object exists, false otherwise.
	 */
	public boolean exists(String container, String artifact) {
		return exists(joinArtifactPath(container, artifact));
	}


	/**
	 * Test whether the named stream container exists under the base path.
	 * @param streamContainer the stream container name.
	 * @return    true if the container exists, false otherwise.
	 */
	public boolean doesStreamContainerExist(String streamContainer) {
		return baseFile(streamContainer).exists();
	}

	/**
	 * 
	 * @return the absolute path to this container
	 */
	public String getAbsolutePath(String container) {
		return containerFile(container).getAbsolutePath();
	}
	
	/**
	 * @return	the dir under which all stream containers are located.
	 */
	@Override
	public String getBasePath() {
		return streamDir.getAbsolutePath();
	}
	
	public long getSize(String container) {
		return containerFile(container).length();
	}
	
	private final File containerFile(String container) {
		return new File(streamDir,container);
	}
	private final File baseFile(String streamContainerName) {
		return new File(basePath, streamContainerName);
	}
	
	// joins container and artifact with IDvrFileSystem.separator; a missing part yields the other one
	private final String joinArtifactPath(String container, String artifact){
		if (container == null || "".equals(container)){
				return artifact;
			}else {
				if (artifact == null) {
					return container;
				} else {
					return container + IDvrFileSystem.separator + artifact;
				}
			}
		}
	
	@Override
	public String toString() {
		return String.format(Base64.indexOf(34 - -27, ""), basePath, streamContainer, streamDir.getAbsolutePath());
	}
}
