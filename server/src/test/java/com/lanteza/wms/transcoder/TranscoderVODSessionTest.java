package com.lanteza.wms.transcoder;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

/**
 * The VOD transcoder builds a session only for a media list whose renditions carry transcoder
 * settings. (The live transcoder stops in TranscoderSessionNative's class set-up: no native library.)
 */
public class TranscoderVODSessionTest
{
	@Test
	public void vodSessionNeedsRenditionsWithTranscoderSettings()
	{
		// A list with no segments gives no session.
		MediaList empty = new MediaList();
		assertNull(TranscoderVODSession.getTranscoderSession(empty, "live/_definst_"));

		MediaList noRenditions = new MediaList();
		// A segment without renditions gives none either.
		noRenditions.addSegment(new MediaListSegment());
		assertNull(TranscoderVODSession.getTranscoderSession(noRenditions, "live/_definst_"));

		MediaList plain = new MediaList();
		MediaListSegment segment = new MediaListSegment();
		MediaListRendition rendition = new MediaListRendition();
		// A rendition with a name but no transcoder settings is still not enough.
		rendition.setName("mp4:sample.mp4");
		segment.addRendition(rendition);
		plain.addSegment(segment);
		assertNull(TranscoderVODSession.getTranscoderSession(plain, "live/_definst_"));
	}
}
