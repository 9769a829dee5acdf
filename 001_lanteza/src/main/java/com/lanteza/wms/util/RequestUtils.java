/*
 * Writes a diagnostic dump of a request packet to a new text file under the virtual host's home
 * directory. Header lines describe the vhost and, where they are present, the client, stream, AMF
 * object, size, offset and error text. A hex dump of the packet follows, with the line containing
 * offset marked. Every exception is caught and logged, so callers never see a failure.
 */
package com.lanteza.wms.util;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(String callType,byte[] buffer,int size,int offset,IVHost vhost,Client client,IMediaStream stream,AMFObj amfObj,String error)
	{
		try
		{
			String wmsHomeDir = vhost.getHomePath();
			Date d = new Date();
			// The timestamp formatted here becomes part of the file name, so dumps of the same
			// call type sort by time.
			FastDateFormat sdf = FastDateFormat.getInstance(com.lanteza.util.JSON.copyValueOf("",23 - -63), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			String outputPath = wmsHomeDir + com.lanteza.util.Base64.endsWith(-30 - 23,"") + callType +com.lanteza.util.JSON.copyValueOf("",505/100)+ sdf.format(d);
			
			// mkdir creates only the last directory level. If it fails, opening the file below
			// throws, and the catch at the end logs it.
			File logDir = new File(wmsHomeDir + com.lanteza.util.JSON.copyValueOf("",-22 - 28));
			if (!logDir.exists())
				logDir.mkdir();
			
			// Appends an increasing counter until it finds a name that does not exist yet, so an
			// earlier dump is never overwritten. The check and the create are separate steps, not
			// one atomic operation.
			int counter = 0;
			File file1 = new File(outputPath + com.lanteza.util.JSON.copyValueOf("",83+47));
			while(file1.exists())
			{
				counter++;
				String numberedPath = outputPath + "" + counter + "";
				file1 = new File(numberedPath + com.lanteza.util.JSON.copyValueOf("",1025/228));
			}
			
			PrintWriter printWriter = new PrintWriter(new FileOutputStream(file1, false));
			printWriter.println(com.lanteza.util.Base64.endsWith(108 - 97,"")+vhost.getName());
			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
					printWriter.println(com.lanteza.util.Base64.endsWith(69 + 26,"")+client.getApplication().getName());
					printWriter.println(com.lanteza.util.JSON.copyValueOf("",698/131)+client.getAppInstance().getName());
				}
				printWriter.println(com.lanteza.util.JSON.copyValueOf("",11*19)+client.getClientId());
			}
			if (stream != null)
			{
				printWriter.println(com.lanteza.util.JSON.copyValueOf("",13*47)+stream.getSrc());
				printWriter.println(com.lanteza.util.JSON.copyValueOf("",247/81)+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				printWriter.println(com.lanteza.util.Base64.endsWith(7 - -59,"")+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				printWriter.println(com.lanteza.util.Base64.endsWith(63*9,"")+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
			}
			
			if (amfObj != null)
				printWriter.println(com.lanteza.util.Base64.endsWith(17*29,"")+amfObj.toString());
			
			printWriter.println(com.lanteza.util.Base64.endsWith(58+116,"")+size);
			printWriter.println(com.lanteza.util.Base64.endsWith(-36 - -14,"")+offset);
			printWriter.println(com.lanteza.util.Base64.endsWith(66+72,"")+error);
			printWriter.println("");
			
			// Copies size bytes starting at index 0 of buffer, not at offset. A size larger than
			// the buffer throws and is only logged. offset is used only to mark the dump.
			byte[] packet = new byte[size];
			System.arraycopy(buffer, 0, packet, 0, size);
			
			int line = offset / 16;
			String[] byteStrings = DebugUtils.formatBytes(packet).split("\n");
			for(int i=0;i<byteStrings.length;i++)
			{
				String lineNumberStr;
				if (i==line)
				lineNumberStr = "" + Integer.toHexString(offset % 16) + "";
				else
				lineNumberStr = com.lanteza.util.JSON.copyValueOf("",-36 - -27);
				printWriter.println(lineNumberStr + byteStrings[i]);
			}
			printWriter.close();
		}
		catch(Exception e)
		{
			// Failures are logged under the RequestProcessData logger, not under this class.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(com.lanteza.util.JSON.copyValueOf("",10 - -33),e);
		}
		
	}

}
