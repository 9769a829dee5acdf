/*
 * Static logging, buffered in memory. log formats each entry, appends it to the logs buffer under
 * the mutex and prints it to standard output; the info, warn, error and func variants only choose
 * a prefix and level. save appends what has built up to the configured file and empties the
 * buffers, and serialized text messages go to a second file with a .messages suffix. createLogger
 * must run before any logging, since the buffers are null until then.
 */
package cz.valdetix.radicalchat;

import com.lanteza.wms.logging.WMSLogger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	public static WMSLogger wmsLogger;
	public static StringBuilder logs;
	public static StringBuilder informations;
	public static StringBuilder warnings;
	public static StringBuilder errors;
	public static StringBuilder serializedTextMessages;
	public static String delimitter = "~~";
	public static String linedelimitter = "~!~";
	public static String filename = "";
	public static Mutex mutex = new Mutex("Logger");

	private Logger() {
		logs = new StringBuilder();
		informations = new StringBuilder();
		warnings = new StringBuilder();
		errors = new StringBuilder();
		serializedTextMessages = new StringBuilder();
	}

	public static void createLogger() {
		logs = new StringBuilder();
		informations = new StringBuilder();
		warnings = new StringBuilder();
		errors = new StringBuilder();
		serializedTextMessages = new StringBuilder();
	}

	public static void save() {
		// An empty filename leaves the buffers untouched, so entries keep building up in memory.
		if (filename.length() < 1) {
			return;
		}

		mutex.lock();
		try {
			// Each buffer is copied and emptied while the mutex is held, so no entry is written
			// twice; log calls made in the meantime block until the files are written.
			String logsText = logs.toString();
			logs.delete(0, logs.length());

			if (logsText.length() > 1) {
				FileWriter fw = new FileWriter(filename, true);
				BufferedWriter writer = new BufferedWriter(fw);
				writer.write(logsText);
				writer.close();
			}
			String serializedTextMessagesText = serializedTextMessages.toString();
			serializedTextMessages.delete(0, serializedTextMessages.length());
			if (serializedTextMessagesText.length() > 1) {
				FileWriter fw = new FileWriter(filename + ".messages", true);
				BufferedWriter writer = new BufferedWriter(fw);
				writer.write(serializedTextMessagesText);
				writer.close();
			}
			
		}
		catch (Exception e) {
		}
		finally {
			mutex.release();
		}
	}

	public static void log(String value, String prefix, int level) {
		Date date = new Date() ;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss;");
		String s = formatter.format(date);
		// An entry reads level;timestamp;prefix value. Newlines become <br/> so that each entry
		// stays on one line in the file.
		value = Integer.toString(level) + ";" + s + prefix + value.replace("\n", "<br/>");


		mutex.lock();
		try {
			logs.append(value + "\n");
		}
		finally {
			mutex.release();
		}
		
		System.out.println(value);
	}

	public static void log(String value) {
		log(value, "note; ", 0);
	}

	public static void log() {
		log("");
	}

	public static void func(String value) {
		log("-------------------------", "func;", 0);
		log(value, "func;", 0);
		log("-------------------------", "func;", 0);
	}

	public static void info(String value) {
		info(value, 0);
	}

	public static void info(String value, int level) {
		log(value, "info; ", level);
	}

	public static void warn(String value) {
		warn(value, 0);
	}

	public static void warn(String value, int level) {
		log(value, "warn; ", level);
	}

	public static void error(String value) {
		error(value, 0);
	}

	public static void error(String value, Exception err) {
		error(value, err, 0);
	}

	public static void error(String value, Exception err, int level) {
		String message = value + "\n";
		// The message and each stack frame get their own line, which log then turns into <br/>
		// separators.
		message = message + err.getMessage() + "\n";

		message = message + "Stack trace:\n";
		StackTraceElement errs[] = err.getStackTrace();
		for (int i=0; i<errs.length; i++) {
			message = message + errs[i].toString() + "\n";
		}

		error(message, level);
	}

	public static void error(String value, int level) {
		log(value, "error;", level);
	}


	/**
	 * Unlike log, this writes nothing to standard output; save later flushes it to the .messages
	 * file.
	 */
	public static void logSerializedTextMessage(String value) {
		mutex.lock();
		try {
			serializedTextMessages.append(value + "\n");
		}
		finally {
			mutex.release();
		}
	}
}
