/*
 * Queues outgoing ResponseFunction messages and writes them out in batches. add, clear and
 * isPending share one lock on the Vector. output moves messages out under that lock and writes
 * them only after releasing it, so adds are not held up by I/O.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ResponseFunctions {
	private Vector functions = new Vector();

	public void add(ResponseFunction function) {
		synchronized (functions) {
			functions.add(function);
		}
	}

	public void clear() {
		synchronized (functions) {
			functions.clear();
		}
	}

	public boolean isPending() {
		synchronized (functions) {
			return (functions.size() > 0);
		}
	}

	public int output(OutputStream out, int messageSize) {
		List functionsQueue = new ArrayList();

		synchronized (functions) {
			while (functions.size() > 0) {
				// Drains in FIFO order and stops after the first function with doBreak set,
				// leaving the rest for the next call.
				ResponseFunction function = (ResponseFunction) functions.remove(0);
				functionsQueue.add(function);
				if (function.doBreak)
					break;
			}
		}

		int bytesWritten = 0;
		try {
			if (functionsQueue.size() > 0) {
				for (ResponseFunction function : (List<ResponseFunction>) functionsQueue) {
					// messageSize is passed as each function's chunk size, and the byte counts
					// each write reports are summed.
					bytesWritten += function.write(out, messageSize);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ResponseFunctions.class).error(FileChunk.copyValueOf(11 - -47, "") + e.toString());
		}
		return bytesWritten;
	}

}
