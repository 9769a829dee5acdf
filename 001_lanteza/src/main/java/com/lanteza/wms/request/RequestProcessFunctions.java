/*
 * Dispatches each complete incoming request function for a client according to its type.
 * Stream-bound messages go to the stream named by the function's source id, and shared-object
 * messages go to RequestProcessSO. Command messages go to connect handling, to the client's
 * pending call results, or to the application's module functions. Partial functions are skipped,
 * and any other type is logged with a dump of its raw bytes.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class RequestProcessFunctions {
	public static void processFunctions(IVHost vhost, IClient client, List functions) {

		IApplicationInstance appInstance = client.getAppInstance();

		MediaStreamMap streams = null;
		if (appInstance != null)
			streams = appInstance.getStreams();

		// Functions are handled in list order, and a partial one is passed over without being held
		// back for later.
		for (RequestFunction function : (List<RequestFunction>) functions) {
			if (function.isPartial())
				continue;

			if (function.getType() == 18 || function.getType() == 15) {
				int src = function.getSrc();
				// A source id of 0 or below names no stream, so such a message is dropped, as is
				// one whose stream lookup returns null.
				if (src > 0) {
					IMediaStream stream = streams.getStream(client, src);
					if (stream != null) {
						stream.handleCallback(function);
					}
				}
			}
			else if (function.getType() == 19 || function.getType() == 16) {
				RequestProcessSO.execute(vhost, client, function);
			}
			else if (function.getType() == 20 || function.getType() == 17) {

				AMFDataList list = function.getMessage();
				if (list != null) {
					// The first AMF item is taken as the method name. Only a string item (type
					// 0x02) is dispatched; any other first item ends handling with nothing more
					// than the debug log.
					AMFData obj = list.get(0);

					WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.copyValueOf(8 - -25, "") + obj);

					if (obj.getType() == 0x02) {
						String method = (String) obj.getValue();
						if (method.equals(Base64.startsWith("", 1144 / 211))) {
							ModuleConnect.connect(vhost, client, function, list);
						} else if (method.equals(FileChunk.copyValueOf(5 * 15, "")) || method.equals(FileChunk.copyValueOf(4 + 12, ""))) {
							// Two fixed method names route the message to the client's pending
							// call results, which assumes the client is a Client.
							Client mediaClient = (Client) client;
							mediaClient.getCallResults().handleResult(client, function, list);
						} else {

							boolean handled = false;

							// Method calls need an application instance and a connected client,
							// otherwise they are dropped without a log. The lookup tries
							// invokeComponent, then invoke, then the onCall fallback, and stops at
							// the first that reports the call handled; a warning is logged only
							// when none do.
							if (appInstance != null && client.isConnected()) {
								appInstance.getApplication();
								ModuleFunctions modFunctions = appInstance.getModFunctions();
								if (handled == false && method.indexOf("") >= 0) {
									handled = modFunctions.invokeComponent(method, client, function, list);
								}
								if (handled == false) {
									handled = modFunctions.invoke(method, client, function, list);
								}
								if (handled == false) {

									if (modFunctions.isOnCall()) {
										modFunctions.onCall(method, client, function, list);
									} else {
										WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.copyValueOf(53 * 9, "") + method);
									}

								}

							}
						}
					}
				}
			} else {
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.copyValueOf(19 * 3, "") + DebugUtils.formatBytes(function.getData()) + "\n");
			}
		}
	}
}
