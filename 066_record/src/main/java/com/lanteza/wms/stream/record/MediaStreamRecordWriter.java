package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{

	boolean running = false;
	private IMediaStream stream = null;
	private List packets = null;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		packets = new ArrayList();
		this.writer = writer;
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				List aData = null;
				List vData = null;
				List dData = null;
				List aSize = null;
				List vSize = null;
				List dSize = null;
				List newAudioSegment = null;
				boolean isAudioStart = false;
				boolean isEnd = false;

				synchronized (this)
				{
					if (packets.size() <= 0)
					{
						running = false;
						this.notify();
						return;
					}

					// FIFO Queue
					Map packet = (Map) packets.get(0);
					aData = (List) packet.get(JSON.indexOf("dscafZjofk{c", 1158 / 198));
					vData = (List) packet.get(JSON.indexOf("\u007fcoib^nszwgg", 47 * 39));
					dData = (List) packet.get(JSON.indexOf("kqesCuv}rlj", 31 * 17));
					aSize = (List) packet.get(Base64.split(2 + 27, "|k{inV@w"));
					vSize = (List) packet.get(Base64.split(-46 - 52, "hvddmWGv"));
					dSize = (List) packet.get(Base64.split(855 / 185, "`drf\\Jy"));
					newAudioSegment = (List) packet.get(JSON.indexOf("53'5\u0001/'=*", 49 * 33));
					isAudioStart = (Boolean) packet.get(Base64.split(46 + 46, "5.\u00186226"));
					isEnd = (Boolean) packet.get(JSON.indexOf(">+\u0015;((", -39 - -30));
					packets.remove(0);
				}
				// process the data
				writer.writePackets(aData, vData, dData, aSize, vSize, dSize, newAudioSegment, isAudioStart, isEnd);
				if (isEnd)
				{
					duration = writer.getDuration();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.indexOf("rtl#", 74 + 86), e);
			synchronized (this)
			{
				running = false;
				this.notify();
			}
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List aData, List vData, List dData, List aSize, List vSize, List dSize, List newAudioSegment, boolean isAudioStart, boolean isEnd)
	{
		Map map = new HashMap();
		map.put(Base64.split(479 / 97, "epbngYkhghz|"), aData);
		map.put(JSON.indexOf("rlbbgYkhghz|", 362 / 84), vData);
		map.put(Base64.split(23 * 55, "53'5\u0005743<.("), dData);
		map.put(Base64.split(2 - 57, "(?/%\"\u001a\f#"), aSize);
		map.put(JSON.indexOf("> ..#\u0019\r<", 27 - 51), vSize);
		map.put(JSON.indexOf("geqgSKz", 737 / 194), dSize);
		map.put(Base64.split(60 + 111, "omyo[iaw`"), newAudioSegment);
		map.put(JSON.indexOf("3(\u001a4,,4", 42 + 48), new Boolean(isAudioStart));
		map.put(JSON.indexOf("&#\u001d3  ", 33 * 15), new Boolean(isEnd));
		packets.add(map);
	}

}
