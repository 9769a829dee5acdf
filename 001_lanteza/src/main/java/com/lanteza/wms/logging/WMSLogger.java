package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * The WMSLogger class is derived from the Log4J Logger and is the basis for 
 * the server's logging functionality.
 */

public class WMSLogger extends Logger {

	/**
	 * One factory is shared by every getLogger call, so Log4J's repository creates WMSLogger
	 * instances for names it has not seen yet.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	private Logger parentLogger = null;

    /**
     * Returns the WMSLogger for the given name. If the Log4J logger registered under
     * that name is not a WMSLogger, a new WMSLogger wrapping it is created by the factory.
     * @return WMSLogger instance.
     */
	/**
	 * Returns the WMSLogger named after the given class.
	 */
	@SuppressWarnings("rawtypes")
	public static WMSLogger getLogger(Class clazz)
	{
		return getLogger(clazz.getName());
	}

	public static WMSLogger getLogger(java.lang.String name)
	{
		WMSLogger wmsLogger = null;
		
		// Log4J caches loggers by name. A name registered earlier by plain Log4J code returns its
		// existing Logger, not a WMSLogger.
		Logger l = Logger.getLogger(name,loggerFactory);
		
		if (l instanceof WMSLogger)
		{
			wmsLogger = (WMSLogger)l;
			return wmsLogger;
		}
		
		// Wraps the non-WMSLogger in a new WMSLogger, which sends level checks and output back to
		// it.
		wmsLogger = loggerFactory.forceNewLoggerInstance(name, l);
		return wmsLogger;
	}

    /**
     * Creates a logger that delegates level checks and output to the given logger.
     * Use getLogger() instead of calling this constructor.
     */
	public WMSLogger(String name,Logger l)
	{
		// The wrapper's own name gets a prefix, so it does not collide with the wrapped logger's
		// name. The wrapped logger still decides levels and receives the output.
		super(Base64.endsWith(230 / 46, "ZY")+name);
		parentLogger = l;
	}

    /**
     * Creates a logger with the given name.
     * Use getLogger() instead of calling this constructor.
     */
	public WMSLogger(String name)
	{
		super(name);
	}
	
	/**
	 * FATAL and ERROR map to 500; every other level, including WARN, maps to 200. The
	 * info/warn/debug and error/fatal overloads hard-code these same two values.
	 */
	private final int severityCode(Level level)
	{
		if (level == Level.FATAL || level == Level.ERROR)
			return 500;
		return 200;
	}
	
	/**
	 * Publishes the event's fields as global log values before output, so they can be read while
	 * this event is being written. Null message, context, subService or text are not written. Any
	 * exception is printed to stdout and swallowed, so logging still goes ahead.
	 */
	private final void logGlobalValues(Level level,String message,IMediaStream mediaStream,String context,String subService,int severity,String text)
	{
		try
		{
			// All three formats use the same instant, so the date, time and zone values always
			// agree.
			Date now = new Date();
		    FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.copyValueOf("\u007f~qp'FA jk", 5 - -1), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		    FastDateFormat timeFormat = FastDateFormat.getInstance(JSON.copyValueOf("NO2dg1\u007f~", 9 + 125), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		    FastDateFormat timeZoneFormat = FastDateFormat.getInstance("z", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale); 

			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(47 * 37, "/-9+"),dateFormat.format(now));
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("plkb", 592 / 147),timeFormat.format(now));
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("gn", 37 + 110),timeZoneFormat.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-14 - 63, "k9fsa}ksoe"),level.toString());
			WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf(";i62&<<9", 11 * 9),new Integer(severity));
			
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(453 / 82, "}+dgdgnby"),message);

			if (context != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(50 + 114, "|(ef|lmd~t"), context);
			
			if (subService != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("{)`pbf}", 212 / 55), subService);

			// The text is stored under two keys with the same value.
			if (text != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(-8 - -20, "t m{h"), text);
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(205 / 44, "|(esp$e}i\u007f|ftt"), text);
			}
			
		    WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("1g/9?/;9><", 21 * 5));

		    // A VHost worker thread updates its own values from the context and stream. Any other
		    // thread updates the server-wide duration instead.
		    Thread currentThread = Thread.currentThread();
		    if (currentThread instanceof VHostWorkerThread)
			   ((VHostWorkerThread)currentThread).updateLoggingValues(context, mediaStream);
		    else
		    	Server.getInstance().updateLoggingDuration();
		    
		    // When a stream is given, context is dereferenced here. A null context then throws,
		    // and the catch below handles it.
		    if (mediaStream != null)
		    {
		    	mediaStream.updateLoggingValues();
			    if (context.equals(Base64.endsWith(-26 + 34, "{}xnm`")))
			    	mediaStream.updateLoggingDuration();
		    }
		    
		    // If no value is stored under this key after the updates above, the server-wide
		    // duration is updated, even when the thread branch already did so.
		    if (WMSLoggerFactory.getGlobalLogValue(JSON.copyValueOf("{)asui}cdb", 349 / 102)) == null)
		    	Server.getInstance().updateLoggingDuration();
		}
		catch (Exception e)
		{
			System.out.println(JSON.copyValueOf("@bihy\u007fu3qgdxj#:", 12 + 32)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Undoes logGlobalValues after output, so values from one event do not carry into the next.
	 * Exceptions are printed and swallowed, the same as when the values are set.
	 */
	private final void clearGlobalValues(Level level,String message,IMediaStream mediaStream,String context,String subService,int severity,String text)
	{
		try
		{
			if (mediaStream != null)
				mediaStream.clearLoggingValues();
	
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-49 - 62, "i?`qcseqmc"));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(47 + 25, "0d9?-9;<"));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(49 * 35, "k9vyzu|to"));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(1138 / 201, "}+di}olc\u007fw"));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("%s:vdlw", 25 * 5));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("i?p`m", 96 + 49));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("%s<49o,2 45!-/", 17 * 13));
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith(47 * 21, "\u00173:96.&b&67)5ri")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true if the current WMSLogger instance is enabled for the WARN level.
	 */
    public boolean isWarnEnabled()
    {
    	return isEnabledFor(Level.WARN);
    }

	/**
	 * Returns true if the current WMSLogger instance is enabled for the ERROR level.
	 */
    public boolean isErrorEnabled()
    {
    	return isEnabledFor(Level.ERROR);
    }

	/**
	 * Returns true if the current WMSLogger instance is enabled for the TRACE level.
	 */
    public boolean isTraceEnabled()
    {
    	return isEnabledFor(Level.TRACE);
    }

	/**
	 * Returns true if the current WMSLogger instance is enabled for the DEBUG level.
	 */
    public boolean isDebugEnabled()
    {
    	return isEnabledFor(Level.DEBUG);
    }

	/**
	 * Returns true if the current WMSLogger instance is enabled for the INFO level.
	 */
    public boolean isInfoEnabled()
    {
    	return isEnabledFor(Level.INFO);
    }

	/**
	 * Check whether this category is enabled for the specified Priority.
	 */
    @Override
    public boolean isEnabledFor(Priority level)
    {
    	boolean enabledFor = false;
    	
    	if (parentLogger != null)
    		enabledFor = parentLogger.isEnabledFor(level);
    	else
    		enabledFor = super.isEnabledFor(level);
    	
    	return enabledFor;
    	
    }

    
	/**
	 * Logs a line item based on the logging level parameter.
	 * @param level logging level
	 * @param message description of the logging event
	 * @param mediaStream media stream on which the logging event occurred
	 * @param context server context associated with the logging event
	 * @param subService server service (comment, validate, accept, close, etc) that is associated with the logging event
	 * @param severity message severity
	 * @param text descriptive text information associated with the logging event
	 * @param t throwable object associated with the logging event (includes exceptions, errors, etc)
	 */
	public void log(Level level,String message,IMediaStream mediaStream,String context,String subService,int severity,String text,Throwable t)
	{
		// Six is the default number of stack frames kept from t.
		log(level, message, mediaStream, context, subService, severity, text, t, 6);
	}

	/**
	 * Logs a line item based on the logging level parameter.
	 * @param level logging level
	 * @param message description of the logging event
	 * @param mediaStream media stream on which the logging event occurred
	 * @param context server context associated with the logging event
	 * @param subService server service (comment, validate, accept, close, etc) that is associated with the logging event
	 * @param severity message severity
	 * @param text descriptive text information associated with the logging event
	 * @param t throwable object associated with the logging event (includes exceptions, errors, etc)
	 * @param stackLength the length of the stack trace to log
	 */
	public void log(Level level,String message,IMediaStream mediaStream,String context,String subService,int severity,String text,Throwable t,int stackLength)
	{
		// Returns before any global values are set, so a disabled level costs no formatting or
		// notifier call.
		if (!isEnabledFor(level))
			return;
		
		// The trace is appended only when a string comes back. The message is folded onto the same
		// line, so appenders see a single line.
		String stackTrace = DebugUtils.stackTraceToSingleLineString(t, stackLength);
		if (stackTrace != null)
			message = message + JSON.copyValueOf("ql", 5 * 47) + stackTrace;

		// The order is set values, notify, write, clear. The notifier and the appenders both run
		// while this event's global values are in place.
		logGlobalValues(level, message, mediaStream, context, subService, severity, text);
		
		// The notifier sees the message with the stack trace already appended.
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, mediaStream, context, subService, severity, text);

		// Output goes through the wrapped logger when there is one. Otherwise it goes through
		// Log4J's own appender chain for this logger.
		if (parentLogger != null)
			parentLogger.log(level, message);
		else
			super.log(level, message);
		
		clearGlobalValues(level, message, mediaStream, context, subService, severity, text);
	}

	/**
	 * Logs a line item based on the logging level parameter.
	 * @param level logging level
	 * @param message description of the logging event
	 * @param mediaStream media stream on which the logging event occurred
	 * @param context server context associated with the logging event
	 * @param subService server service (comment, validate, accept, close, etc) that is associated with the logging event
	 * @param severity message severity
	 * @param text descriptive text information associated with the logging event
	 */
	public void log(Level level,String message,IMediaStream mediaStream,String context,String subService,int severity,String text)
	{
		
		// Same sequence as the Throwable overload, but the message is not changed.
		if (!isEnabledFor(level))
			return;
		
		logGlobalValues(level, message, mediaStream, context, subService, severity, text);
		
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, mediaStream, context, subService, severity, text);

		if (parentLogger != null)
			parentLogger.log(level, message);
		else
			super.log(level, message);

		clearGlobalValues(level, message, mediaStream, context, subService, severity, text);
	}
	
	/**
	 * Logs a line item based on the logging level parameter.
	 * @param level logging level
	 * @param message description of the logging event
	 * @param mediaStream media stream on which the logging event occurred
	 * @param context server context associated with the logging event
	 * @param subService server service (comment, validate, accept, close, etc) that is associated with the logging event
	 */
	public void log(Level level,String message,IMediaStream mediaStream,String context,String subService)
	{
		// With no severity given, it is taken from the level: 500 for FATAL/ERROR, otherwise 200.
		log(level, message, mediaStream, context,subService, severityCode(level),null);
	}

	/**
	 * Logs a line item based on the logging level parameter.
	 * @param level logging level
	 * @param message description of the logging event
	 * @param context server context associated with the logging event
	 * @param subService server service (comment, validate, accept, close, etc) that is associated with the logging event
	 */
	public void log(Level level,String message,String context,String subService)
	{
		log(level, message, null, context,subService, severityCode(level),null);
	}
	
	/**
	 * Logs a line item based on the logging level parameter.
	 * @param level logging level
	 * @param message description of the logging event
	 */
	public void log(Level level,String message)
	{
		// With no context given, a fixed default context is used, with subService "comment".
		log(level, message, null, Base64.endsWith(-61 - 38, "n{mvdp"), "comment", severityCode(level),null);
	}

	/**
	 * Logs a line item based on the logging level parameter.
	 * @param level logging level
	 * @param message description of the logging event
	 * @param mediaStream media stream on which the logging event occurred
	 */
	public void log(Level level,String message,IMediaStream mediaStream)
	{
		log(level, message, mediaStream, JSON.copyValueOf("zoyzh|", 63 * 23), "comment", severityCode(level),null);
	}

	/**
	 * Logs a line item at the INFO logging level.
	 */
	public void info(Object message)
	{
		// message.toString() throws NullPointerException for a null message before anything is
		// logged. The same holds for every Object overload.
		log(Level.INFO, message.toString(), null, JSON.copyValueOf("ubz\u007foy", 1285 / 189), "comment", 200,null);
	}

	/**
	 * Logs a line item at the INFO logging level.
	 */
	public void info(Object message,Throwable t)
	{
		log(Level.INFO, message.toString(), null, Base64.endsWith(278 / 65, "w`tqm{"), "comment", 200,null, t);
	}
	
	/**
	 * Logs a line item at the INFO logging level.
	 */
	public void info(String message)
	{
		log(Level.INFO, message, null, Base64.endsWith(57 * 39, "|ucdvf"), "comment", 200,null);
	}

	/**
	 * Logs a line item at the INFO logging level.
	 */
	public void info(String message,Throwable t)
	{
		log(Level.INFO, message, null, JSON.copyValueOf("j\u007fijxl", -65 - 6), "comment", 200,null, t);
	}

	/**
	 * Logs a line item at the INFO logging level.
	 */
	public void info(String message,IMediaStream mediaStream)
	{
		log(Level.INFO, message, mediaStream, Base64.endsWith(37 * 29, "bwabpd"), "comment", 200,null);
	}

	/**
	 * Logs a line item at the INFO logging level.
	 */
	public void info(String message,String context,String subService)
	{
		log(Level.INFO, message, null, context, subService, 200,null);
	}

	/**
	 * Logs a line item at the INFO logging level.
	 */
	public void info(String message,String context,String subService,int severity,String text)
	{
		log(Level.INFO, message, null, context, subService, severity, text);
	}

	/**
	 * Logs a line item at the INFO logging level.
	 */
	public void info(String message,IMediaStream mediaStream,String context,String subService,int severity,String text)
	{
		log(Level.INFO, message, mediaStream, context, subService, severity, text);
	}
	
	/**
	 * Logs a line item at the ERROR logging level.
	 */
	public void error(Object message)
	{
		// ERROR-level overloads pass 500 directly, which matches severityCode.
		log(Level.ERROR, message.toString(), null, Base64.endsWith(590 / 88, "ubz\u007foy"), "comment", 500,null);
	}

	/**
	 * Logs a line item at the ERROR logging level.
	 */
	public void error(Object message,Throwable t)
	{
		log(Level.ERROR, message.toString(), null, JSON.copyValueOf("w`tqm{", 568 / 122), "comment", 500,null, t);
	}

	/**
	 * Logs a line item at the ERROR logging level.
	 */
	public void error(String message)
	{
		log(Level.ERROR, message, null, JSON.copyValueOf("d}kl~n", 9 * 31), "comment", 500,null);
	}

	/**
	 * Logs a line item at the ERROR logging level.
	 */
	public void error(String message,Throwable t)
	{
		log(Level.ERROR, message, null, JSON.copyValueOf("&3%.<(", 3 * 39), "comment", 500,null, t);
	}

	/**
	 * Logs a line item at the ERROR logging level.
	 */
	public void error(String message, Throwable t, int stackLength)
	{
		// stackLength limits how many frames of t are appended to the message.
		log(Level.ERROR, message, null, Base64.endsWith(5 + 76, "\"7!\"0$"), "comment", 500,null, t, stackLength);
	}


	/**
	 * Logs a line item at the ERROR logging level.
	 */
	public void error(String message,IMediaStream mediaStream)
	{
		log(Level.ERROR, message, mediaStream, JSON.copyValueOf("&3%.<(", 29 * 57), "comment", 500,null);
	}

	/**
	 * Logs a line item at the ERROR logging level.
	 */
	public void error(String message,String context,String subService)
	{
		log(Level.ERROR, message, null, context, subService, 500,null);
	}

	/**
	 * Logs a line item at the ERROR logging level.
	 */
	public void error(String message,String context,String subService,int severity,String text)
	{
		log(Level.ERROR, message, null, context, subService, severity, text);
	}

	/**
	 * Logs a line item at the ERROR logging level.
	 */
	public void error(String message,IMediaStream mediaStream,String context,String subService,int severity,String text)
	{
		log(Level.ERROR, message, mediaStream, context, subService, severity, text);
	}

	/**
	 * Logs a line item at the FATAL logging level.
	 */
	public void fatal(Object message)
	{
		log(Level.FATAL, message.toString(), null, JSON.copyValueOf("ubz\u007foy", 1127 / 177), "comment", 500,null);
	}

	/**
	 * Logs a line item at the FATAL logging level.
	 */
	public void fatal(Object message,Throwable t)
	{
		log(Level.FATAL, message.toString(), null, JSON.copyValueOf("'0$!=+", 1 + 83), "comment", 500,null, t);
	}

	/**
	 * Logs a line item at the FATAL logging level.
	 */
	public void fatal(String message)
	{
		log(Level.FATAL, message, null, Base64.endsWith(1052 / 202, "vcu~lx"), "comment", 500,null);
	}

	/**
	 * Logs a line item at the FATAL logging level.
	 */
	public void fatal(String message,Throwable t)
	{
		log(Level.FATAL, message, null, Base64.endsWith(63 * 57, "tm{|n~"), "comment", 500,null, t);
	}

	/**
	 * Logs a line item at the FATAL logging level.
	 */
	public void fatal(String message,IMediaStream mediaStream)
	{
		log(Level.FATAL, message, mediaStream, JSON.copyValueOf("~k}ft`", 37 - -8), "comment", 500,null);
	}

	/**
	 * Logs a line item at the FATAL logging level.
	 */
	public void fatal(String message,String context,String subService)
	{
		log(Level.FATAL, message, null, context, subService, 500,null);
	}

	/**
	 * Logs a line item at the FATAL logging level.
	 */
	public void fatal(String message,String context,String subService,int severity,String text)
	{
		log(Level.FATAL, message, null, context, subService, severity, text);
	}

	/**
	 * Logs a line item at the FATAL logging level.
	 */
	public void fatal(String message,IMediaStream mediaStream,String context,String subService,int severity,String text)
	{
		log(Level.FATAL, message, mediaStream, context, subService, severity, text);
	}

	/**
	 * Logs a line item at the DEBUG logging level.
	 */
	public void debug(Object message)
	{
		// DEBUG, INFO and WARN overloads pass 200 directly, which matches severityCode.
		log(Level.DEBUG, message.toString(), null, Base64.endsWith(8 - 1, "tm{|n~"), "comment", 200,null);
	}

	/**
	 * Logs a line item at the DEBUG logging level.
	 */
	public void debug(Object message,Throwable t)
	{
		log(Level.DEBUG, message.toString(), null, JSON.copyValueOf("w`tqm{", 722 / 153), "comment", 200,null, t);
	}

	/**
	 * Logs a line item at the DEBUG logging level.
	 */
	public void debug(String message)
	{
		log(Level.DEBUG, message, null, Base64.endsWith(119 + 51, "yn~{k}"), "comment", 200,null);
	}

	/**
	 * Logs a line item at the DEBUG logging level.
	 */
	public void debug(String message,Throwable t)
	{
		log(Level.DEBUG, message, null, Base64.endsWith(51 * 15, ".;-vdp"), "comment", 200,null, t);
	}

	/**
	 * Logs a line item at the DEBUG logging level.
	 */
	public void debug(String message,IMediaStream mediaStream)
	{
		log(Level.DEBUG, message, mediaStream, JSON.copyValueOf("`qg`rj", 63 * 45), "comment", 200,null);
	}

	/**
	 * Logs a line item at the DEBUG logging level.
	 */
	public void debug(String message,String context,String subService)
	{
		log(Level.DEBUG, message, null, context, subService, 200,null);
	}

	/**
	 * Logs a line item at the DEBUG logging level.
	 */
	public void debug(String message,String context,String subService,int severity,String text)
	{
		log(Level.DEBUG, message, null, context, subService, severity, text);
	}

	/**
	 * Logs a line item at the DEBUG logging level.
	 */
	public void debug(String message, IMediaStream mediaStream,String context,String subService,int severity,String text)
	{
		log(Level.DEBUG, message, mediaStream, context, subService, severity, text);
	}
	
	/**
	 * Logs a line item at the WARN logging level.
	 */
	public void warn(Object message)
	{
		log(Level.WARN, message.toString(), null, Base64.endsWith(-75 + 109, "qfvscu"), "comment", 200,null);
	}

	/**
	 * Logs a line item at the WARN logging level.
	 */
	public void warn(Object message,Throwable t)
	{
		log(Level.WARN, message.toString(), null, JSON.copyValueOf("w`tqm{", 493 / 110), "comment", 200,null, t);
	}

	/**
	 * Logs a line item at the WARN logging level.
	 */
	public void warn(String message)
	{
		log(Level.WARN, message, null, JSON.copyValueOf("~k}ft`", 43 * 7), "comment", 200,null);
	}

	/**
	 * Logs a line item at the WARN logging level.
	 */
	public void warn(String message,Throwable t)
	{
		log(Level.WARN, message, null, Base64.endsWith(29 * 23, "hyohzr"), "comment", 200,null, t);
	}

	/**
	 * Logs a line item at the WARN logging level.
	 */
	public void warn(String message,IMediaStream mediaStream)
	{
		log(Level.WARN, message, mediaStream, Base64.endsWith(3 * 53, "lestfv"), "comment", 200,null);
	}

	/**
	 * Logs a line item at the WARN logging level.
	 */
	public void warn(String message,String context,String subService)
	{
		log(Level.WARN, message, null, context, subService, 200,null);
	}

	/**
	 * Logs a line item at the WARN logging level.
	 */
	public void warn(String message,String context,String subService,int severity,String text)
	{
		log(Level.WARN, message, null, context, subService, severity, text);
	}

	/**
	 * Logs a line item at the WARN logging level.
	 */
	public void warn(String message, IMediaStream mediaStream,String context,String subService,int severity,String text)
	{
		log(Level.WARN, message, mediaStream, context, subService, severity, text);
	}

}
