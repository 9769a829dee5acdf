package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.List;
import java.util.Map;

/**
 * What a source video frame carries that the transcoder hands on to the encoded frame: its SEI NAL
 * units and its packet extra data.
 */
public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame decodedFrame = null;
	private List<IPacketFragment> seiNALUnits = null;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.decodedFrame = decodedFrame;
	}

	public TranscoderDecodedFrame getDecodedFrame()
	{
		return decodedFrame;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	/**
	 * Raw types are taken and cast without checking the elements. A wrong element type fails only
	 * later, when a caller reads an entry as the declared type.
	 */
	@SuppressWarnings("unchecked")
	public void setSEINALUnits(List seiNALUnits)
	{
		this.seiNALUnits = (List<IPacketFragment>)seiNALUnits;
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return extraData;
	}

	@SuppressWarnings("unchecked")
	public void setExtraData(Map extraData)
	{
		this.extraData = (Map<String, IAMFPacketExtraData>)extraData;
	}
}
