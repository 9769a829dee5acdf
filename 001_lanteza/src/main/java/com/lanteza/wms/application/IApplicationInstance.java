package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Set;

/**
 * A description of an instance of an application that controls client connections, streams, shared objects, addon modules, etc. 
   for a set of media resources.  Also used to configure settings specific to the instance.
 */
public interface IApplicationInstance {

	public void shutdownClient(IClient client);
	/**
	 * isRestart tells a restart apart from a final stop. isRemove is true when the application is
	 * removing the instance from its map.
	 */
	public void shutdown(boolean isRestart, boolean isRemove);
	public IApplication getApplication();
	public String getName();
	public void setName(String name);
	public MediaStreamMap getStreams();
	public IVHost getVHost();
	public WMSProperties getProperties();
	public String getStreamType();
	public void setStreamType(String streamType);
	public boolean isAcceptConnection();
	public void setAcceptConnection(boolean accept);
	/**
	 * Counts every client accepted since the instance started. getClientCount gives only the
	 * clients connected now. The application's idle check needs the total to be above zero, so an
	 * instance that never had a client is not removed as idle.
	 */
	public int getClientCountTotal();
	public int getClientCount();
	public IClient getClient(int index);
	public ISharedObjects getSharedObjects();
	public ISharedObjects getSharedObjects(boolean create);
	public void addClientListener(IClientNotify listener);
	public void removeClientListener(IClientNotify listener);
	public void addMediaStreamListener(IMediaStreamNotify listener);
	public void removeMediaStreamListener(IMediaStreamNotify listener);
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean isTransient);
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean isTransient);
	public void addMediaCasterListener(IMediaCasterNotify listener);
	public void removeMediaCasterListener(IMediaCasterNotify listener);
	public ConnectionCounter getConnectionCounter();
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	
	public void broadcastMsg(String function, Object ... params);

	public IOPerformanceCounter getIOPerformanceCounter();

	public void addPlayStreamByName(IMediaStream stream, String name);
	public void removePlayStreamByName(IMediaStream stream);
	public List getPlayStreamsByName(String name);

	public MediaCasterStreamMap getMediaCasterStreams();
	public int getStreamCount();

	public ModuleFunctions getModFunctions();
	public void addModuleListener(IModuleNotify listener);
	public void removeModuleListener(IModuleNotify listener);
	public ModuleList getModuleList();
	public Object getModuleInstance(String name);
	
	/**
	 * The idle timeout in milliseconds that the application watchdog uses to remove the instance.
	 * Zero or less turns idle removal off.
	 */
	public int getApplicationTimeout();	
	public void setApplicationTimeout(int applicationTimeout);
	public int getPingTimeout();
	public void setPingTimeout(int pingTimeout);
	public int getValidationFrequency();
	public void setValidationFrequency(int validationFrequency);
	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	public String getRepeaterOriginUrl();
	public void setRepeaterOriginUrl(String url);
	public String[] getAllowDomains();
	public void setAllowDomains(String[] allowDomains);
	public void parseAllowDomains(String allowDomains);
	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int clientIdleFrequency);

	public String getStreamStorageDir();
	public void setStreamStorageDir(String streamStorageDir);

	public String getRsoStorageDir();
	public void setRsoStorageDir(String rsoStorageDir);

	public String getStreamStoragePath();	
	public String getRsoStoragePath();	

	public String getStreamVideoSampleAccess();
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public String getStreamAudioSampleAccess();
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public String getStreamReadAccess();
	public void setStreamReadAccess(String streamReadAccess);

	public String getStreamWriteAccess();
	public void setStreamWriteAccess(String streamWriteAccess);

	public String getSharedObjectReadAccess();
	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public String getSharedObjectWriteAccess();
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);
	
	public String getRTPAuthenticationMethod();
	public void setRTPAuthenticationMethod(String rtpAuthenticationMethod);
	public int getRTPAVSyncMethod();
	public void setRTPAVSyncMethod(int avSyncMethod);
	public int getRTPMaxRTCPWaitTime();
	public void setRTPMaxRTCPWaitTime(int maxRTCPWaitTime);
	public Set<RTPSession> getRTPSessions();
	/**
	 * Counted together with media caster streams. Any live RTP session keeps the instance from
	 * being removed as idle.
	 */
	public int getRTPSessionCount();
	public void addRTPSession(RTPSession rtpSession);
	public void removeRTPSession(RTPSession rtpSession);
	
	/**
	 * The application watchdog takes this lock while it reads client counts and the client remove
	 * time.
	 */
	public WMSReadWriteLock getClientsLockObj();
	
	public WMSProperties getStreamProperties();
	public WMSProperties getMediaCasterProperties();
}
