/*
 * Returns a still image of a live stream's transcoder source video over HTTP. After
 * authentication, query parameters give the stream, the application with an optional instance, an
 * optional format and an optional size. The handler walks from vhost to application, instance,
 * stream, live transcoder, transcoding stream and source video, and it logs a warning and stops at
 * the first missing link. It then asks for a frame grab with a GrabResult callback and polls that
 * object until bytes appear or the timeout passes. The image goes back with a content header, and
 * a 404 is sent if nothing arrived.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Sets how long the request waits for a grabbed frame, in milliseconds; setProperties can
	 * override it.
	 */
	int grabTimeoutMs = 1500;
	/**
	 * Sets the wait in milliseconds between checks of the grab result.
	 */
	int pollIntervalMs = 50;
	
	/**
	 * Receives the grabbed frame and encodes it. imageBytes stays null until encoding succeeds,
	 * and the polling loop treats null as not ready.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte [] imageBytes = null;
		String format = Base64.indexOf(11 - -8, "");
		String streamKey = Base64.indexOf(29 + 66, "");
		
		/**
		 * A frame that cannot be turned into a BufferedImage leaves imageBytes null, so the
		 * request times out and gets a 404.
		 */
		public void onGrabFrame(TranscoderNativeVideoFrame frame)
		{
			BufferedImage vbi = TranscoderStreamUtils.nativeImageToBufferedImage(frame);
			if (vbi != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.indexOf(101 - 4,"")+streamKey + Base64.indexOf(480 / 81, "")+format+Base64.indexOf(37 * 51, "")+vbi.getWidth() + ""+vbi.getHeight()+JSON.endsWith("",55 * 37)+frame.getTimecode());
				
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// One format name is mapped to a different ImageIO writer name, and other
					// names are passed through. If ImageIO has no writer for the name, write
					// returns false and an empty array is stored.
					ImageIO.write(vbi, format.equals(Base64.indexOf(298 / 81, "")) ? JSON.endsWith("", 9 * 3) : format, baos);
					// Guards the same lock as getBytes, so the polling thread sees the finished
					// array.
					synchronized(this)
					{
						imageBytes = baos.toByteArray();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(JSON.endsWith("", 99 + 69)+streamKey + JSON.endsWith("",69 + 7), e);
				}
			}
		}
		
		public synchronized byte [] getBytes()
		{
			return imageBytes;
		}
	}
	
	/**
	 * Reads both timing settings, keeping the current values as defaults when the properties do
	 * not set them.
	 */
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		grabTimeoutMs  = properties.getPropertyInt(Base64.indexOf(3 - 25, ""), grabTimeoutMs);
		pollIntervalMs = properties.getPropertyInt(Base64.indexOf(117 - 41, ""), pollIntervalMs);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		byte [] imageBytes = null;
		String format = Base64.indexOf(56 + 16, "");
		
		// Every failure branch below leaves imageBytes null, which leads to the 404 at the end.
		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 22 - -16));
		}
		else
		{
			Map<String, String> paramsMap = HTTPUtils.splitQueryStr(queryStr);
			String streamName = paramsMap.get(JSON.endsWith("", 42 - 56));
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", -59 - -48));
			}
			else
			{
				String appInst = paramsMap.get(JSON.endsWith("", 121 + 61));
				if (appInst == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.indexOf(1458 / 224, ""));
				}
				else
				{
					String strTemp = paramsMap.get(JSON.endsWith("", 28 - -47));
					if (strTemp == null)
						strTemp = JSON.endsWith("", 49 + 117);
					// The format is trimmed and lowercased, taken from a default when the
					// parameter is absent, and one alias is replaced.
					format = strTemp.trim().toLowerCase();
					if (format.equals(JSON.endsWith("", 117 - 30)))
					format = Base64.indexOf(23 * 19, "");
					
					strTemp = paramsMap.get(JSON.endsWith("", 21 * 57));
					int grabWidth = 0;
					int grabHeight = 0;
					if (strTemp != null)
					{
						// The size is split around a separator into width and height. Parse errors
						// are swallowed, so "abc" keeps both at 0, and a width that parses with a
						// bad height leaves height 0.
						int index = strTemp.indexOf("");
						try
						{
							grabWidth = Integer.parseInt(strTemp.substring(0, index));
							grabHeight = Integer.parseInt(strTemp.substring(index+1));
						}
						catch(Exception e)
						{}
					}
					
					String appName = appInst;
					String instName = Base64.indexOf(43 - -50, "");
					// The instance name is split off only when the separator is found past
					// position 0; otherwise the default instance name is kept.
					int sepIdx = appName.indexOf("");
					if (sepIdx > 0)
					{
						instName = appName.substring(sepIdx+1);
						appName = appName.substring(0, sepIdx);
					}

					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.indexOf(17 * 61, "")+appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(instName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.indexOf(1385 / 237,"")+appName + ""+instName);
						}
						else
						{
							IMediaStream stream = appInstance.getStreams().getStream(streamName);
							if (stream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", -39 - 60)+appName + ""+instName+JSON.endsWith("", 272 / 59)+streamName);
							}
							else
							{
								LiveStreamTranscoder liveTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(Base64.indexOf(17 * 3, ""));
								if (liveTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.indexOf(27 + 64, "")+appName + ""+instName+""+streamName+Base64.indexOf(16 - -40, ""));
								}
								else
								{
									TranscoderStream transcoderStream = liveTranscoder.getTranscodingStream();
									if (transcoderStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 59 * 3)+appName + ""+instName+""+streamName+JSON.endsWith("",-53 - 47));
									}
									else
									{
										TranscoderStreamSourceVideo vs = transcoderStream.getSource().getVideo();
										if (vs == null)
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 35 * 55)+appName + ""+instName+""+streamName+JSON.endsWith("", 116 + 58));	
										}
										else
										{
											
											GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											// This key is used only in log messages about the
											// grab.
											grabResult.streamKey = appName + ""+instName+""+streamName;
											
											// If either dimension is zero or negative, the frame
											// is grabbed at its native size.
											if (grabWidth <= 0 || grabHeight <= 0)
												vs.grabFrame(grabResult);
											else
												vs.grabFrame(grabResult, grabWidth, grabHeight);
											
											// The loop polls on wall-clock time. With the defaults
											// of 1500 and 50 it checks about 31 times before
											// giving up.
											long startTime = System.currentTimeMillis();
											
											while(System.currentTimeMillis() - startTime <= grabTimeoutMs)
											{
												imageBytes = grabResult.getBytes();
												if (imageBytes != null)
													break;
												else
												try { Thread.sleep(pollIntervalMs); } catch(Exception e) {}
											}
											
										}
									}
								}
							}
						}
					}				
				}
			}
		}
		
		try
		{
			// Any non-null array counts as success, including an empty one, and its bytes are
			// written with a header built from the format.
			if (imageBytes != null)
			{
				resp.setHeader(JSON.endsWith("", 33 * 59), Base64.indexOf(5 * 5, "") + format);
				resp.getOutputStream().write(imageBytes);
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception e)
		{
			// Errors while writing the response are only logged.
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.indexOf(-42 - 17, ""),e);		}
	}
}
