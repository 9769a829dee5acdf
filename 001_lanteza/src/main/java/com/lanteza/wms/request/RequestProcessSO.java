/*
 * Decodes a shared-object message body and applies each command it holds to the client through
 * SharedObjectActions. The body starts with the object's name, a version int, a persistence flag
 * int and one more int. After that comes a run of commands, each a command byte plus a length int.
 * Reading ends when the stream runs out, which shows up as an EOFException. One deserialization
 * context is shared by all commands of the message.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class RequestProcessSO {

	public static void execute(IVHost vhost, IClient client, RequestFunction function) {
		byte soData[] = function.getData();
		ByteArrayInputStream inBytes = new ByteArrayInputStream(soData);
		DataInputStream in = new DataInputStream(inBytes);

		try {
			// Type 19 bodies start directly with the name; the other type routed here carries one
			// extra leading byte, which is read and dropped.
			if (function.getType() != 19) {
				// Skip leading byte
				in.read();
			}

			// SO name
			String soname = in.readUTF();

			int version = in.readInt();
			// Only a flag value of 2 marks the object as persistent.
			boolean persistent = (in.readInt() == 0x02);
			in.readInt();

			// Read commands until the data runs out
			boolean done = false;
			AMFDataContextDeserialize context = AMFData.createContextDeserialize();
			// The loop has no other exit: a read past the end throws EOFException, which is caught
			// below as normal completion.
			while (!done) {
				byte soCommand = in.readByte();
				int length = in.readInt(); // length
				switch (soCommand) {
					case 1:
						SharedObjectActions.connect(client, soname, persistent, context);
						break;
					case 2:
						SharedObjectActions.disconnect(client, soname, persistent, context);
						break;
					case 3: {
						String thePropName = in.readUTF();
						byte theVal[] = null;
						// The declared length covers the name plus its 2-byte UTF length prefix,
						// and the rest is the value. For example, length 20 with the name "abc"
						// leaves 15 bytes, and the copy is capped at what the stream still holds.
						length -= thePropName.length() + 2; // 2 for UTF
						// length
						if (length > 0) {
							theVal = new byte[Math.min(length, in.available())];
							in.read(theVal);
						}
						SharedObjectActions.setValue(client, soname, persistent, thePropName, theVal, context);
						break;
					}
					case 6: {
						in.readByte();
						String theMethodName = in.readUTF();
						byte theParms[] = null;
						// Here the length also covers one byte that is read and dropped before the
						// name, hence 3 rather than 2.
						length -= theMethodName.length() + 3; // 2 for UTF
						// length,
						// 1 skip byte
						if (length > 0) {
							theParms = new byte[Math.min(length, in.available())];
							in.read(theParms);
						}

						SharedObjectActions.send(client, soname, persistent, theMethodName, theParms, context);
						break;
					}
					case 10: {
						String theAttrName = in.readUTF();
						SharedObjectActions.delete(client, soname, persistent, theAttrName, context);
						break;
					}
					// An unknown command byte is logged and the loop goes on to read the next
					// command byte.
					default:
						String msg = FileChunk.copyValueOf(7 * 31, "") + soCommand;
						WMSLoggerFactory.getLogger(RequestProcessSO.class).error(msg);
						break;
				}

			}
		} catch (EOFException eof) {
			// end of data
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.startsWith("", 71 + 40) + e.getMessage());
		}

		return;
	}
}
