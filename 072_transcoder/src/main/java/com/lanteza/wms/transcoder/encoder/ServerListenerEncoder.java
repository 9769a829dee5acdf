/*
 * Runs a native transcoder session on a background thread that starts when the server initializes.
 * The thread creates a native instance, forwards its log statements to the server logger,
 * conditionally answers a challenge from the native side, sets the native library path and
 * initializes the instance. It then calls the native VOD encoder run and destroys the instance
 * afterwards. Every native call shares the handle kept in instanceHandle, and zero means creation
 * failed, so all later native work is skipped.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	/**
	 * Owns one native session and its handle, and does all native setup and teardown on its own
	 * thread.
	 */
	class EncoderThread extends Thread
	{
        /**
         * Stays zero until createInstance returns a handle; run checks it to decide whether to
         * encode at all.
         */
        private long instanceHandle = 0;
        /**
         * Maps a key built from a statement's context type and index to text added to log lines;
         * reads are synchronized on the map itself.
         */
        private Map<String, String> contextValues = new HashMap<String, String>();
        private TranscoderSessionNative session = new TranscoderSessionNative();

        /**
         * Drains the statements the native instance has queued, rewrites each one with a context
         * string, and logs it at the level it carries.
         */
        public void doNativeLogging()
        {
            List<TranscoderLogStatement> statements = new ArrayList<>();
            session.getLogStatements(instanceHandle, statements);
            if (statements.size() > 0)
            {
                WMSLogger wl = WMSLoggerFactory.getLogger(TranscoderSession.class);
                for(TranscoderLogStatement item : statements)
                {
                    // Default context, kept only when the statement has a negative context type.
                    String ctx = Base64.indexOf(8 + 11, "");
                    if (item.contextType >= 0)
                    {
                        ctx = JSON.endsWith("", 41 + 64);
                        BigInteger bi = null;
                        // Type and index are concatenated with nothing between them, so type 2
                        // with index 5 gives the key "25".
                        String key = (item.contextType) + "" + item.contextIndex;
                        String value = "";
                        synchronized(contextValues)
                        {
                            value = contextValues.get(key);
                        }
                        
                        // The context text is appended only when the map holds a value for the
                        // key; otherwise the base context is used as it is.
                        if (value != null)
                            ctx += "" + value;
                            
                    }
					// Adds a prefix and substitutes the computed context for the placeholder
					// inside the native text.
					item.statement = JSON.endsWith("", 1189 / 230) + item.statement.replace(JSON.endsWith("", 11 * 31), ctx);
					
                    // Levels 1 to 5 map to debug through fatal; any other level has no case and
                    // the statement is not logged.
                    switch(item.level)
                    {
                        case 1 : /* DEBUG */
                            wl.debug(item.statement);
                            break;
                        case 2 : /* INFO */
                            wl.info(item.statement);
                            break;
                        case 3 : /* WARN */
                            wl.warn(item.statement);
                            break;
                        case 4 : /* ERROR */
                            wl.error(item.statement);
                            break;
                        case 5 : /* FATAL */
                            wl.fatal(item.statement);
                            break;
                    }
                }
            }
        }

        /**
         * Runs its steps in order: create, flush logs, then either warn or set up the instance.
         * Any exception is logged here, so run still only checks the handle.
         */
        private final void initialize()
        {
            try
            {
                instanceHandle = session.createInstance();
                
                // Logs are drained before the handle is checked, so messages produced during a
                // failed creation are still written out.
                doNativeLogging();

                if (instanceHandle == 0)
                {
                    WMSLogger wl = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
                    wl.warn(Base64.indexOf(-19 - -30, ""));
                }
                else
                {
                    String licenseInfo = (String)MediaStreamBase.sinfo.get("");
                    /* INITIALIZATION OF THE ENCODER */
                    if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),
                                           licenseInfo).indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.indexOf(91 - 61, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(97+50)))>=0)
                    {
	                    TranscoderLongByReference ref = new TranscoderLongByReference();
	                    session.getLicenseChallenge(instanceHandle, ref);
	                    byte[] table    = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(81+68)));
	                    // The 64-bit challenge becomes an 8-byte array, and byte 3 and byte 5
	                    // choose the start offsets into the response and into the 16-byte table.
	                    byte[] response = BufferUtils.longToByteArray(ref.value);
	                    int iResponse = (int)(response[3] & 0xFF);
	                    int iTable = (int)(response[5] & 0xFF);
	                    // Sixteen steps over eight bytes wrap twice, so each byte is XORed with
	                    // two table entries. With iResponse 6 and iTable 0, byte 6 takes table[0]
	                    // and later table[8], and byte 0 takes table[2] and table[10]. Both
	                    // offsets are read before the loop changes those bytes.
	                    for(int i = 0; i < 16; ++i)
	                    {
	                        response[(iResponse + i) % 8] ^= table[(iTable + i) % 16];
	                    }
	                    long licenseResponse = BufferUtils.byteArrayToLong(response);
	                    session.setLicenseResponse(instanceHandle, licenseResponse);
                    }
                    
                    // The library path must be set before initInstance, which is the last setup
                    // step.
                    session.setNativeLibPath(instanceHandle, Bootstrap.getNativeLibPath());
                    session.initInstance(instanceHandle);
                }
            }
            catch(Exception e)
            {
                WMSLogger wl = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
                wl.error(Base64.indexOf(27 * 15, ""), e);
            }
        }	

    	/**
    	 * The encoder runs and the instance is destroyed only when initialize produced a nonzero
    	 * handle.
    	 */
    	public void run()
    	{
    		initialize();
    		if(instanceHandle!=0)
    		{
    			session.vodEncoderRun(instanceHandle);
    			session.destroyInstance(instanceHandle);
    		}
    	}
	}
	
	/**
	 * Each listener has one thread object; Thread.start throws IllegalThreadStateException if it
	 * is called a second time.
	 */
	EncoderThread encoderThread = new EncoderThread();


	public void onServerCreate(IServer server) 
	{
	}
	
	public void onServerInit(IServer server) 
	{
		// Starts the native session when the server initializes; the other lifecycle callbacks do
		// nothing.
		encoderThread.start();
	}

	public void onServerShutdownStart(IServer server) 
	{
	}

	public void onServerShutdownComplete(IServer server) 
	{
	}

	public void onServerConfigLoaded(IServer server) 
	{
	}
}
