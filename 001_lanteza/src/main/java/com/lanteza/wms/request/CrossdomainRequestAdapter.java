package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Answers a cross domain policy request that came in over the RTMPT port with the virtual host's
 * policy file (conf/crossdomain.xml under the virtual host's home), or "not found" when it has
 * none.
 */
public class CrossdomainRequestAdapter
{
	/**
	 * The request itself is not read beyond its virtual host; every virtual host serves only its
	 * own file.
	 */
	public static void service(RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		IVHost vhost = rtmpRequest.getVHost();
		File policyFile = null;
		if (vhost != null && vhost.getHomePath() != null)
			policyFile = new File(vhost.getHomePath() + File.separator + "conf" + File.separator + "crossdomain.xml");

		// A missing virtual host, a missing home path or a directory in place of the file all
		// answer not found with no body.
		if (policyFile == null || !policyFile.isFile())
		{
			rtmpResponse.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
			return;
		}

		InputStream in = null;
		try
		{
			in = new FileInputStream(policyFile);
			rtmpResponse.setContentType("text/xml");
			OutputStream out = rtmpResponse.getOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// read returns -1 at end of file and, with a non-empty buffer, never 0, so the loop
			// stops only at the end.
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CrossdomainRequestAdapter.class).error("CrossdomainRequestAdapter.service: " + e.toString());
			// Any failure, including opening the file, answers not found.
			rtmpResponse.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
		}
		finally
		{
			// Close errors are swallowed so they cannot change the response already set.
			if (in != null)
				try { in.close(); } catch (Exception e) {}
		}
	}
}
