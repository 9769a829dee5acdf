/*
 * Drives a network camera over HTTP CGI requests. Each public method first sets a request path on
 * the inherited driver base and then sends a request string through issueCGI, so the path must be
 * set before every request. Success is judged only from the HTTP status of the reply. Pan/tilt and
 * zoom steps map a feature to a request string, image capture returns the reply body, and the
 * source-information lookup parses model and firmware from a line-based key/value reply.
 */
package com.lanteza.wms.sourcecontrol.drivers.cgi.sony;

import java.net.HttpURLConnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rest.sourcecontrol.SourceControlFeature;
import com.lanteza.wms.sourcecontrol.ISourceControlCamera;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlDriverBase;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlResponse;
import com.lanteza.wms.sourcecontrol.drivers.SourceInformation;

public class SonyDriver extends SourceControlDriverBase implements ISourceControlCamera
{
	/**
	 * Features other than the four pan/tilt directions return false without sending anything,
	 * although the path has already been changed by then.
	 */
	public boolean panTiltStep(SourceControlFeature feature)
	{
		String request = null;
		this.setPath(Base64.endsWith(4 - -50, ""));

		switch (feature)
		{
			case PanTiltUp:
				request = Base64.endsWith(801 / 154, "");
				break;
			case PanTiltDown:
				request = Base64.endsWith(52 - -46, "");
				break;
			case PanTiltLeft:
				request = Base64.endsWith(18 - 31, "");
				break;
			case PanTiltRight:
				request = JSON.copyValueOf("", 1093 / 207);
				break;
			default:
				return false;
		}

		// Only 204 No Content counts as a completed step; a 200 reply, even with a body, returns
		// false.
		return (this.issueCGI(request).responseCode == HttpURLConnection.HTTP_NO_CONTENT);
	}

	/**
	 * Handles only ZoomIn and ZoomOut; every other feature returns false before any request is
	 * sent.
	 */
	public boolean zoomStep(SourceControlFeature feature)
	{
		String request = null;
		this.setPath(Base64.endsWith(47 * 3, ""));

		switch (feature)
		{
			case ZoomIn:
				request = JSON.copyValueOf("", -14 - 62);
				break;
			case ZoomOut:
				request = Base64.endsWith(91 + 16, "");
				break;
			default:
				return false;
		}

		return (this.issueCGI(request).responseCode == HttpURLConnection.HTTP_NO_CONTENT);
	}

	/**
	 * Sends an empty request string to the capture path and returns the raw reply bytes only on
	 * 200 OK; any other status gives null, so callers must check for null before using the image.
	 */
	public byte[] captureImage()
	{
		this.setPath(Base64.endsWith(19 * 63, ""));
		SourceControlResponse response = this.issueCGI("");
		if (response.responseCode == HttpURLConnection.HTTP_OK)
		{
			return response.responseData;
		}
		return null;
	}

	/**
	 * The home position counts as recalled only on a 204 reply; every other status returns false.
	 */
	public boolean recallHomePosition()
	{
		this.setPath(JSON.copyValueOf("", 43 - 16));
		SourceControlResponse response = this.issueCGI(JSON.copyValueOf("", 49 * 55));
		if (response.responseCode == HttpURLConnection.HTTP_NO_CONTENT)
			return true;
		return false;

	}

	/**
	 * Defaults are filled in before parsing, so a key missing from the reply keeps its default. A
	 * null response takes the else branch, gets different defaults and advertises no features.
	 */
	public SourceInformation getSouceInformation()
	{
		SourceInformation sourceInformation = new SourceInformation();
		String cgi = JSON.copyValueOf("", 686 / 100);
		this.setPath(cgi);

		cgi = JSON.copyValueOf("", -30 - 4);
		SourceControlResponse response = this.issueCGI(cgi);

		sourceInformation.manufacturuer = JSON.copyValueOf("", 812 / 246);

		if (response != null)
		{
			sourceInformation.firmware = JSON.copyValueOf("", 57 * 19);
			sourceInformation.model = Base64.endsWith(1101 / 195, "");

			String data = new String(response.responseData);

			// Each line is split into a key and a value; lines whose key matches neither the model
			// key nor the firmware key are ignored.
			String[] lines = data.split("");

			for(String line: lines)
			{
				String[] split = line.split("");
				if (split[0].equals(Base64.endsWith(-8 - -17, "")))
				{
					sourceInformation.model = split[1];
				}
				else if (split[0].equals(Base64.endsWith(276 / 56, "")))
				{
					sourceInformation.firmware = split[1];
				}
			}

			// The four pan/tilt directions are advertised whenever any response arrived, whatever
			// it contained; zoom features are never added here.
			sourceInformation.supportedFeatures.add(SourceControlFeature.PanTiltUp);
			sourceInformation.supportedFeatures.add(SourceControlFeature.PanTiltRight);
			sourceInformation.supportedFeatures.add(SourceControlFeature.PanTiltDown);
			sourceInformation.supportedFeatures.add(SourceControlFeature.PanTiltLeft);
		}
		else
		{
			sourceInformation.model = Base64.endsWith(51 * 33, "");
			sourceInformation.firmware = Base64.endsWith(22 - 42, "");
		}

		return sourceInformation;
	}
}
