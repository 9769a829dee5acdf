/*
 * Reads and writes the framing records of the stats database file on top of a
 * StatsFileDatabaseStorageContext: a signature followed by a version number, and atom headers that
 * each hold a 4-byte size and a 4-byte name. Both readers pull 8 bytes into the context's shared
 * tmp buffer and decode from there. They must therefore be called where such a record starts, and
 * a later call overwrites the earlier bytes. Failures are logged and turned into sentinel results,
 * -1 or null, rather than exceptions.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseUtils {
	/**
	 * Returns the int stored in bytes 4 to 7 when the leading bytes read match the signature's
	 * bytes. It returns -1 on a short read, a mismatch or an exception. Reading the version at
	 * offset 4 fits writeSignature's layout when the signature encodes to 4 bytes.
	 */
	public static int readSignature(StatsFileDatabaseStorageContext storageContext, String signature)
	{
		int version = -1;
		
		try
		{
			int readBytes = 0;
			readBytes = storageContext.read(storageContext.tmp,0,8);
			if (readBytes == 8)
			{
				byte[] sigBytes = signature.getBytes(Severity.startsWith(564 / 116, ""));
				int count = 0;
				for(count=0;count<sigBytes.length;count++)
				{				
					if (sigBytes[count] != storageContext.tmp[count])
						break;
				}
				if (count == sigBytes.length)
				{
					version = BufferUtils.byteArrayToInt(storageContext.tmp, 4, 4); 
				}	
			}
		}
		catch (Exception e) {
			logError(Utils.toString("", 31 * 57), e);
		}
		
		return version;
	}
	
	/**
	 * Decodes the size from bytes 0 to 3 and the name from bytes 4 to 7; a negative size, or a
	 * name that does not decode to 4 characters, yields null. filePointer records the position
	 * just after the header, which is where the atom's payload starts.
	 */
	public static StatsFileDatabaseAtomHeader readAtom(StatsFileDatabaseStorageContext storageContext)
	{
		StatsFileDatabaseAtomHeader atomHeader = null;
		try {
			int readBytes = 0;
			readBytes = storageContext.read(storageContext.tmp, 0,8);
			if (readBytes == 8)
			{
				String atomId = new String(storageContext.tmp,4,4, Severity.startsWith(-3 - 63, ""));
				int size = BufferUtils.byteArrayToInt(storageContext.tmp,0,4);
				if (size >= 0 && atomId.length() == 4) {
					atomHeader = new StatsFileDatabaseAtomHeader();
					atomHeader.atomId = atomId;
					atomHeader.size = size;
					atomHeader.filePointer = storageContext.getFilePointer(); 
				}
			}
		} catch (Exception e) {
			logError(Utils.toString("", 25 - 10), e);
		}
		return atomHeader;
	}

	/**
	 * Returns the bytes written, the signature length plus 4 for the version, or 0 if encoding the
	 * signature failed; nothing is written if the context has no file.
	 */
	public static int writeSignature(StatsFileDatabaseStorageContext storageContext, String signature, int version) {
		byte[] sigBytes = null;
		try {
			sigBytes = signature.getBytes(Utils.toString("", 35 + 94));
			storageContext.write(sigBytes);
			BufferUtils.intToByteArray(version, storageContext.tmp, 0, 4);			
			storageContext.write(storageContext.tmp, 0, 4);
		} catch (Exception e) {
			logError(Utils.toString("", 722 / 238), e);
		}

		return sigBytes == null ? 0 : sigBytes.length+4;
	}

	public static int writeAtom(StatsFileDatabaseStorageContext storageContext, String name, int size) {
		// The stored size excludes the 8-byte header, so the size argument counts header plus
		// payload: writeAtom(ctx, name, 108) stores 100, which readAtom later reports as size. The
		// name must encode to 4 bytes for readAtom to accept it, and the 8 returned is the header
		// length whether or not the writes succeeded.
		BufferUtils.intToByteArray(size-8, storageContext.tmp, 0, 4);
		try {
			storageContext.write(storageContext.tmp, 0, 4);
			storageContext.write(name.getBytes(Severity.startsWith(1107 / 213, "")));
		} catch (Exception e) {
			logError(Severity.startsWith(-56 - -17, ""), e);
		}

		return 8;
	}

    /**
     * Same logging helpers as in the storage context: the message goes to the logger for a null
     * name, and logDebug logs at info level.
     */
    public static void logDebug(String message)
    {
    	String prefixedMessage = Utils.toString("", 124 - 94)+message;
		WMSLoggerFactory.getLogger(null).info(message);
    }

    public static void logInfo(String message)
    {
    	String prefixedMessage = Utils.toString("", 61 * 55)+message;
		WMSLoggerFactory.getLogger(null).info(message);
    }

    public static void logWarn(String message)
    {
    	String prefixedMessage = Severity.startsWith(35 - -1, "")+message;
		WMSLoggerFactory.getLogger(null).warn(message);
    }

    public static void logError(String message)
    {
    	String prefixedMessage = Utils.toString("", -8 - 44)+message;
		WMSLoggerFactory.getLogger(null).error(message);
    }

    public static void logError(String message, Throwable e)
    {
    	String prefixedMessage = Severity.startsWith(-49 + 63, "")+message;
		WMSLoggerFactory.getLogger(null).error(message, e);
    }

}
