/*
 * Declares a live caption source that is set up with a name, an item and a context. It gathers
 * captions per language into renditions, drops captions older than a timecode cutoff, reports
 * expected languages, and receives ingested data packets and audio/video packets.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

import java.util.List;

public interface ILiveTimedTextProvider
{
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx);
	
	public String getSourceType();
	public String getName();
	
	public boolean supportsInterface(Class<?> base);

	public List<String> getExpectedLanguages();
	public void setExpectedLanguages(List<String> languages);

	public void addGenericCaption(String languageId, TimedTextEntry amf);
	public TimedTextLanguageRendition getLanguageRendition(String languageId);
	public void purgeCaptions(long cutoffTC);
	
	public void onIngestDataPacket(AMFPacket dataPacket);

	public void onIngestAVPacket(AMFPacket packet);
}
