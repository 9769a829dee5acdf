/*
 * Wraps one native VOD transcoder instance. The constructor creates and initializes it, and
 * encodeVideo and getVideoCodecConfig forward settings and packets to it. Both return -1 when
 * there is no instance or the call throws. After each native call, doNativeLogging drains queued
 * native log statements into the server logger. The running and active flags change under a
 * private lock.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder
{
	private boolean running = true;
	private boolean active = false;
	private Object lock = new Object();

	/**
	 * Native handle; 0 means creation failed, and the encode calls run only when it is positive.
	 */
	private long instance = 0;

	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	/**
	 * Context lookup keys are contextType and contextIndex concatenated; access is synchronized on
	 * the map itself.
	 */
	private Map<String,String> contextNames = new HashMap<String,String>();
	
	private TranscoderVODContext context = null;
	
	public TranscoderVODEncoder(TranscoderVODContext context)
	{
		this.context = context;
		
		setupEncoder();
	}
	
	/**
	 * Hands this encoder back to its owning context.
	 */
	public void release()
	{
		context.releaseEncoder(this);
	}
	
	/**
	 * Clears both flags together, so isRunning and isActive both report false afterwards.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			active = false;
			running = false;
		}
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return running;
		}
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	public void activate()
	{
		synchronized (lock)
		{
			active = true;
		}
	}
	
	/**
	 * Native levels 5 to 1 map to fatal, error, warn, info and debug; any other level is dropped.
	 * For example, type 2 and index 13 give the lookup key "213".
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instance, logStatements);
		if (logStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logStatement : logStatements)
			{
				// see if we can do any context substitution
				String contextStr = JSON.endsWith("", 895/149);
				// A negative contextType means the statement has no context to substitute.
				if (logStatement.contextType >= 0)
				{
					contextStr = Base64.indexOf(340/107, "");
					String contextKey = null;
					contextKey = logStatement.contextType + "" + logStatement.contextIndex;
					String contextValue = null;
					synchronized (contextNames)
					{
						contextValue = contextNames.get(contextKey);
					}
					if (contextValue != null)
						contextStr += "" + contextValue;
				}
				
				// substitute the context into the statement
				logStatement.statement = JSON.endsWith("", 45 + 75) + logStatement.statement.replace(Base64.indexOf(769/195, ""), contextStr);
				
				switch (logStatement.level)
				{
					case 5:
						logger.fatal(logStatement.statement);
						break;
					case 4:
						logger.error(logStatement.statement);
						break;
					case 3:
						logger.warn(logStatement.statement);
						break;
					case 2:
						logger.info(logStatement.statement);
						break;
					case 1:
						logger.debug(logStatement.statement);
						break;
				}
			}
		}
	}

	/**
	 * A zero handle only logs a warning, and the instance is left uninitialized. Otherwise any
	 * license exchange and the native library path come before initInstance. An exception is
	 * logged, and instance may then be non-zero without initInstance having run.
	 */
	private final void setupEncoder()
	{
		try
		{
			instance = nativeSession.createInstance();
			doNativeLogging();
		
			if (instance == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.indexOf(78-18, ""));
			}
			else
			{				
				String name = (String)MediaStreamBase.sinfo.get("");
				String nk = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name);
					
				// The response is derived from the native challenge combined with shared bytes and
				// is sent back before initialization.
				if (nk.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 49*39))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					TranscoderLongByReference letter = new TranscoderLongByReference();
					
					nativeSession.getLicenseChallenge(instance, letter);
					
					byte[] sharedBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] letterBytes = BufferUtils.longToByteArray(letter.value);
					
					int hash = letterBytes[3] & 0xff;
					int hashInc = letterBytes[5] & 0xff;
					
					for(int i=0; i<16; i++)
					{
						letterBytes[(hash+i) % 8] ^= sharedBytes[(hashInc+i) % 16];
					}		
					
					letter.value =  BufferUtils.byteArrayToLong(letterBytes);
					
					nativeSession.setLicenseResponse(instance, letter.value);
				}
				
				nativeSession.setNativeLibPath(instance, Bootstrap.getNativeLibPath());
								
				nativeSession.initInstance(instance);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.indexOf(-61-25, ""), e);
		}
	}
	
	public void deactivate()
	{
		synchronized (lock)
		{
			active = false;
		}
	}
	
	/**
	 * The input list is copied into an array; output packets are added to outputPackets by the
	 * native call. The active flag is not checked here.
	 */
	public long encodeVideo(TranscoderNativeVODTranscoderSettings encoderSettings, List<TranscoderPacket> inputPackets, List<TranscoderPacket> outputPackets)
	{
		long trans = -1;
		
		if (instance > 0)
		{
			try
			{				
				trans = nativeSession.vodTranscoderTranscodeFrames(instance, encoderSettings, inputPackets.toArray(new TranscoderPacket[inputPackets.size()]), outputPackets);
				
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.indexOf(53+9, ""), e);
			}
		}
		return trans;
	}
	
	
	/**
	 * Fills outputInitPacket with codec configuration; returns -1 when there is no instance or the
	 * native call throws.
	 */
	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings encoderSettings, TranscoderPacket outputInitPacket)
	{
		long trans = -1;
		
		if (instance > 0)
		{
			try
			{				
				trans = nativeSession.vodTranscoderGetCodecConfig(instance, encoderSettings, outputInitPacket);
				
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.endsWith("", -53 - 52), e);
			}
		}
		return trans;
	}
}
