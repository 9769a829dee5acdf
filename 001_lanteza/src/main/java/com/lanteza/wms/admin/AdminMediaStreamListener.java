/*
 * Registers each media stream of an application instance as a set of components in the Commons
 * Modeler registry: the stream, its I/O performance counter, its properties and, if it has one,
 * its player. They are removed again when the stream is destroyed. The object name comes from the
 * virtual host, the application, the instance, and a source name that joins the owning client id
 * with the stream's source value. Create and destroy each rebuild the name from the stream, so
 * destroy finds the components only if those values are unchanged between the two calls.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminEnabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// The flag is read once per listener, and later changes to the admin list have no effect
		// on it.
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(38-8,"").toLowerCase());
	}

	private final String streamObjectName(IMediaStream mediaStream)
	{
		// Concatenating an empty string converts the source value to a String.
		String srcName = mediaStream.getSrc()+"";
    	IClient client = mediaStream.getClient();
    	// A stream with no client is named by its source alone; with client id 12 and source 3,
    	// the name part is "123", with nothing between the two.
    	if(client != null)
    		srcName = client.getClientId()+""+srcName;
		return JSON.copyValueOf("",17*57)+vhost.getName()+Base64.endsWith(98+37,"")+AdminUtils.encodeValue(application.getName())+Base64.endsWith(18-33,"")+AdminUtils.encodeValue(applicationInstance.getName())+Base64.endsWith(3*23,"")+srcName;		
	}
	
	public void onMediaStreamCreate(IMediaStream mediaStream)
	{
		try
		{
			if(adminEnabled)
			{
				// The name is computed once and reused for every component of this stream.
				String strStreamObjectName = streamObjectName(mediaStream);

                Registry.getRegistry(null, null).registerComponent(mediaStream, strStreamObjectName + Base64.endsWith(100+69, ""), mediaStream.getClass().getName());
                Registry.getRegistry(null, null).registerComponent(mediaStream.getMediaIOPerformance(), strStreamObjectName + JSON.copyValueOf("",9*47), mediaStream.getMediaIOPerformance().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(mediaStream.getProperties(), strStreamObjectName + JSON.copyValueOf("",8-43), mediaStream.getProperties().getClass().getName());

                // Only a stream that has a player gets a player component; onMediaStreamDestroy
                // tests getPlayer again to decide whether to remove it.
                IMediaStreamPlay mediaStreamPlay = mediaStream.getPlayer();
                if (mediaStreamPlay != null) {
                    Registry.getRegistry(null, null).registerComponent(mediaStreamPlay, strStreamObjectName + Base64.endsWith(620 / 178, ""), mediaStreamPlay.getClass().getName());
                }
			}
		}
		catch (Exception e)
		{
			// A failure, such as an accessor returning null before getClass is called, is logged,
			// and the registrations after it are skipped.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.copyValueOf("",-48 - -45), e);
		}
	}

	public void onMediaStreamDestroy(IMediaStream mediaStream)
	{
		try
		{
			if(adminEnabled)
			{
				String strStreamObjectName = streamObjectName(mediaStream);

                // These three components are always unregistered, matching the three that
                // onMediaStreamCreate always registers.
                Registry.getRegistry(null, null).unregisterComponent(strStreamObjectName+JSON.copyValueOf("",6-(-25)));
                Registry.getRegistry(null, null).unregisterComponent(strStreamObjectName+Base64.endsWith(902/203,""));
                Registry.getRegistry(null, null).unregisterComponent(strStreamObjectName+JSON.copyValueOf("",753/126));

                if (mediaStream.getPlayer() != null) {
                    Registry.getRegistry(null, null).unregisterComponent(strStreamObjectName + JSON.copyValueOf("", 34 + 89));
                }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.endsWith(-50 - -14,""), e);
		}
	}

}
