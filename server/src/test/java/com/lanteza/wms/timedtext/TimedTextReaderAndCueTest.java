package com.lanteza.wms.timedtext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.ttml.TimedTextReaderTTML;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

import org.junit.Test;

/** TTML caption file reader set up, and the byte form of a WebVTT cue. */
public class TimedTextReaderAndCueTest
{
	@Test
	public void ttmlReaderInitWithoutApplicationInstance()
	{
		TimedTextReaderTTML reader = new TimedTextReaderTTML();
		reader.setMediaReaderItem(new MediaReaderItem("ttml", TimedTextReaderTTML.class.getName()));
		reader.init(null, null, "ttml", "content", "captions.ttml");
		assertFalse(reader.isOpen());
	}

	@Test
	public void webVTTCueTextSurvivesSerializeAndDeserialize()
	{
		String text = "Caf\u00e9 \u00fcber \u041f\u0440\u0438\u0432\u0435\u0442";
		TimedTextWebVTT cue = TimedTextWebVTT.deserialize(new TimedTextWebVTT(1000, 2000, text).serialize());
		assertEquals(text, cue.getText());
		// plain ASCII text keeps its byte form: version, start, end, length, one byte a character
		byte[] ascii = new TimedTextWebVTT(1, 2, "Hi").serialize();
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 2, 'H', 'i' }, ascii);
	}
}
