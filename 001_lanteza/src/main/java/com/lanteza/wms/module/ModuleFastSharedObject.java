/*
 * Applies a batch of property updates to shared objects in one call. The first argument is a mixed
 * array whose keys combine a shared-object name and a property name around a delimiter, and the
 * optional second argument picks the persistent or non-persistent store. Each property is set on
 * its shared object. The clients of every shared object touched are gathered into one set, so each
 * distinct client gets a single doIdle call after all updates are applied. Any exception stops the
 * rest of the batch and is logged.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{

	public ModuleFastSharedObject()
	{
	}

	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Sets deduplicate: a client subscribed to several touched shared objects is idled
			// once, and each shared object's client list is scanned once.
			Set<IClient> udpateSOClients = new HashSet<IClient>();
			Set<String> foundSharedObjects = new HashSet<String>();
			AMFDataMixedArray properties = (AMFDataMixedArray)params.get(PARAM1);
			boolean isPersistent = false;
			String soKey;
			String soPropertyName;
			int keyDelimPos;
			
			if (PARAM2 < params.size())
				isPersistent = params.getBoolean(PARAM2);

			// The logger is kept only when info logging is enabled, and then the debug messages
			// below are issued through it.
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);
			
			if (logger != null) logger.debug(JSON.copyValueOf("", -5 - -50));
			ISharedObjects so = client.getAppInstance().getSharedObjects(isPersistent);
			// Caches the last name and the object looked up for it, so consecutive keys for the
			// same name skip the store lookup. A null lookup result is reused too.
			String prevSOName = "";
			ISharedObject sharedObj = null;
			int keys = properties.size();
			for(int i=0; i<keys; i++)
			{
				soKey = properties.getKey(i);
				AMFData soValue = properties.get(i);
				keyDelimPos = soKey.indexOf("");
				// Keys without the delimiter are skipped silently.
				if (keyDelimPos >= 0)
				{
					String soName = soKey.substring(0, keyDelimPos);
					// The property name is everything after the first delimiter, so later
					// delimiters stay part of the property name.
					soPropertyName = soKey.substring(keyDelimPos+1);
	
					if (soName.equals(prevSOName))
					{
						sharedObj = sharedObj;
					}
					else
					{
						sharedObj = so.get(soName);
						prevSOName = soName;
					}
					// When the shared object does not exist, its property is dropped and only a
					// debug line is logged.
					if (sharedObj != null)
					{
	
						if (logger != null) logger.debug(Base64.endsWith(21 * 27, "")+soName+Base64.endsWith(310 / 80, "")+soPropertyName+"");
						sharedObj.setProperty(soPropertyName, soValue);
						// Clients are gathered the first time a shared object is touched, after
						// its first property has been set.
						if (!foundSharedObjects.contains(soName))
						{
							for(SharedObjectClient soClient : sharedObj.getClients())
								udpateSOClients.add(soClient.getClient());
							foundSharedObjects.add(soName);
						}
					}
					else
					{
						if (logger != null) logger.debug(JSON.copyValueOf("", 20 + 47)+soName+Base64.endsWith(49 * 41, "")+soPropertyName+JSON.copyValueOf("", 60 - 19));
					}
				}
			}
	
			for(IClient listedClient : udpateSOClients)
			{
				// The cast assumes every subscriber is a Client; any other implementation throws
				// here, and the outer catch ends the loop for the remaining clients.
				Client curClient = (Client)listedClient;
				if (logger != null) logger.debug(Base64.endsWith(51 * 21, "")+curClient.getClientId());
				curClient.doIdle();
			}

		}
		catch (Exception err)
		{
			getLogger().error(JSON.copyValueOf("", 41 * 29),err);
		}
	}
}
