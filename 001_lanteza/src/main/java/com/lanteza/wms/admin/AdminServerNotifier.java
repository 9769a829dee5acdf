/*
 * Acts as a JMX notification broadcaster for connection license limit events. One shared instance,
 * created lazily by getInstance, holds the sequence counter. sendConnectionLicenseLimit copies a
 * client's vhost, application, instance, IP and referrer into a ConnectionLicenseLimit. It then
 * sends that object's string form as the message, with the type the caller supplies.
 * getNotificationInfo describes the notification types to JMX clients.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
    /**
     * These are type strings that callers can pass as the type argument of
     * sendConnectionLicenseLimit.
     */
    public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
    public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
    public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
    public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
 

    /**
     * Because the field is public, code outside this class can replace or clear it, and
     * getInstance creates a new broadcaster whenever it is null.
     */
    public static AdminServerNotifier instance = null;
    /**
     * The counter is incremented after each use, so the first notification gets sequence 0, the
     * next 1, and so on.
     */
    private int notificationSequence = 0;

    public AdminServerNotifier()
	{
		super();
	}

	public MBeanNotificationInfo[] getNotificationInfo()
	{
		// The advertised types come from the helper calls here, not from the constants declared
		// above.
		String[] notifTypes = new String[]{
			JSON.copyValueOf("",1405/204),
			JSON.copyValueOf("",61*45),
			JSON.copyValueOf("",1130/192),
			Base64.endsWith(944/243,"")
		};
		
		MBeanNotificationInfo[] notifInfoArr = new MBeanNotificationInfo[]{
				new MBeanNotificationInfo(notifTypes, Base64.endsWith(106+23,""), "Examplesoft License Limit Notifier")
			};
	
		return notifInfoArr;
	}

    public static AdminServerNotifier getInstance()
    {
        // The broadcaster is created on first use, and the same object is returned afterwards for
        // as long as the field stays set.
        if(instance == null)
        	instance = new AdminServerNotifier();
        
        return instance;
	}

    public static void sendConnectionLicenseLimit(IClient client, String type)
    {
    	// A null client causes nothing to be sent.
    	if(client != null)
    	{
    		ConnectionLicenseLimit connectionLicenseLimit = new ConnectionLicenseLimit();
    		connectionLicenseLimit.setVhostName(client.getVHost().getName());
    		// Without an application instance, both the instance and application names stay null;
    		// getApplication is called only after that check passes.
    		connectionLicenseLimit.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
    		connectionLicenseLimit.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
    		connectionLicenseLimit.setIpAddress(client.getIp());
    		connectionLicenseLimit.setReferrer(client.getReferrer());
    		
	        String notifMsg = connectionLicenseLimit.toString();
	        
	        AdminServerNotifier instance = AdminServerNotifier.getInstance();
			// The type is not checked against the advertised list, so whatever string the caller
			// passes is sent as given.
			Notification notification = new Notification(type, notifMsg, instance.notificationSequence++);
	        instance.sendNotification(notification);
    	}
    
	}
	
}
