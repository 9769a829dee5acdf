/*
 * Holds the settings for one generated class: its name and package, one flag per event method to
 * include, a custom-function flag with its name and, once set, the class's JDT IType. Each field
 * is a plain read-write property with no checks. Flags start false and strings start empty. The
 * wizard reads getClassType after page1.createType to find the file to open.
 */
package com.lanteza.wms.eclipse.sdk;

import org.eclipse.jdt.core.IType;

public class WowzaClassDescription
{
	/**
	 * Empty until set. No setter checks for null or for a valid Java identifier.
	 */
	private String className = "";
	/**
	 * Stays null until setClassType is called. The wizard treats null as "no class created" and
	 * opens no editor.
	 */
	private IType classType = null;
	/**
	 * Each event-method flag matches, by name, one checkbox key constant in the dialog helper; for
	 * example, eventMethodOnAppStart matches CHECKBOXONAPPSTART. All start false, so an untouched
	 * description selects no event methods.
	 */
	private boolean eventMethodOnAppStart 								= false;
	private boolean eventMethodOnAppStop 								= false;
	private boolean eventMethodOnConnect								= false;
	private boolean eventMethodOnConnectAccept							= false;
	private boolean eventMethodOnConnectReject							= false;
	private boolean eventMethodOnStreamCreate							= false;
	private boolean eventMethodOnStreamDestroy							= false;
	private boolean eventMethodOnDisconnect								= false;
	private boolean eventMethodOnCall									= false;
	/**
	 * Unlike the other flags, this one has no row in the dialog helper's checkbox table. It goes
	 * together with customFunctionName.
	 */
	private boolean eventMethodCustomFunction							= false;
	/**
	 * The eight flags from here to eventMethodOnRTPSessionDestroy come in create and destroy
	 * pairs, one pair per session kind: HTTP, HTTP Cupertino streaming, HTTP Smooth streaming and
	 * RTP.
	 */
	private boolean eventMethodOnHTTPSessionCreate						= false;	 
	private boolean eventMethodOnHTTPSessionDestroy						= false; 
	private boolean eventMethodOnHTTPCupertinoStreamingSessionCreate	= false; 
	private boolean eventMethodOnHTTPCupertinoStreamingSessionDestroy 	= false; 
	private boolean eventMethodOnHTTPSmoothStreamingSessionCreate		= false; 
	private boolean eventMethodOnHTTPSmoothStreamingSessionDestroy		= false; 
	private boolean eventMethodOnRTPSessionCreate						= false;
	private boolean eventMethodOnRTPSessionDestroy						= false;
	
	/**
	 * Goes with eventMethodCustomFunction, but the two are set separately. A name may be set while
	 * the flag is false, or the reverse.
	 */
	private String customFunctionName = "";
	/**
	 * Empty by default. Nothing here checks that it is a valid package name.
	 */
	private String packageName = "";
	
	public String getClassName()
	{
		return className;
	}
	public void setClassName(String className)
	{
		this.className = className;
	}
	
	public boolean isEventMethodOnAppStart()
	{
		return eventMethodOnAppStart;
	}
	public void setEventMethodOnAppStart(boolean eventMethodOnAppStart)
	{
		this.eventMethodOnAppStart = eventMethodOnAppStart;
	}

	public boolean isEventMethodOnAppStop()
	{
		return eventMethodOnAppStop;
	}
	public void setEventMethodOnAppStop(boolean eventMethodOnAppStop)
	{
		this.eventMethodOnAppStop = eventMethodOnAppStop;
	}
	
	public boolean isEventMethodOnCall()
	{
		return eventMethodOnCall;
	}
	public void setEventMethodOnCall(boolean eventMethodOnCall)
	{
		this.eventMethodOnCall = eventMethodOnCall;
	}
	
	public boolean isEventMethodOnConnect()
	{
		return eventMethodOnConnect;
	}
	public void setEventMethodOnConnect(boolean eventMethodOnConnect)
	{
		this.eventMethodOnConnect = eventMethodOnConnect;
	}

	public boolean isEventMethodOnConnectAccept()
	{
		return eventMethodOnConnectAccept;
	}
	public void setEventMethodOnConnectAccept(boolean eventMethodOnConnectAccept)
	{
		this.eventMethodOnConnectAccept = eventMethodOnConnectAccept;
	}

	public boolean isEventMethodOnConnectReject()
	{
		return eventMethodOnConnectReject;
	}
	public void setEventMethodOnConnectReject(boolean eventMethodOnConnectReject)
	{
		this.eventMethodOnConnectReject = eventMethodOnConnectReject;
	}

	public boolean isEventMethodOnDisconnect()
	{
		return eventMethodOnDisconnect;
	}
	public void setEventMethodOnDisconnect(boolean eventMethodOnDisconnect)
	{
		this.eventMethodOnDisconnect = eventMethodOnDisconnect;
	}

	public boolean isEventMethodOnStreamCreate()
	{
		return eventMethodOnStreamCreate;
	}
	public void setEventMethodOnStreamCreate(boolean eventMethodOnStreamCreate)
	{
		this.eventMethodOnStreamCreate = eventMethodOnStreamCreate;
	}

	public boolean isEventMethodOnStreamDestroy()
	{
		return eventMethodOnStreamDestroy;
	}
	public void setEventMethodOnStreamDestroy(boolean eventMethodOnStreamDestroy)
	{
		this.eventMethodOnStreamDestroy = eventMethodOnStreamDestroy;
	}
	
	public String getPackageName()
	{
		return packageName;
	}
	
	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}
	
	public String getCustomFunctionName()
	{
		return customFunctionName;
	}
	
	public void setCustomFunctionName(String customFunctionName)
	{
		// Stores the name exactly as given, including null or an empty string.
		this.customFunctionName = customFunctionName;
	}
	/**
	 * @return the eventMethodCustomFunction
	 */
	public boolean isEventMethodCustomFunction()
	{
		return eventMethodCustomFunction;
	}	
	/**
	 * @param eventMethodCustomFunction the eventMethodCustomFunction to set
	 */
	public void setEventMethodCustomFunction(boolean eventMethodCustomFunction)
	{
		this.eventMethodCustomFunction = eventMethodCustomFunction;
	}
	
	public IType getClassType()
	{
		return classType;
	}
	
	public void setClassType(IType classType)
	{
		// The IType stored here is what the wizard later casts, through getResource, to the IFile
		// it opens.
		this.classType = classType;
	}
	public boolean isEventMethodOnHTTPSessionCreate()
	{
		return eventMethodOnHTTPSessionCreate;
	}
	public void setEventMethodOnHTTPSessionCreate(
			boolean eventMethodOnHTTPSessionCreate)
	{
		// The session flag setters only store their value. None resets or links its create or
		// destroy partner, so either half of a pair can be selected alone.
		this.eventMethodOnHTTPSessionCreate = eventMethodOnHTTPSessionCreate;
	}
	public boolean isEventMethodOnHTTPSessionDestroy()
	{
		return eventMethodOnHTTPSessionDestroy;
	}
	public void setEventMethodOnHTTPSessionDestroy(
			boolean eventMethodOnHTTPSessionDestroy)
	{
		this.eventMethodOnHTTPSessionDestroy = eventMethodOnHTTPSessionDestroy;
	}
	public boolean isEventMethodOnHTTPCupertinoStreamingSessionCreate()
	{
		return eventMethodOnHTTPCupertinoStreamingSessionCreate;
	}
	public void setEventMethodOnHTTPCupertinoStreamingSessionCreate(
			boolean eventMethodOnHTTPCupertinoStreamingSessionCreate)
	{
		this.eventMethodOnHTTPCupertinoStreamingSessionCreate = eventMethodOnHTTPCupertinoStreamingSessionCreate;
	}
	public boolean isEventMethodOnHTTPCupertinoStreamingSessionDestroy()
	{
		return eventMethodOnHTTPCupertinoStreamingSessionDestroy;
	}
	public void setEventMethodOnHTTPCupertinoStreamingSessionDestroy(
			boolean eventMethodOnHTTPCupertinoStreamingSessionDestroy)
	{
		this.eventMethodOnHTTPCupertinoStreamingSessionDestroy = eventMethodOnHTTPCupertinoStreamingSessionDestroy;
	}
	public boolean isEventMethodOnHTTPSmoothStreamingSessionCreate()
	{
		return eventMethodOnHTTPSmoothStreamingSessionCreate;
	}
	public void setEventMethodOnHTTPSmoothStreamingSessionCreate(
			boolean eventMethodOnHTTPSmoothStreamingSessionCreate)
	{
		this.eventMethodOnHTTPSmoothStreamingSessionCreate = eventMethodOnHTTPSmoothStreamingSessionCreate;
	}
	public boolean isEventMethodOnHTTPSmoothStreamingSessionDestroy()
	{
		return eventMethodOnHTTPSmoothStreamingSessionDestroy;
	}
	public void setEventMethodOnHTTPSmoothStreamingSessionDestroy(
			boolean eventMethodOnHTTPSmoothStreamingSessionDestroy)
	{
		this.eventMethodOnHTTPSmoothStreamingSessionDestroy = eventMethodOnHTTPSmoothStreamingSessionDestroy;
	}
	public boolean isEventMethodOnRTPSessionCreate()
	{
		return eventMethodOnRTPSessionCreate;
	}
	public void setEventMethodOnRTPSessionCreate(
			boolean eventMethodOnRTPSessionCreate)
	{
		this.eventMethodOnRTPSessionCreate = eventMethodOnRTPSessionCreate;
	}
	public boolean isEventMethodOnRTPSessionDestroy()
	{
		return eventMethodOnRTPSessionDestroy;
	}
	public void setEventMethodOnRTPSessionDestroy(
			boolean eventMethodOnRTPSessionDestroy)
	{
		// Like every setter here, this changes only its own field, so setters can be called in any
		// order and repeated without effect beyond the last value.
		this.eventMethodOnRTPSessionDestroy = eventMethodOnRTPSessionDestroy;
	}

}
