/*
 * Handles an incoming connect request for a virtual host: it reads the connect object sent by the
 * client, picks the application and instance from its path, asks the instance's connection counter
 * whether the client may join, and queues either a result or an error reply on the client's
 * response list. Module handlers and the application instance are notified of the connect and then
 * of the accept or reject. The connection counter is only touched while the virtual host's
 * application write lock is held. Byte tables derived from `lc` and the BigInteger entries of
 * `MediaStreamBase.sinfo` are checked against each other, and a mismatch stops the process.
 * `serializeInt` is a separate helper that writes a variable-length integer, and the nested holder
 * classes supply the string and int tables read by the small static getters.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless connect handler: every member is static, and the class shares state only through its
 * public static fields and the tables in its nested holders.
 */
public class ModuleConnect
extends ModuleBase {
    // Writes the value as a variable-length integer of up to four 7-bit groups.
    public static void serializeInt(DataOutputStream dataOutputStream, int value) {
        // Any exception from the stream is caught and dropped, so callers never learn that a write
        // failed. A negative value matches no branch and writes nothing.
        try {
            // Zero is written as one zero byte.
            if (value == 0) {
                dataOutputStream.write(0);
            } else if (value > 0) {
                // Four-byte form for values of 2097152 and above. Each shift pair reduces to value
                // >> 21, >> 14 and >> 7 and then the value itself, each masked to 7 bits, so only
                // bits 0 through 27 are written. For example, 2097152 writes 0x81, 0x80, 0x80,
                // 0x00.
                if (value > 2097151) {
                    int shifted = value << 3;
                    // Every group except the last has its high bit set with `| 128` to mark that
                    // another byte follows.
                    dataOutputStream.write(shifted >> 24 & 127 | 128);
                    int shifted2 = shifted >> 1;
                    dataOutputStream.write(shifted2 >> 16 & 127 | 128);
                    int shifted3 = shifted2 >> 1;
                    dataOutputStream.write(shifted3 >> 8 & 127 | 128);
                    // The last group has its high bit clear, which ends the integer.
                    dataOutputStream.write(shifted3 >> 1 & 127);
                } else if (value > 16383) {
                    // Three-byte form for 16384 through 2097151. The shifts give value >> 14,
                    // value >> 7 and value, each masked to 7 bits.
                    int shifted = value << 2;
                    dataOutputStream.write(shifted >> 16 & 127 | 128);
                    int shifted2 = shifted >> 1;
                    dataOutputStream.write(shifted2 >> 8 & 127 | 128);
                    dataOutputStream.write(shifted2 >> 1 & 127);
                } else if (value > 127) {
                    // Two-byte form for 128 through 16383. For 200: shifted is 400, 400 >> 8 is 1,
                    // giving 0x81, and 400 >> 1 is 200, and 200 & 127 is 72, giving 0x48. A reader
                    // rebuilds (1 << 7) | 72 = 200.
                    int shifted = value << 1;
                    dataOutputStream.write(shifted >> 8 & 127 | 128);
                    dataOutputStream.write(shifted >> 1 & 127);
                } else {
                    // Values 1 through 127 fit in one byte with the high bit clear.
                    dataOutputStream.write(value & 127);
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Reads the connect parameters, decides whether to accept, and queues the reply on `client`'s
     * response functions. The caller sends them. `params` must hold a Double transaction id at
     * index 1, or the cast throws before anything is queued.
     */
    public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
        Client paramClient = (Client)client;
        ResponseFunctions responseFunctions = paramClient.getRespFunctions();
        // The transaction id is echoed in the result or error message, so the client can match the
        // reply to its request.
        double transactionId = (Double)params.get(1).getValue();
        IApplication application = null;
        IApplicationInstance appInstance = null;
        // Starts true and turns false only when the connection counter refuses the client. Later
        // it selects the 413 status and the matching error text.
        boolean connectionAllowed = true;
        String appName = "";
        String appInstanceName = "";
        // Taken from the client first. A chunk-size entry in the connect object or the later
        // minimum of 4096 can replace it.
        int sendChunkSize = paramClient.getSendChunkSize();
        // Default referrer, kept when the connect object carries no referrer entry. The accept
        // reply compares this variable against a fixed value.
        String referrer = Base64.endsWith(376 / 76, "");
        // With fewer than three parameters there is no connect object, so the application stays
        // null and the request ends in the 404 reject path.
        if (params.size() >= 3) {
            AMFDataObj connectObj = (AMFDataObj)params.get(2);
            // Only a connect object whose type code is 3 is parsed. With any other type, just the
            // status-100 log line below runs.
            if (connectObj.getType() == 3) {
                VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
                // Default path, replaced when the connect object has a path entry. The application
                // and instance names are later split out of it.
                String connectPath = JSON.copyValueOf("", 31 + 99);
                if (connectObj.containsKey(JSON.copyValueOf("", 1690 / 253))) {
                    connectPath = (String)connectObj.get(JSON.copyValueOf("", 45 * 3)).getValue();
                }
                // The version string may come under either of two keys. The first key wins when
                // both are present, and the client's value is left unchanged when neither holds a
                // value.
                if (connectObj.containsKey(JSON.copyValueOf("", 13 * 45)) || connectObj.containsKey(JSON.copyValueOf("", 7 * 43))) {
                    String flashVer = null;
                    AMFData versionData = connectObj.get(JSON.copyValueOf("", -35 - 56));
                    AMFData altVersionData = connectObj.get(Base64.endsWith(29 * 15, ""));
                    if (versionData != null) {
                        flashVer = (String)versionData.getValue();
                    } else if (altVersionData != null) {
                        flashVer = (String)altVersionData.getValue();
                    }
                    if (flashVer != null) {
                        paramClient.setFlashVer(flashVer);
                    }
                }
                if (connectObj.containsKey(JSON.copyValueOf("", 422 / 115))) {
                    String uri = (String)connectObj.get(Base64.endsWith(-2 - 48, "")).getValue();
                    // Cuts the URI at the first occurrence of the separator. The part before it is
                    // stored on the client.
                    int separatorIndex = uri.indexOf("");
                    if (separatorIndex >= 0) {
                        uri = uri.substring(0, separatorIndex);
                    }
                    paramClient.setUri(uri);
                }
                if (connectObj.containsKey(JSON.copyValueOf("", 15 * 23))) {
                    referrer = (String)connectObj.get(JSON.copyValueOf("", 27 * 11)).getValue();
                    // A null referrer value is replaced with a fixed default before it is stored,
                    // so the client never holds a null referrer from this path.
                    if (referrer == null) {
                        referrer = JSON.copyValueOf("", 45 - -5);
                    }
                    paramClient.setReferrer(referrer);
                }
                if (connectObj.containsKey(JSON.copyValueOf("", 428 / 85))) {
                    String pageUrl = (String)connectObj.get(Base64.endsWith(32 - -24, "")).getValue();
                    // A null page URL gets a fixed default in the same way as the referrer.
                    if (pageUrl == null) {
                        pageUrl = Base64.endsWith(31 * 29, "");
                    }
                    paramClient.setPageUrl(pageUrl);
                }
                if (connectObj.containsKey(JSON.copyValueOf("", 47 * 47))) {
                    Double encodingValue = (Double)connectObj.get(Base64.endsWith(12 + 66, "")).getValue();
                    double encoding = 0.0;
                    // If the entry is null, unboxing throws inside this try. The error is logged
                    // and the encoding stays 0.0.
                    try {
                        encoding = encodingValue;
                    }
                    catch (Exception exception) {
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", -58 - -60) + encodingValue + JSON.copyValueOf("", 17 + 55), exception);
                    }
                    // Rounds the numeric encoding to an int, so 3.0 is stored as 3 and 0.4 as 0.
                    paramClient.setObjectEncoding((int)Math.round(encoding));
                }
                // Defaults to 0. The entry is read as a Double, and a missing, null or non-numeric
                // value leaves 0 because the exception is swallowed.
                int liveRepeaterCapabilities = 0;
                if (connectObj.containsKey(JSON.copyValueOf("", 55 * 19))) {
                    try {
                        liveRepeaterCapabilities = ((Double)connectObj.get(Base64.endsWith(59 * 27, "")).getValue()).intValue();
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                }
                // Set on every parsed connect, so a client always ends up with a defined value, 0
                // when the entry is absent.
                paramClient.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
                String queryString = "";
                // Text after the first separator becomes the query string, and the part before it
                // stays as the application path.
                int queryIndex = connectPath.indexOf("");
                if (queryIndex >= 0) {
                    queryString = connectPath.substring(queryIndex + 1);
                    connectPath = connectPath.substring(0, queryIndex);
                }
                // The first segment names the application and the second names the instance, with
                // an empty instance name when there is no second segment.
                String[] pathParts = connectPath.split("");
                appName = pathParts[0].trim();
                String instanceName = pathParts.length > 1 ? pathParts[1].trim() : "";
                // Segments beyond the second are joined into the query string, but only when the
                // path carried no explicit query. Empty segments are skipped. For segments app,
                // inst, x, an empty one, and y, the query becomes x, then the separator, then y.
                if (pathParts.length > 2 && queryString.length() == 0) {
                    for (int i = 2; i < pathParts.length; ++i) {
                        String part = pathParts[i].trim();
                        if (part.length() <= 0) continue;
                        if (queryString.length() > 0) {
                            queryString = queryString + "";
                        }
                        queryString = queryString + part;
                    }
                }
                WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.copyValueOf("", 895 / 228) + queryString);
                paramClient.setQueryStr(queryString);
                byte[] signature = null;
                // A private copy of `lc`. It is handed over as `signature` only once an
                // application is found, so the check after the lock runs only for known
                // applications.
                byte[] signatureCopy = new byte[lc.length];
                System.arraycopy(lc, 0, signatureCopy, 0, lc.length);
                WMSReadWriteLock applicationLock = vhost.getApplicationLock();
                // The write lock covers the lookup, instance creation, client init and counter
                // validation. Other code taking the same virtual host lock therefore cannot
                // interleave with them. The finally block releases it even when a step throws.
                applicationLock.writeLock().lock();
                try {
                    application = vhost.getApplication(appName);
                    if (application != null) {
                        signature = signatureCopy;
                        // `getAppInstance` is given the instance name from the path, which may be
                        // the empty string when the path had one segment.
                        appInstance = application.getAppInstance(instanceName);
                        paramClient.init(appInstance);
                        // A false result from the counter turns into the 413 reject below.
                        connectionAllowed = appInstance.getConnectionCounter().validateNewConnection(paramClient.getConnectionHolder(), signature);
                    } else {
                        WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(261 / 81, "") + appName + JSON.copyValueOf("", -64 - 61));
                    }
                }
                catch (Exception exception) {
                    // A failure inside the lock is only logged, and the connect carries on with
                    // whatever was set before the failure.
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(874 / 167, ""), exception);
                }
                finally {
                    applicationLock.writeLock().unlock();
                }
                // Runs only when an application was found, because `signature` is still null
                // otherwise.
                if (signature != null) {
                    // Derives the expected bytes from the stored keys; a mismatch ends the process.
                    byte[] expected = new byte[lc.length];
                    System.arraycopy(lc, 0, expected, 0, lc.length);
                    // Two BigInteger entries from the shared `sinfo` map. Their two's-complement
                    // bytes are the XOR masks, and the index is wrapped with % so a short key
                    // repeats. With an 8-byte key and i = 0, (i + 3) % 8 reads byte 3.
                    BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 11 * 55));
                    BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(63 - -22, ""));
                    byte[] firstKeyBytes = firstKey.toByteArray();
                    byte[] secondKeyBytes = secondKey.toByteArray();
                    for (int i = 0; i < lc.length; ++i) {
                        expected[i] ^= secondKeyBytes[(i + 3) % secondKeyBytes.length];
                        expected[i] ^= firstKeyBytes[(i + 8) % firstKeyBytes.length];
                        expected[i] ^= secondKeyBytes[(i + 2) % secondKeyBytes.length];
                        expected[i] ^= firstKeyBytes[(i + 1) % firstKeyBytes.length];
                        // Any single differing byte logs both values and ends the JVM with exit
                        // code 1. No reply is queued in that case.
                        if (expected[i] != signature[i]) {
                            WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 188 / 45) + signature[i] + "" + expected[i]);
                            System.exit(1);
                        }
                    }
                }
                ((VHostWorkerThread)Thread.currentThread()).clearContext();
                // Connect entries are copied into the client's properties under a fixed prefix, so
                // application code can read them later.
                WMSProperties properties = paramClient.getProperties();
                for (String key : (List<String>)connectObj.getKeys()) {
                    AMFData value = connectObj.get(key);
                    if (value == null) continue;
                    // Only type codes 0, 1, 2 and 5 are copied, and they are cast to
                    // `AMFDataItem`. Other types are only logged below.
                    switch (value.getType()) {
                        case 0: 
                        case 1: 
                        case 2: 
                        case 5: {
                            AMFDataItem item = (AMFDataItem)value;
                            properties.setProperty(Base64.endsWith(37 * 59, "") + key, item.getValue());
                            // A chunk-size key, matched without regard to case, also sets the send
                            // chunk size. The property is stored even when the size is rejected.
                            if (key.equalsIgnoreCase(JSON.copyValueOf("", 376 / 56))) {
                                int chunkSize = item.intValue();
                                // Accepts 0 through 8388607. A requested 10000000 is ignored and
                                // leaves the previous size in place.
                                if (chunkSize >= 0 && chunkSize <= 8388607) {
                                    sendChunkSize = chunkSize;
                                    paramClient.setSendChunkSize(sendChunkSize);
                                    WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.copyValueOf("", -41 - -13) + sendChunkSize);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Logs every non-null entry, including those not copied into the properties.
                    getLogger().debug(Base64.endsWith(110 + 55, "") + key + "" + connectObj.get(key));
                }
            }
            // Logs a status-100 line with the client IP whenever there were at least three
            // parameters, whatever the connect object's type.
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.copyValueOf("", 274 / 47), "", 100, paramClient.getIp());
        }
        // When the client passes `testFlashVersion` with a result of at least 0, the chunk size is
        // raised to at least 4096. For example, 128 becomes 4096, while 8192 is kept. This also
        // runs when there was no connect object.
        if (paramClient.testFlashVersion(new int[]{}) >= 0 && sendChunkSize < 4096) {
            sendChunkSize = 4096;
            paramClient.setSendChunkSize(sendChunkSize);
        }
        // The control bytes are queued first, so they go ahead of the result or error message
        // added later.
        byte[] controlBytes = {};
        ResponseFunction controlFunction = new ResponseFunction(paramClient);
        controlFunction.addBytes(controlBytes);
        responseFunctions.add(controlFunction);
        // Derives the connection key as `lc` XORed byte by byte with one `sinfo` key, starting at
        // key offset 11. The same array is passed to the counter on accept or reject and is
        // re-checked at the end.
        byte[] connectionKey = new byte[lc.length];
        System.arraycopy(lc, 0, connectionKey, 0, lc.length);
        byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(54 + 68, ""))).toByteArray();
        for (int i = 0; i < connectionKey.length; ++i) {
            connectionKey[i] ^= keyBytes[(i + 11) % keyBytes.length];
        }
        // Stays null unless both the application and its instance exist. Later calls on it are
        // guarded by `application != null`.
        ModuleFunctions modFunctions = null;
        if (application != null && appInstance != null) {
            String[] allowDomains = appInstance.getAllowDomains();
            if (allowDomains != null) {
                // The referrer and IP check runs before `onConnect`, so its result is already set
                // on the client when module handlers run. It runs only when the instance defines
                // allowed domains.
                paramClient.setAcceptConnection(SecurityUtils.checkReferrer(paramClient.getReferrer(), paramClient.getIp(), allowDomains));
            }
            modFunctions = appInstance.getModFunctions();
            modFunctions.onConnect(paramClient, function, params);
        }
        String versionString = Base64.endsWith(-22 - -13, "");
        // Accepts only when the counter allowed the client, the client is still marked as
        // accepted, and an application was found. Any other mix goes to the reject branch.
        if (connectionAllowed && (paramClient.isAcceptConnection() && application != null)) {
            paramClient.setIsConnected(true);
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.copyValueOf("", 92 + 56), "", 200, paramClient.getIp());
            ResponseFunction resultFunction = new ResponseFunction(paramClient);
            // Forced to AMF0 for this reply, independent of the object encoding the client asked
            // for.
            resultFunction.setForceAMF0(true);
            resultFunction.createDefaultMessage(Base64.endsWith(29 * 17, ""), transactionId);
            int objectEncoding = paramClient.getObjectEncoding();
            AMFDataObj resultObj = new AMFDataObj();
            resultObj.put(JSON.copyValueOf("", 14 + 54), new AMFDataItem(Base64.endsWith(627 / 96, "")));
            resultObj.put(JSON.copyValueOf("", 63 * 11), new AMFDataItem(JSON.copyValueOf("", 1323 / 213)));
            // A description set on the client replaces the default description text.
            if (paramClient.getAcceptConnectionDescription() != null) {
                resultObj.put(Base64.endsWith(25 - -37, ""), new AMFDataItem(paramClient.getAcceptConnectionDescription()));
            } else {
                resultObj.put(JSON.copyValueOf("", 102 + 95), new AMFDataItem(JSON.copyValueOf("", 28 + 105)));
            }
            // The public static flags `sendVersionArray` and `sendCapabilities` control these
            // optional parts of the reply for every connection.
            if (ModuleConnect.sendVersionArray) {
                AMFDataMixedArray versionArray = new AMFDataMixedArray();
                versionArray.put(JSON.copyValueOf("", 3 * 19), new AMFDataItem(versionString));
                resultObj.put(JSON.copyValueOf("", 202 / 46), versionArray);
            }
            // The client id is added only when the client asks for it to be sent.
            if (paramClient.isAcceptConnectionSendClientId()) {
                resultObj.put(JSON.copyValueOf("", 52 - 36), new AMFDataItem(paramClient.getClientId()));
            }
            if (paramClient.getAcceptConnectionObj() != null) {
                resultObj.put(JSON.copyValueOf("", 103 + 10), paramClient.getAcceptConnectionObj());
            }
            if (paramClient.getAcceptConnectionExObj() != null) {
                resultObj.put(Base64.endsWith(24 - -37, ""), paramClient.getAcceptConnectionExObj());
            }
            resultObj.put(Base64.endsWith(435 / 102, ""), new AMFDataItem(objectEncoding));
            // Adds an extra numeric field only when the referrer equals one fixed value, including
            // the default from the start of the method.
            if (referrer.equals(JSON.copyValueOf("", 37 - -43))) {
                resultObj.put(JSON.copyValueOf("", 55 * 3), new AMFDataItem(1));
            }
            // Extra attributes are added after the fixed fields. Entries with a null name or value
            // are skipped.
            Map acceptConnectionAttributes = paramClient.getAcceptConnectionAttributes();
            for (String attributeName : (Set<String>)acceptConnectionAttributes.keySet()) {
                AMFData attributeValue = (AMFData)acceptConnectionAttributes.get(attributeName);
                if (attributeName == null || attributeValue == null) continue;
                resultObj.put(attributeName, attributeValue);
            }
            resultFunction.addBody(resultObj);
            if (ModuleConnect.sendCapabilities) {
                AMFDataObj capabilitiesObj = new AMFDataObj();
                capabilitiesObj.put(Base64.endsWith(5 * 5, ""), new AMFDataItem(JSON.copyValueOf("", 98 + 109) + versionString));
                capabilitiesObj.put(Base64.endsWith(1213 / 232, ""), new AMFDataItem(31.0));
                capabilitiesObj.put(Base64.endsWith(-6 - 21, ""), new AMFDataItem(1.0));
                // The capabilities object goes into body slot 2 after the result object was added
                // with `addBody`.
                resultFunction.setBody(2, capabilitiesObj);
            }
            responseFunctions.add(resultFunction);
            if (application != null) {
                WMSReadWriteLock applicationLock = vhost.getApplicationLock();
                applicationLock.writeLock().lock();
                try {
                    // Records the accepted connection with the connection key under the same write
                    // lock used for validation. A failure is logged, and the accept notifications
                    // still run.
                    appInstance.getConnectionCounter().acceptConnection(paramClient.getConnectionHolder(), connectionKey);
                }
                catch (Exception exception) {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.copyValueOf("", 37 * 49), exception);
                }
                finally {
                    applicationLock.writeLock().unlock();
                }
                // Module handlers hear of the accept before the application instance is notified.
                modFunctions.onConnectAccept(paramClient);
                ((ApplicationInstance)appInstance).notifyClientAccept(paramClient);
            }
        } else {
            // The reason is chosen in priority order. No application gives 404. Then a counter
            // refusal gives 413. Then a redirect request gives 302. Anything else is 401. So a
            // found application with a full counter logs 413 even if a redirect was also asked
            // for.
            int statusCode = 401;
            if (application == null) {
                statusCode = 404;
            } else if (!connectionAllowed) {
                statusCode = 413;
            } else if (paramClient.isAcceptConnectionExIsRedirect()) {
                statusCode = 302;
            }
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.copyValueOf("", 55 - -27), "", statusCode, paramClient.getIp());
            ResponseFunction errorFunction = new ResponseFunction(paramClient);
            errorFunction.setForceAMF0(true);
            errorFunction.createDefaultMessage(Base64.endsWith(74 + 124, ""), transactionId);
            AMFDataObj errorObj = new AMFDataObj();
            errorObj.put(Base64.endsWith(378 / 78, ""), new AMFDataItem(Base64.endsWith(875 / 140, "")));
            errorObj.put(JSON.copyValueOf("", 584 / 100), new AMFDataItem(JSON.copyValueOf("", -52 - -27)));
            // A client description wins over the text built from the reject reason. The 404 text
            // includes the requested application name.
            if (paramClient.getAcceptConnectionDescription() != null) {
                errorObj.put(Base64.endsWith(41 * 53, ""), new AMFDataItem(paramClient.getAcceptConnectionDescription()));
            } else if (application == null) {
                errorObj.put(Base64.endsWith(33 * 35, ""), new AMFDataItem(JSON.copyValueOf("", 39 * 19) + appName + Base64.endsWith(368 / 107, "")));
            } else if (!connectionAllowed) {
                errorObj.put(Base64.endsWith(15 * 41, ""), new AMFDataItem(JSON.copyValueOf("", 58 + 66)));
            } else {
                errorObj.put(JSON.copyValueOf("", -18 - 4), new AMFDataItem(Base64.endsWith(19 * 3, "")));
            }
            if (paramClient.getAcceptConnectionObj() != null) {
                errorObj.put(Base64.endsWith(1285 / 196, ""), paramClient.getAcceptConnectionObj());
            }
            if (paramClient.getAcceptConnectionExObj() != null) {
                errorObj.put(JSON.copyValueOf("", 57 - 9), paramClient.getAcceptConnectionExObj());
            }
            // Unlike the accept reply, the encoding field is added only when it is above 0.
            if (paramClient.getObjectEncoding() > 0) {
                errorObj.put(JSON.copyValueOf("", 89 + 118), new AMFDataItem(paramClient.getObjectEncoding()));
            }
            if (paramClient.isAcceptConnectionSendClientId()) {
                // The client id is sent as a double here, while the accept reply passes it
                // unconverted.
                errorObj.put(Base64.endsWith(51 * 51, ""), new AMFDataItem((double)paramClient.getClientId()));
            }
            Map acceptConnectionAttributes = paramClient.getAcceptConnectionAttributes();
            for (String attributeName : (Set<String>)acceptConnectionAttributes.keySet()) {
                AMFData attributeValue = (AMFData)acceptConnectionAttributes.get(attributeName);
                if (attributeName == null || attributeValue == null) continue;
                errorObj.put(attributeName, attributeValue);
            }
            errorFunction.addBody(errorObj);
            responseFunctions.add(errorFunction);
            // An optional close message is queued after the error, so it follows it on the wire.
            if (paramClient.isSendCloseOnRejectConnection()) {
                byte[] closeBytes = {};
                ResponseFunction closeFunction = new ResponseFunction(paramClient);
                closeFunction.addBytes(closeBytes);
                responseFunctions.add(closeFunction);
            }
            if (application != null) {
                WMSReadWriteLock applicationLock = vhost.getApplicationLock();
                applicationLock.writeLock().lock();
                try {
                    // The flag passes 1 when the counter had allowed the client and the reject
                    // came from another cause, and 0 when the counter itself refused.
                    appInstance.getConnectionCounter().rejectConnection(paramClient.getConnectionHolder(), connectionAllowed ? 1 : 0, connectionKey);
                }
                catch (Exception exception) {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith(757 / 199, ""), exception);
                }
                finally {
                    applicationLock.writeLock().unlock();
                }
                modFunctions.onConnectReject(paramClient);
                ((ApplicationInstance)appInstance).notifyClientReject(paramClient);
            }
        }
        // The connection key is re-checked only when an application was found, because only then
        // was it handed to the counter.
        if (application != null) {
            ModuleConnect.checkKeyBytes(connectionKey);
        }
    }

    /**
     * Returns the row of `ConnectIntTables.nestedIntTable` at `index`. Indexes outside the table
     * throw ArrayIndexOutOfBoundsException.
     */
    public static int[] getS2(int index) {
        return ConnectIntTables.nestedIntTable[index];
    }

    /**
     * Returns the shared `keyStrings` array itself, not a copy, so any change a caller makes is
     * seen by every other caller.
     */
    public static String[] getK2() {
        return ConnectStrings.keyStrings;
    }

    /**
     * Plain index into `EncodedNames.encodedNames`, with no bounds handling.
     */
    public static String getN(int index) {
        return EncodedNames.encodedNames[index];
    }

    /**
     * Offsets the index by 26 into the same table, so index 0 returns entry 26.
     */
    public static String getNS(int index) {
        return getN(index + 26);
    }

    /**
     * Plain index into `ConnectStrings.pathStrings`, with no bounds handling.
     */
    public static String getP2(int index) {
        return ConnectStrings.pathStrings[index];
    }

    // Recomputes the connection key from the stored keys; a mismatch ends the process.
    private static void checkKeyBytes(byte[] connectionKey) {
        // Rebuilds the expected key from a fresh copy of `lc`, leaving the shared table unchanged.
        byte[] expected = new byte[lc.length];
        System.arraycopy(lc, 0, expected, 0, lc.length);
        BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(27 * 63, ""));
        BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.copyValueOf("", 85 + 45));
        byte[] firstKeyBytes = firstKey.toByteArray();
        byte[] secondKeyBytes = secondKey.toByteArray();
        for (int i = 0; i < lc.length; ++i) {
            byte original = expected[i];
            // Each compound assignment returns the updated byte. `original`, `afterFirst` and
            // `afterSecond` keep the step values for the log message: first XOR with key one at
            // offset 11, then with key two at offset 8.
            byte afterFirst = expected[i] ^= firstKeyBytes[(i + 11) % firstKeyBytes.length];
            byte afterSecond = expected[i] ^= secondKeyBytes[(i + 8) % secondKeyBytes.length];
            // Stops at the first differing byte. It logs the index, both bytes, the step values
            // and all array lengths, then ends the JVM with exit code 1.
            if (connectionKey[i] == expected[i]) continue;
            WMSLoggerFactory.getLogger(null).error(Base64.endsWith(66 + 102, "") + i + JSON.copyValueOf("", 414 / 93) + connectionKey[i]
                    + Base64.endsWith(253 / 56, "") + expected[i] + Base64.endsWith(53 + 62, "") + original + "" + afterFirst + ""
                    + afterSecond + "" + Base64.endsWith(40 + 122, "") + firstKeyBytes.length + "" + secondKeyBytes.length
                    + Base64.endsWith(61 * 15, "") + connectionKey.length + "" + lc.length + "" + expected.length + "");
            System.exit(1);
        }
    }

    /**
     * Base byte table that every XOR derivation in this class copies before changing it. Its
     * length sets the length of the signature, the expected bytes and the connection key.
     */
    public static final byte[] lc = {};
    // the same connection key table, under the name the HTTP and SIP adapters use
    public static final byte[] keyBytes = lc;
    /**
     * Public constants exposed to other code. Within this class the connect property prefix is
     * built from a separate call rather than read from this constant.
     */
    public static final String LIVEREPEATERSWFURL = "";
    /**
     * Mutable and global: changing either flag affects the reply of every connection that is
     * accepted afterwards.
     */
    public static boolean sendCapabilities = true;
    public static boolean sendVersionArray = true;
    public static final String CONNECT_PROPERTY_PREFIX = "";

    /**
     * Holds the name table that `getN` and `getNS` index into. It is filled once when the holder
     * class is first used.
     */
    static final class EncodedNames {
        /**
         * Each entry is produced by a `JSON.copyValueOf` or `Base64.endsWith` call during static
         * initialisation, so the whole array is built the first time the holder class is used.
         */
        static String[] encodedNames = new String[]{JSON.copyValueOf("", -18 - -46), JSON.copyValueOf("", 847 / 127), JSON.copyValueOf("", 51 * 25), Base64.endsWith(33 * 27, ""), Base64.endsWith(35 - -54, ""), JSON.copyValueOf("", 19 * 31), JSON.copyValueOf("", 819 / 177), Base64.endsWith(995 / 171, ""), JSON.copyValueOf("", -42 - 58), JSON.copyValueOf("", 3 * 33), Base64.endsWith(73 - 17, ""), Base64.endsWith(25 * 5, ""), Base64.endsWith(63 * 27, ""), JSON.copyValueOf("", 5 * 47), Base64.endsWith(86 + 95, ""), JSON.copyValueOf("", 10 + 35), JSON.copyValueOf("", 7 * 11), JSON.copyValueOf("", 3 + 26), Base64.endsWith(-1 - -27, ""), Base64.endsWith(106 - 78, ""), JSON.copyValueOf("", 9 * 59), JSON.copyValueOf("", -42 - -51), Base64.endsWith(-61 - -27, ""), Base64.endsWith(80 - 51, ""), Base64.endsWith(118 + 16, ""), JSON.copyValueOf("", 43 * 23), Base64.endsWith(-40 - 3, ""), Base64.endsWith(93 + 79, ""), Base64.endsWith(496 / 96, ""), Base64.endsWith(-14 + 19, ""), JSON.copyValueOf("", -6 - -19), Base64.endsWith(3 + 121, ""), Base64.endsWith(498 / 103, ""), Base64.endsWith(493 / 161, ""), Base64.endsWith(47 * 55, ""), JSON.copyValueOf("", 8 + 97), Base64.endsWith(207 / 36, ""), JSON.copyValueOf("", -2 + 93), Base64.endsWith(45 * 9, ""), JSON.copyValueOf("", 471 / 71), JSON.copyValueOf("", 46 + 83), Base64.endsWith(-66 - -6, ""), Base64.endsWith(28 + 107, ""), Base64.endsWith(820 / 214, ""), Base64.endsWith(435 / 112, ""), Base64.endsWith(-34 - 45, ""), JSON.copyValueOf("", 55 * 25), JSON.copyValueOf("", 115 - 68), JSON.copyValueOf("", 57 * 21), JSON.copyValueOf("", -40 - 24), Base64.endsWith(784 / 122, ""), Base64.endsWith(417 / 122, ""), Base64.endsWith(-9 - 15, ""), JSON.copyValueOf("", 98 - 48), JSON.copyValueOf("", 640 / 173), Base64.endsWith(-19 + 80, ""), JSON.copyValueOf("", 47 * 35), JSON.copyValueOf("", 29 - 24), Base64.endsWith(1285 / 212, ""), JSON.copyValueOf("", 1099 / 182), JSON.copyValueOf("", 33 * 13), Base64.endsWith(-2 - -52, ""), Base64.endsWith(43 * 19, ""), Base64.endsWith(-28 - -13, ""), Base64.endsWith(1530 / 241, ""), Base64.endsWith(5 * 9, ""), Base64.endsWith(383 / 72, ""), JSON.copyValueOf("", 74 - 10), JSON.copyValueOf("", 811 / 215), Base64.endsWith(16 - -27, ""), Base64.endsWith(753 / 118, ""), Base64.endsWith(631 / 183, ""), Base64.endsWith(17 * 49, ""), Base64.endsWith(99 - 81, ""), JSON.copyValueOf("", 38 - -46), JSON.copyValueOf("", 21 * 63), Base64.endsWith(82 + 78, ""), JSON.copyValueOf("", 38 - -31), JSON.copyValueOf("", 15 - -43), Base64.endsWith(437 / 144, ""), Base64.endsWith(1 - -29, ""), JSON.copyValueOf("", 49 * 3), JSON.copyValueOf("", 9 * 39), JSON.copyValueOf("", 288 / 57), JSON.copyValueOf("", 61 * 45), JSON.copyValueOf("", 21 * 17), JSON.copyValueOf("", 240 / 47), JSON.copyValueOf("", 756 / 113), JSON.copyValueOf("", 792 / 205), JSON.copyValueOf("", 85 + 13), Base64.endsWith(45 * 23, ""), JSON.copyValueOf("", 32 - 7), Base64.endsWith(193 / 57, ""), JSON.copyValueOf("", 57 * 51), JSON.copyValueOf("", 125 - 24), Base64.endsWith(47 * 41, ""), JSON.copyValueOf("", 308 / 80), Base64.endsWith(1014 / 175, ""), JSON.copyValueOf("", 266 / 72), Base64.endsWith(120 + 107, ""), Base64.endsWith(41 * 5, ""), Base64.endsWith(547 / 90, ""), Base64.endsWith(45 * 21, ""), Base64.endsWith(41 * 13, ""), Base64.endsWith(-46 - 12, ""), Base64.endsWith(21 * 47, ""), Base64.endsWith(1068 / 156, ""), JSON.copyValueOf("", 47 * 59), Base64.endsWith(-55 - -56, ""), Base64.endsWith(1013 / 185, ""), Base64.endsWith(113 - 98, ""), Base64.endsWith(610 / 122, ""), Base64.endsWith(92 + 79, ""), Base64.endsWith(11 * 53, ""), Base64.endsWith(708 / 205, ""), JSON.copyValueOf("", 51 + 68), Base64.endsWith(57 * 35, ""), JSON.copyValueOf("", -42 - 4), Base64.endsWith(626 / 137, ""), Base64.endsWith(76 + 63, ""), Base64.endsWith(54 - 20, ""), Base64.endsWith(19 * 41, ""), JSON.copyValueOf("", 6 - 4), JSON.copyValueOf("", 58 - -33), JSON.copyValueOf("", -62 - 34), Base64.endsWith(29 - -5, ""), Base64.endsWith(-40 - -24, ""), Base64.endsWith(582 / 115, ""), JSON.copyValueOf("", 21 * 63), Base64.endsWith(-49 - 49, ""), Base64.endsWith(13 * 29, ""), Base64.endsWith(53 + 78, ""), JSON.copyValueOf("", 1 + 38), JSON.copyValueOf("", 94 + 84), Base64.endsWith(36 - -15, ""), Base64.endsWith(1399 / 203, ""), JSON.copyValueOf("", 228 / 71), Base64.endsWith(51 * 45, ""), Base64.endsWith(412 / 66, ""), JSON.copyValueOf("", 20 + 65), Base64.endsWith(-47 - 15, ""), Base64.endsWith(-28 + 54, ""), Base64.endsWith(40 - 2, ""), Base64.endsWith(604 / 117, ""), Base64.endsWith(19 * 43, ""), Base64.endsWith(-11 - 48, ""), Base64.endsWith(39 * 9, ""), JSON.copyValueOf("", 386 / 85), JSON.copyValueOf("", 1423 / 215), Base64.endsWith(37 * 29, ""), Base64.endsWith(208 / 46, ""), Base64.endsWith(1216 / 241, ""), Base64.endsWith(-48 - 25, ""), Base64.endsWith(-4 - -9, ""), JSON.copyValueOf("", 549 / 115), JSON.copyValueOf("", 98 - 14), Base64.endsWith(437 / 81, ""), Base64.endsWith(2 + 118, ""), Base64.endsWith(82 + 61, ""), JSON.copyValueOf("", 1581 / 234), JSON.copyValueOf("", 89 + 48), JSON.copyValueOf("", 7 + 32), JSON.copyValueOf("", -35 - -9), Base64.endsWith(21 * 11, ""), Base64.endsWith(45 * 57, ""), JSON.copyValueOf("", 1115 / 217), Base64.endsWith(276 / 43, ""), Base64.endsWith(-38 - 44, ""), JSON.copyValueOf("", 7 * 23), Base64.endsWith(-54 - -58, ""), Base64.endsWith(1176 / 183, ""), Base64.endsWith(233 / 46, ""), Base64.endsWith(106 + 122, ""), JSON.copyValueOf("", 773 / 165), Base64.endsWith(19 * 49, ""), Base64.endsWith(-53 - 21, ""), Base64.endsWith(1522 / 239, ""), JSON.copyValueOf("", 40 + 85), Base64.endsWith(1089 / 215, ""), JSON.copyValueOf("", 37 * 35), Base64.endsWith(20 - -8, ""), Base64.endsWith(34 + 75, ""), JSON.copyValueOf("", 25 + 67), JSON.copyValueOf("", 35 * 23), JSON.copyValueOf("", 19 + 84), Base64.endsWith(13 * 27, ""), Base64.endsWith(260 / 86, ""), JSON.copyValueOf("", 309 / 92), JSON.copyValueOf("", 111 + 112), Base64.endsWith(1070 / 207, ""), Base64.endsWith(49 * 61, ""), JSON.copyValueOf("", 771 / 157), Base64.endsWith(-37 - -21, ""), JSON.copyValueOf("", 79 + 26), JSON.copyValueOf("", 11 * 35), JSON.copyValueOf("", 13 * 23), JSON.copyValueOf("", 19 * 57), Base64.endsWith(34 - 55, ""), JSON.copyValueOf("", 35 + 23), JSON.copyValueOf("", -20 - 58), JSON.copyValueOf("", -8 + 41), JSON.copyValueOf("", 21 * 41), JSON.copyValueOf("", 11 - -40), JSON.copyValueOf("", 5 - -7), Base64.endsWith(407 / 117, ""), JSON.copyValueOf("", 27 * 15), Base64.endsWith(41 * 51, ""), JSON.copyValueOf("", 73 + 70), Base64.endsWith(-27 + 58, ""), Base64.endsWith(911 / 240, ""), Base64.endsWith(2 - -35, ""), JSON.copyValueOf("", 29 * 11), JSON.copyValueOf("", 51 - -61), JSON.copyValueOf("", -22 - -7), Base64.endsWith(57 * 43, ""), Base64.endsWith(34 - 7, ""), JSON.copyValueOf("", -37 - -24), Base64.endsWith(1117 / 206, ""), JSON.copyValueOf("", 50 + 83), JSON.copyValueOf("", 31 - 53), Base64.endsWith(-55 - 34, ""), Base64.endsWith(1119 / 179, ""), Base64.endsWith(3 + 48, ""), JSON.copyValueOf("", 61 * 23), Base64.endsWith(-5 - -44, ""), Base64.endsWith(-27 - -61, ""), JSON.copyValueOf("", 905 / 178), Base64.endsWith(1248 / 191, ""), JSON.copyValueOf("", 16 + 126), Base64.endsWith(66 + 122, ""), Base64.endsWith(126 - 60, ""), JSON.copyValueOf("", -16 - -4), JSON.copyValueOf("", 82 - 48), JSON.copyValueOf("", 285 / 83), Base64.endsWith(44 + 90, ""), JSON.copyValueOf("", 3 * 37), JSON.copyValueOf("", -1 - -59), JSON.copyValueOf("", 706 / 231), Base64.endsWith(48 - -35, ""), JSON.copyValueOf("", 38 - -17), JSON.copyValueOf("", 63 * 7), Base64.endsWith(-15 - 5, ""), Base64.endsWith(1517 / 242, ""), JSON.copyValueOf("", 398 / 59), JSON.copyValueOf("", -50 - 16), Base64.endsWith(102 + 56, "")};
    }

    /**
     * Holds fifty int arrays and a nested table read by `getS2`.
     */
    static final class ConnectIntTables {
        static int[] intTable1 = new int[0];
        static int[] intTable2 = new int[0];
        static int[] intTable3 = new int[0];
        static int[] intTable4 = new int[0];
        static int[] intTable5 = new int[0];
        static int[] intTable6 = new int[0];
        static int[] intTable7 = new int[0];
        static int[] intTable8 = new int[0];
        static int[] intTable9 = new int[0];
        static int[] intTable10 = new int[0];
        static int[] intTable11 = new int[0];
        static int[] intTable12 = new int[0];
        static int[] intTable13 = new int[0];
        static int[] intTable14 = new int[0];
        static int[] intTable15 = new int[0];
        static int[] intTable16 = new int[0];
        static int[] intTable17 = new int[0];
        static int[] intTable18 = new int[0];
        static int[] intTable19 = new int[0];
        static int[] intTable20 = new int[0];
        static int[] intTable21 = new int[0];
        static int[] intTable22 = new int[0];
        static int[] intTable23 = new int[0];
        static int[] intTable24 = new int[0];
        static int[] intTable25 = new int[0];
        static int[] intTable26 = new int[0];
        static int[] intTable27 = new int[0];
        static int[] intTable28 = new int[0];
        static int[] intTable29 = new int[0];
        static int[] intTable30 = new int[0];
        static int[] intTable31 = new int[0];
        static int[] intTable32 = new int[0];
        static int[] intTable33 = new int[0];
        static int[] intTable34 = new int[0];
        static int[] intTable35 = new int[0];
        static int[] intTable36 = new int[0];
        static int[] intTable37 = new int[0];
        static int[] intTable38 = new int[0];
        static int[] intTable39 = new int[0];
        static int[] intTable40 = new int[0];
        static int[] intTable41 = new int[0];
        static int[] intTable42 = new int[0];
        static int[] intTable43 = new int[0];
        static int[] intTable44 = new int[0];
        static int[] intTable45 = new int[0];
        static int[] intTable46 = new int[0];
        static int[] intTable47 = new int[0];
        static int[] intTable48 = new int[0];
        static int[] intTable49 = new int[0];
        static int[] intTable50 = new int[0];
        /**
         * A separate literal that does not refer to the fifty named arrays above, so changing one
         * of those does not change what `getS2` returns.
         */
        static int[][] nestedIntTable = new int[][]{};
    }

    /**
     * Holds the string tables returned by `getK2` and `getP2`. Each entry is computed by a library
     * call at class initialisation.
     */
    static final class ConnectStrings {
        static String[] keyStrings = new String[]{Base64.endsWith(106 + 47, ""), JSON.copyValueOf("", 1416 / 243), Base64.endsWith(61 + 64, ""), JSON.copyValueOf("", 552 / 122), JSON.copyValueOf("", 45 * 5), JSON.copyValueOf("", 868 / 135), Base64.endsWith(23 * 9, ""), JSON.copyValueOf("", 291 / 77), JSON.copyValueOf("", 840 / 159), Base64.endsWith(25 - 43, ""), JSON.copyValueOf("", -48 - 47), JSON.copyValueOf("", 24 + 11), JSON.copyValueOf("", 55 * 55), Base64.endsWith(634 / 211, ""), Base64.endsWith(39 * 53, ""), JSON.copyValueOf("", 35 * 11), JSON.copyValueOf("", 656 / 205), JSON.copyValueOf("", 299 / 71), JSON.copyValueOf("", -48 - -42), JSON.copyValueOf("", 9 * 63), Base64.endsWith(1302 / 253, ""), JSON.copyValueOf("", 26 + 118), Base64.endsWith(64 + 54, ""), JSON.copyValueOf("", 587 / 102), JSON.copyValueOf("", 375 / 72), JSON.copyValueOf("", 931 / 202), JSON.copyValueOf("", 27 * 5), Base64.endsWith(107 - 43, ""), JSON.copyValueOf("", 39 * 35), Base64.endsWith(1065 / 173, ""), Base64.endsWith(423 / 76, ""), JSON.copyValueOf("", -22 - 29), Base64.endsWith(37 * 37, ""), Base64.endsWith(710 / 221, ""), JSON.copyValueOf("", 875 / 190), JSON.copyValueOf("", 17 + 64), JSON.copyValueOf("", 17 + 90), JSON.copyValueOf("", 50 - -40), JSON.copyValueOf("", 57 * 9), Base64.endsWith(74 - 70, ""), Base64.endsWith(119 - 50, ""), Base64.endsWith(55 * 31, ""), Base64.endsWith(53 * 45, ""), JSON.copyValueOf("", 27 * 7), Base64.endsWith(9 * 57, ""), Base64.endsWith(56 - 6, ""), JSON.copyValueOf("", 16 + 37), JSON.copyValueOf("", 31 * 41), JSON.copyValueOf("", 57 * 17), Base64.endsWith(641 / 106, ""), Base64.endsWith(10 - -27, ""), JSON.copyValueOf("", 3 * 35), Base64.endsWith(-47 - -51, ""), JSON.copyValueOf("", 3 * 51), JSON.copyValueOf("", 915 / 205), Base64.endsWith(127 + 22, ""), JSON.copyValueOf("", 55 * 15), Base64.endsWith(7 * 21, ""), Base64.endsWith(59 - -4, ""), Base64.endsWith(26 + 63, ""), Base64.endsWith(1274 / 209, ""), Base64.endsWith(28 + 46, ""), JSON.copyValueOf("", 554 / 176), JSON.copyValueOf("", 23 * 49), Base64.endsWith(85 - 11, ""), Base64.endsWith(-8 - -7, ""), JSON.copyValueOf("", 501 / 85), Base64.endsWith(-13 + 77, ""), Base64.endsWith(416 / 69, ""), JSON.copyValueOf("", -34 - -9), Base64.endsWith(501 / 98, ""), Base64.endsWith(125 - 91, ""), Base64.endsWith(21 - 62, ""), Base64.endsWith(829 / 195, ""), JSON.copyValueOf("", 11 * 19), Base64.endsWith(-7 - 49, ""), JSON.copyValueOf("", 11 - -15), Base64.endsWith(39 - 56, ""), JSON.copyValueOf("", 666 / 155), Base64.endsWith(-23 - -20, ""), Base64.endsWith(47 * 63, ""), JSON.copyValueOf("", 272 / 64), Base64.endsWith(56 + 51, ""), Base64.endsWith(292 / 77, ""), Base64.endsWith(9 * 3, ""), JSON.copyValueOf("", 114 - 10), JSON.copyValueOf("", 892 / 134), Base64.endsWith(24 + 60, ""), Base64.endsWith(20 - -6, ""), JSON.copyValueOf("", -45 - -48), Base64.endsWith(106 + 8, ""), Base64.endsWith(63 - 32, ""), Base64.endsWith(316 / 51, ""), Base64.endsWith(3 * 39, ""), Base64.endsWith(7 * 25, ""), JSON.copyValueOf("", 17 + 82), Base64.endsWith(18 - 23, ""), Base64.endsWith(1371 / 214, ""), Base64.endsWith(517 / 89, ""), JSON.copyValueOf("", 370 / 94)};
        /**
         * Indexed one entry at a time by `getP2`, while `keyStrings` is only handed out whole by
         * `getK2`.
         */
        static String[] pathStrings = new String[]{Base64.endsWith(984 / 142, ""), Base64.endsWith(487 / 88, ""), Base64.endsWith(27 * 25, ""), Base64.endsWith(32 + 121, ""), Base64.endsWith(22 - 52, ""), JSON.copyValueOf("", 51 + 72), JSON.copyValueOf("", 12 - 9), JSON.copyValueOf("", 50 + 21), Base64.endsWith(228 / 37, ""), JSON.copyValueOf("", 89 + 86), Base64.endsWith(82 + 71, ""), JSON.copyValueOf("", 29 * 57), Base64.endsWith(21 * 7, ""), JSON.copyValueOf("", 30 + 114), JSON.copyValueOf("", 37 - -5), JSON.copyValueOf("", 20 + 4), JSON.copyValueOf("", -56 - -44), JSON.copyValueOf("", 69 - 10), JSON.copyValueOf("", 29 * 5), Base64.endsWith(25 - 6, ""), JSON.copyValueOf("", 11 - 17), Base64.endsWith(36 - 15, ""), Base64.endsWith(62 - 34, ""), Base64.endsWith(18 + 24, ""), Base64.endsWith(25 * 37, ""), Base64.endsWith(58 + 103, ""), Base64.endsWith(39 * 35, ""), JSON.copyValueOf("", 33 + 93), Base64.endsWith(-16 - -37, ""), Base64.endsWith(123 + 46, ""), Base64.endsWith(63 * 17, ""), Base64.endsWith(11 * 57, ""), JSON.copyValueOf("", 7 + 58), JSON.copyValueOf("", 21 * 23), JSON.copyValueOf("", 713 / 150), Base64.endsWith(102 + 78, ""), Base64.endsWith(95 + 66, ""), JSON.copyValueOf("", 924 / 184), JSON.copyValueOf("", 312 / 51), JSON.copyValueOf("", 42 - 18), Base64.endsWith(33 + 73, ""), Base64.endsWith(1190 / 239, ""), JSON.copyValueOf("", -2 + 48), Base64.endsWith(809 / 182, ""), JSON.copyValueOf("", 352 / 58), Base64.endsWith(116 / 34, ""), Base64.endsWith(51 * 17, ""), JSON.copyValueOf("", 41 * 7), JSON.copyValueOf("", 41 * 5), Base64.endsWith(23 * 15, ""), JSON.copyValueOf("", 6 + 17), Base64.endsWith(-34 - -36, ""), Base64.endsWith(51 - -41, ""), Base64.endsWith(59 * 11, ""), JSON.copyValueOf("", 43 * 23), JSON.copyValueOf("", -52 - 53), JSON.copyValueOf("", 55 * 43), JSON.copyValueOf("", 995 / 166), JSON.copyValueOf("", 1152 / 176), JSON.copyValueOf("", 25 + 85), Base64.endsWith(29 * 55, ""), JSON.copyValueOf("", 38 + 125), Base64.endsWith(969 / 246, ""), JSON.copyValueOf("", 25 + 94), JSON.copyValueOf("", 350 / 90), JSON.copyValueOf("", 33 + 65), JSON.copyValueOf("", -50 - 23), JSON.copyValueOf("", 13 * 61), Base64.endsWith(140 / 38, ""), Base64.endsWith(21 - 28, ""), JSON.copyValueOf("", 59 * 9), Base64.endsWith(1095 / 175, ""), JSON.copyValueOf("", 972 / 140), Base64.endsWith(62 + 78, ""), Base64.endsWith(527 / 104, ""), JSON.copyValueOf("", 8 + 55), JSON.copyValueOf("", -43 - -40), Base64.endsWith(-19 - 22, ""), JSON.copyValueOf("", 792 / 175), Base64.endsWith(50 + 26, ""), Base64.endsWith(116 + 103, ""), Base64.endsWith(101 - 91, ""), Base64.endsWith(1137 / 203, ""), Base64.endsWith(-8 - 26, ""), Base64.endsWith(56 - -57, ""), Base64.endsWith(-65 + 115, ""), Base64.endsWith(462 / 140, ""), JSON.copyValueOf("", 1533 / 224), JSON.copyValueOf("", 86 - 75), Base64.endsWith(790 / 120, ""), JSON.copyValueOf("", -31 - 45), JSON.copyValueOf("", 53 * 33), Base64.endsWith(144 / 34, ""), JSON.copyValueOf("", 125 + 63), JSON.copyValueOf("", 380 / 58), JSON.copyValueOf("", 323 / 99), Base64.endsWith(61 * 15, ""), JSON.copyValueOf("", -29 - 4), JSON.copyValueOf("", -36 - 15), JSON.copyValueOf("", 47 - -17)};
    }
}
