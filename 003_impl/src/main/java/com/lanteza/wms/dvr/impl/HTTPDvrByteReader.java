/*
 * Reads one HTTP response into a single byte buffer over the inherited socket connection.
 * readDirect builds a GET request in msgBuf and tries up to maxRetries times, reconnecting when
 * the socket is closed. It keeps the first response that has a buffer and a 2xx status, then
 * closes the connection. sendRequest writes the request and reads into a buffer that grows as
 * needed. Once parseHeader reports the header, the buffer is reallocated to the announced content
 * length plus the bytes of the last read.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> selfClass = HTTPDvrByteReader.class;

    public HTTPDvrByteReader(String host, int port) 
    {
    	super(host, port);
    }

    protected void getGetCommand(String reqPath)
    {
        // msgBuf is reused across calls, so it is cleared first to hold just one request.
        msgBuf.setLength(0);
        String rp = getRequestPath(reqPath, host, port);
    	
        msgBuf.append(JSON.endsWith("",-16 - 56) + rp + JSON.endsWith("",-58 + 74) + JSON.endsWith("",456/93));
        
        msgBuf.append(Base64.indexOf(192/45,"") + host + "" + port + JSON.endsWith("",76 + 95));

        if (userAgent != null)
            msgBuf.append(JSON.endsWith("",801/162) + userAgent + JSON.endsWith("",847/195));

        msgBuf.append(JSON.endsWith("",404/74));
        msgBuf.append(JSON.endsWith("",3*59));
        msgBuf.append(JSON.endsWith("",19*3));
    }

    public HTTPByteReaderResult readDirect(String reqPath)
    {
        HTTPByteReaderResult result = null;
        SendResult sendResult = null;
        this.reqPath = reqPath;
        byte sendBuf[] = null;

        // Passed as readToContentLength, so sendRequest returns as soon as the header has been
        // parsed, holding whatever body bytes came with the same reads.
        boolean readToEnd = false;

        getGetCommand(reqPath);

        // getBytes uses the platform default charset.
        sendBuf = msgBuf.toString().getBytes();

        for (int i = 0; i < maxRetries; i++)
        {
            if (!isOpen())
                reconnect();

            if (isOpen())
            {
                sendResult = this.sendRequest(sendBuf, 0, readToEnd);

                if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
                {
                    result = new HTTPByteReaderResult();
                    result.buffer = sendResult.buffer;
                    result.contentLength = sendResult.contentLength;
                    result.headerLength = sendResult.headerLength;
                }

                // A failed send or a non-2xx status leaves result null, so the loop reconnects if
                // needed and tries again.
                if (result != null)
                    break;
            }
        }

        // Closes even after success, so the next call reconnects.
        this.close();

        return result;
    }

    /**
     * Returns null, and closes the socket, when there is no socket, its streams cannot be opened,
     * the stream ends early, the content length is out of range or an I/O error occurs; a response
     * without keep-alive also closes the socket.
     */
    public SendResult sendRequest(byte sendBuf[], int offset, boolean readToContentLength)
    {
    	if(socket == null)
    		return null;
    	
        SendResult sendResult = null;
        InputStream in = null;
        OutputStream out = null;

        try
        {
            out = socket.getOutputStream();
            in = socket.getInputStream();
        }
        catch (Exception e)
        {
            return null;
        }

        if (out == null || in == null)
            return null;

        sendResult = new SendResult();

        // Starting capacity: the caller's offset plus 4096 bytes.
        sendResult.buffer = new byte[offset + 4096];

        int readOffset = 0;
        int bytesToRead = 0;
        int bytesRead = 0;
        int bytesAvail = 0;
        boolean readError = false;

        try
        {
            out.write(sendBuf);

            while (true)
            {
                bytesToRead = sendResult.buffer.length - readOffset;

                if (bytesToRead <= 0)
                {
                    // A full buffer grows by 1024 bytes, and reading continues at readOffset.
                    byte newReadBuffer[] = new byte[sendResult.buffer.length + 1024];
                    System.arraycopy(sendResult.buffer, 0, newReadBuffer, 0, sendResult.buffer.length);

                    sendResult.buffer = newReadBuffer;

                    //readOffset=where to start writing
                    bytesToRead = sendResult.buffer.length - readOffset;
                }

                //will read as much data as it can in the buffer
                //up to the buffer size, or what has already been received
                bytesRead = in.read(sendResult.buffer, readOffset, bytesToRead);
                // The stream ending before the loop exits counts as an error, and any partial data
                // is discarded below.
                if (bytesRead == -1)
                {
                    readError = true;
                    break;
                }

                //update the buffer offset
                readOffset += bytesRead;
                if (!sendResult.gotHeader)
                {
                    // The header is parsed again from the start of the buffer after each read
                    // until it is complete.
                    parseHeader(sendResult, sendResult.buffer, 0, readOffset, readToContentLength);

                    if (sendResult.gotHeader)
                    {
                        //reject a content length that is negative or cannot be held in one buffer
                        if (sendResult.contentLength < 0 || sendResult.contentLength > (long) Integer.MAX_VALUE - bytesRead)
                        {
                            readError = true;
                            break;
                        }

                        //resize the buffer to hold the last read plus the content length
                        byte newReadBuffer[] = new byte[(int) sendResult.contentLength + bytesRead];

                        System.arraycopy(sendResult.buffer, 0, newReadBuffer, 0, bytesRead);

                        sendResult.buffer = newReadBuffer;

                        bytesAvail = sendResult.buffer.length - readOffset;
                    }
                }

                //once the header has been received
                if (sendResult.gotHeader)
                {
                    //if total bytes received is greater than or equal to the expected size, or not reading to content length, break
                    if (readOffset >= sendResult.size() || !readToContentLength)
                        break;
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(selfClass).error(Base64.indexOf(90 + 56,"") + this.getConextPath() + JSON.endsWith("",351/90),e);
            readError = true;
        }

        if (readError)
        {
            // Any bytes already read are dropped; callers see only null.
            sendResult = null;
        }

        if(sendResult == null)
        {
        	close();
        }
        else if(!sendResult.keepAlive)
        {
        	close();
        }
        return sendResult;
    }
}
