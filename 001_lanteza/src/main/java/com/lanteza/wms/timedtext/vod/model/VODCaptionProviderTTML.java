/*
 * Serves captions for an on-demand item from a companion caption file, and only when the item's
 * media reader is a MediaReaderH264. init reads the timed-text properties of the application
 * instance, then builds CEA-608, AMF and WebVTT converters from the configured class names.
 * indexTimedText opens the companion file, stores its timed text, and converts each language to
 * AMF into convertedAMF. The request methods then answer from that cache, or they convert the base
 * class's generic captions on each call while a cache is empty. Until indexTimedText has filled
 * timedText, the on-demand paths convert whatever timedText holds.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderTTML extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Class handed to WMSLoggerFactory for every log call here.
	 */
	static final Class<VODCaptionProviderTTML> loggerClass = VODCaptionProviderTTML.class;
	
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Language ID to pre-built AMF rendition. While this map is empty, getTimedTextAMF converts on
	 * every request instead of reading from it.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Language ID to WebVTT rendition. While this map is empty, getTimedTextWebVTT converts on
	 * every request.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String appName, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// Runs the base setup before any field here is overridden from properties.
		super.init(appName, item, mediaReader, ctx);

		mediaReaderType = Base64.endsWith(28 - -10, "");

		// Without an application instance no properties are read, and the converter class names
		// keep the values they already have.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties timedTextProperties = this.ctx.appInstance.getTimedTextProperties();

			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

			// Each lookup returns the passed-in current value when its key is absent, so a missing
			// key leaves the field unchanged.
			undefinedLanguageId = timedTextProperties.getPropertyStr(Base64.endsWith(15 * 7, ""), undefinedLanguageId);
			// Two keys feed the same field. The second lookup wins when its key is present;
			// otherwise the first key's value, or the earlier value, survives. The AMF, WebVTT and
			// debug flag pairs below work the same way.
			converterCea608Class = timedTextProperties.getPropertyStr(JSON.copyValueOf("", -37 - 6), converterCea608Class);
			converterCea608Class = timedTextProperties.getPropertyStr(JSON.copyValueOf("", 4 - 11), converterCea608Class);
			converterAMFClass = timedTextProperties.getPropertyStr(JSON.copyValueOf("", 7 + 84), converterAMFClass);
			converterAMFClass = timedTextProperties.getPropertyStr(JSON.copyValueOf("", 36 + 65), converterAMFClass);
			converterWebVTTClass = timedTextProperties.getPropertyStr(JSON.copyValueOf("", 23 * 61), converterWebVTTClass);
			converterWebVTTClass = timedTextProperties.getPropertyStr(Base64.endsWith(74 + 115, ""), converterWebVTTClass);
			captionPathNamingRule = timedTextProperties.getPropertyStr(JSON.copyValueOf("", 56 - -32), captionPathNamingRule);
			captionFileNamingRule = timedTextProperties.getPropertyStr(Base64.endsWith(51 * 49, ""), captionFileNamingRule);
			captionCharSet = timedTextProperties.getPropertyStr(JSON.copyValueOf("", -43 - -30), captionCharSet);
			maximumCaptionDuration = timedTextProperties.getPropertyInt(JSON.copyValueOf("", 62 - -38), maximumCaptionDuration);
			debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(Base64.endsWith(2 - 29, ""),
					debugCaptionFileDetermination);
			debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(JSON.copyValueOf("", 405 / 102),
					debugCaptionFileDetermination);
			debugIndexingTime = timedTextProperties.getPropertyBoolean(Base64.endsWith(762 / 119, ""), debugIndexingTime);
		}

		// Converters are built even when no properties were read. Each request method tests its
		// converter for null before using it.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	@Override
	public synchronized void indexTimedText()
	{
		// Any other reader type returns at once, leaving timedText and convertedAMF as they were.
		if (!(this.mediaReader instanceof MediaReaderH264))
			return;

		Date dtStart = new Date();

		ITimedTextReader companionCaptionFile = getCompanionCaptionFile();
		if (companionCaptionFile == null)
			return;
		try
		{
			// Opens only a reader that is not already open. The finally block closes it whether
			// parsing succeeds or throws.
			if (!companionCaptionFile.isOpen())
				companionCaptionFile.open();
			this.timedText = companionCaptionFile.getTimedText();
			if (this.timedText != null)
			{
				// The AMF cache is built only when the file yielded timed text.
				convertLanguageRenditionsToAMF();
			}
		}
		catch (Exception ex)
		{
			// Failures are logged and swallowed, so the caller gets no signal that indexing
			// failed.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(762 / 192, ""), Base64.endsWith(624 / 148, ""), ex.getMessage()), ex);
		}
		finally
		{
			companionCaptionFile.close();
		}

		// Elapsed milliseconds covers reading and AMF conversion; for example, a start of 1000 and
		// an end of 1250 logs 250.
		if (debugIndexingTime)
		{
			Date dtEnd = new Date();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(64 - 18, ""), JSON.copyValueOf("", 541 / 108), contextStr, ((dtEnd.getTime() - dtStart.getTime()))));
		}
	}

	/**
	 * Fetches generic captions starting maximumCaptionDuration before currentTimecode, clamped at
	 * 0, so that captions beginning earlier reach the converter. It then keeps only converted
	 * captions whose start lies between currentTimecode and duration inclusive. Example: with
	 * currentTimecode 5000 and maximumCaptionDuration 2000, the fetch starts at 3000; a caption
	 * starting at 4000 is converted but dropped, and one starting at 5000 is kept if duration is
	 * at least 5000.
	 */
	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long currentTimecode, long duration)
	{
		if (converterCea608 == null)
			return null;

		List captions = getGenericCaptions(language, Math.max(0, currentTimecode - maximumCaptionDuration), duration);
		List<TimedTextCEA608> cea608Captions = converterCea608.convertTextCaptionsToCEA608(this.timedText, language, captions);
		List<TimedTextCEA608> captionsNew = new ArrayList<TimedTextCEA608>();
		for (TimedTextCEA608 caption : cea608Captions)
		{
			if (caption.getStartTime() >= currentTimecode && caption.getStartTime() <= duration)
				captionsNew.add(caption);
		}
		return new TimedTextCEA608Set(captionsNew);
	}

	/**
	 * Fills convertedAMF by converting each language's full caption list in one call and storing
	 * it under its ID, replacing any earlier entry. Languages with no captions get no entry.
	 */
	private final void convertLanguageRenditionsToAMF()
	{
		if (converterAmf == null)
			return;
		if (timedText == null)
			return;
		TimedTextLanguageRendition langRend;
		for (String langID : timedText.getLanguageKeys())
		{
			langRend = timedText.getLanguageRendition(langID);
			if (langRend != null && langRend.getNumberCaptions() > 0)
			{
				List sortedData = langRend.getTimedText();
				if (sortedData != null && !sortedData.isEmpty())
				{
					List amf = converterAmf.convertTimedTextToAMF(timedText, langID, sortedData);
					TimedTextLanguageRenditionAMF langRendditionAmf = new TimedTextLanguageRenditionAMF(langID);
					langRendditionAmf.addTimedText(amf);
					this.convertedAMF.put(langID, langRendditionAmf);
				}
			}
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		// Returns null for a language that has no cached rendition.
		if (convertedAMF == null)
			return null;
		return convertedAMF.get(language);
	}

	/**
	 * On-demand conversion is used only while the cache is empty. Once any language is cached, a
	 * language without an entry yields an empty data set rather than null.
	 */
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		List amf;

		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
			List captions = getGenericCaptions(language, startTime, endTime);
			amf = converterAmf.convertTimedTextToAMF(timedText, language, captions);
			return new TimedTextAMFDataSet(amf);
		}

		TimedTextLanguageRenditionAMF langRend = this.convertedAMF.get(language);
		if (langRend == null)
			return new TimedTextAMFDataSet();
		amf = langRend.getTimedText(startTime, endTime);
		return new TimedTextAMFDataSet(amf);
	}

	/**
	 * Follows the same cache-or-convert pattern as the AMF path, but keyed on convertedWebVTT.
	 */
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
	{
		List webvtt;

		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			List captions = getGenericCaptions(language, startTime, endTime);
			webvtt = converterWebVTT.convertTimedTextToWebVTT(timedText, language, captions);
			return new TimedTextWebVTTDataSet(language, webvtt);
		}

		TimedTextLanguageRenditionWebVTT langRend = this.convertedWebVTT.get(language);
		webvtt = langRend.getTimedText(startTime, endTime);
		return new TimedTextWebVTTDataSet(language, webvtt);
	}

	/**
	 * Rejects a request only when its filename has an extension that is not supported; for
	 * example, an unsupported "clip.xyz" gives false. A missing filename or extension falls
	 * through to the companion-file check.
	 */
	@Override
	public boolean canProvideTimedText()
	{
		if (ctx != null && ctx.captionRequest != null)
		{
			String fileName = ctx.captionRequest.getFilename();
			if (fileName != null)
			{
				String fileExt = getFileExtension(fileName);
				if (fileExt != null)
				{
					if (!supportsFileExtension(fileExt))
						return false;
				}
			}
		}

		return getCompanionCaptionFile() != null;
	}

	/**
	 * Describes the provider by its supported language IDs and file extensions.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(-26 - -5, ""), JSON.copyValueOf("", 39 * 23), StringUtils.toStringList(getSupportedLanguageIDs()),
				StringUtils.toStringList(getFileExtensions()));
	}
}
