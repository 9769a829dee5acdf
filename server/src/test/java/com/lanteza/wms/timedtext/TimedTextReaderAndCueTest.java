package com.lanteza.wms.timedtext;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.ttml.TimedTextReaderTTML;

import org.junit.Test;

/** TTML caption file reader set up. */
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

}
