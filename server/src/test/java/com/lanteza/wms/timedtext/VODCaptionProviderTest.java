package com.lanteza.wms.timedtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderMP4_3GPP;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderSCC;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderSRT;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderTTML;
import com.lanteza.wms.timedtext.vod.model.VODCaptionProviderWebVTT;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** VOD caption providers that converted the languages of their caption file to AMF when indexed. */
public class VODCaptionProviderTest
{
	/** The AMF rendition indexTimedText keeps for a language with captions. */
	private static TimedTextLanguageRenditionAMF english()
	{
		TimedTextLanguageRenditionAMF rendition = new TimedTextLanguageRenditionAMF("eng");
		rendition.addTimedText(new TimedTextAMF(1000, 2000, "Hello", "onTextData", "eng"));
		return rendition;
	}

	/** A language the caption file lacks gets no captions, as when nothing was converted; a converted one keeps its own. */
	@Test
	public void amfOfLanguageNotConvertedIsEmpty()
	{
		List<ITimedTextProviderAMF> providers = Arrays.asList(
				new VODCaptionProviderSCC() {{ convertedAMF.put("eng", english()); }},
				new VODCaptionProviderSRT() {{ convertedAMF.put("eng", english()); }},
				new VODCaptionProviderWebVTT() {{ convertedAMF.put("eng", english()); }},
				new VODCaptionProviderTTML() {{ convertedAMF.put("eng", english()); }},
				new VODCaptionProviderMP4_3GPP() {{ convertedAMF.put("eng", english()); }});
		for (ITimedTextProviderAMF provider : providers)
		{
			String name = provider.getClass().getSuperclass().getSimpleName();
			assertEquals(name, 1, provider.getTimedTextAMF("eng", 0, 5000).getTimedTextMap().size());
			assertTrue(name, provider.getTimedTextAMF("fra", 0, 5000).isEmpty());
		}
	}
}
