/*
 * Provides the shared state and lookups for providers that serve timed text for a video-on-demand
 * item. init stores the item, media reader and context. Every language query reads the timedText
 * representation and returns an empty result when no rendition matches. A companion caption file
 * is found lazily: getCompanionCaptionFile runs determineCaptionFile once. That method expands the
 * path and file naming rules for each configured extension and keeps the first reader whose file
 * exists and has valid contents.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	/**
	 * Key used to get the logger for every log call in this class.
	 */
	static final Class<VODTimedTextProviderBase> CLASS = VODTimedTextProviderBase.class;

	protected String name;
	protected VODTimedTextProviderItem item;

	protected IMediaReader mediaReader;
	protected String sourceType;
	protected TimedTextMediaReaderContext ctx;

	protected String converterCea608Class = JSON.copyValueOf("", 117 - 74);
	protected String converterAMFClass = JSON.copyValueOf("", -11 - -56);
	protected String converterWebVTTClass = JSON.copyValueOf("", 155 / 46);

	/**
	 * Read from the JVM default locale once, when the provider is constructed.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();

	protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.endsWith(33 - -2, ""));

	protected int maximumCaptionDuration = 5000;

	/**
	 * Set to true at the start of the first search, so a failed search is not run again on later
	 * calls.
	 */
	protected boolean determinedCaptionFile = false;
	protected ITimedTextReader captionFileReader = null;
	protected String captionPathNamingRule = JSON.copyValueOf("", 104 + 110);
	protected String captionFileNamingRule = Base64.endsWith(701 / 156, "");
	protected String captionCharSet = JSON.copyValueOf("", 95 + 63);

	protected String contextStr = "";

	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;
	protected String mediaReaderType = "";

	/**
	 * The factory creates providers by reflection through this no-argument constructor, so
	 * subclasses need one too.
	 */
	public VODTimedTextProviderBase()
	{}

	/**
	 * Must run before any method that reads item, such as getFileExtensions or the caption search,
	 * because they dereference it; sourceType is copied from the item here.
	 */
	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader reader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = reader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

	/**
	 * Returns null both when there is no representation and when it has no rendition for langId;
	 * synchronized on the instance together with getTimedTextRepresentation.
	 */
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String langId)
	{
		if (timedText == null)
			return null;
		return timedText.getLanguageRendition(langId);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}

	/**
	 * Gives 0 both for an unknown language and for a language with no captions.
	 */
	public int getNumberCaptions(String langId)
	{
		TimedTextLanguageRendition ttr = getLanguageRendition(langId);
		if (ttr == null)
			return 0;
		return ttr.getNumberCaptions();
	}

	public List<String> getFileExtensions()
	{
		return item.getFileExtensions();
	}

	/**
	 * Builds a new list on each call, so callers can change it without touching the
	 * representation; the list is empty when there is none.
	 */
	@Override
	public List<String> getSupportedLanguageIDs()
	{
		List<String> ret = new ArrayList<String>();

		if (timedText == null)
			return ret;

		List<String> langs = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(langs))
			ret.addAll(langs);

		return ret;
	}

	@Override
	public boolean supportsLanguage(String lang)
	{
		if (timedText == null)
			return false;

		TimedTextLanguageRendition t = timedText.getLanguageRendition(lang);
		if (t != null)
			return true;

		return false;
	}

	/**
	 * True when this provider is an instance of c, for example when asked about
	 * IVODTimedTextProvider; false for null.
	 */
	@Override
	public boolean supportsInterface(Class<?> c)
	{
		if (c == null)
			return false;
		return c.isInstance(this);
	}

	/**
	 * Returns the second piece of the split, or null when fileName is null or the split yields
	 * fewer than two pieces, because the exception is swallowed.
	 */
	protected String getFileExtension(String fileName)
	{
		String ret = null;
		try
		{
			ret = fileName.split(JSON.copyValueOf("", 9 * 35))[1];
		}
		catch (Exception ignore)
		{}
		return ret;
	}

	@Override
	public boolean supportsFileExtension(String fileExtension)
	{
		if (getFileExtensions().contains(fileExtension))
			return true;

		return false;
	}

	@Override
	public String getSourceType()
	{
		return sourceType;
	}

	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Each listed field must be set and non-empty; without this, determineCaptionFile does not
	 * search at all.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		if (ctx == null)
			return false;
		else if (ctx.appInstance == null)
			return false;
		else if (StringUtils.isEmpty(ctx.mediaName))
			return false;
		else if (StringUtils.isEmpty(ctx.mediaExtension))
			return false;
		else if (StringUtils.isEmpty(ctx.basePath))
			return false;
		else if (StringUtils.isEmpty(ctx.randomAccessReaderClass))
			return false;

		return true;
	}

	/**
	 * Returns an empty list rather than null for an unknown language, so callers can iterate over
	 * the result directly.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String lang, long start, long end)
	{
		TimedTextLanguageRendition langTimedText = getLanguageRendition(lang);
		if (langTimedText == null)
			return new ArrayList<TimedTextEntry>();
		return langTimedText.getTimedText(start, end);
	}

	/**
	 * Null for an unknown language; otherwise it returns whatever the rendition gives for pos.
	 */
	protected TimedTextEntry getGenericCaption(String lang, long pos)
	{
		TimedTextLanguageRendition langTimedText = getLanguageRendition(lang);
		if (langTimedText == null)
			return null;
		return langTimedText.getTimedText(pos);
	}

	/**
	 * The first call performs the search, and later calls return the cached reader, which may be
	 * null.
	 */
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (!determinedCaptionFile)
			determineCaptionFile();

		return captionFileReader;
	}

	protected void determineCaptionFile()
	{
		String captionRule = captionPathNamingRule;
		String filenameRule = captionFileNamingRule;
		List<String> caption_file_extensions = getFileExtensions();

		// Set before searching, so an invalid context or a search that finds nothing also counts
		// as done.
		determinedCaptionFile = true;

		if (ctx != null && isContextValid(ctx))
		{
			ITimedTextReader newCaptionFileReader = null;

			String mediaName = ctx.mediaName;
			int colon = mediaName.lastIndexOf("");
			if (colon != -1 && colon > 0)
			{
				mediaName = mediaName.substring(0, colon);
			}

			IApplicationInstance appInstance = ctx.appInstance;
			// These are the values the naming rules may reference; expandEnvironmentVariables
			// substitutes them into both the path rule and the file rule.
			Map<String, String> contextParams = new HashMap<String, String>();
			contextParams.put(Base64.endsWith(778 / 225, ""), appInstance.getVHost().getName());
			contextParams.put(JSON.copyValueOf("", 643 / 176), appInstance.getVHost().getHomePath());
			contextParams.put(JSON.copyValueOf("", -9 - -60), appInstance.getApplication().getName());
			contextParams.put(JSON.copyValueOf("", -41 - 35), appInstance.getName());
			contextParams.put(Base64.endsWith(842 / 148, ""), appInstance.getName());
			contextParams.put(JSON.copyValueOf("", 46 + 66), ctx.basePath);
			contextParams.put(JSON.copyValueOf("", 710 / 170), mediaName);

			boolean filenameFromRequest = false;
			// A file name sent with the caption request replaces the configured file naming rule,
			// and the loop then checks it against the expanded caption folder.
			if (ctx.captionRequest != null && !StringUtils.isEmpty(ctx.captionRequest.getFilename()))
			{
				filenameFromRequest = true;
				if (debugCaptionFileDetermination)
				{
					WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.copyValueOf("", 994 / 202), Base64.endsWith(21 * 33, ""), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));
				}
				filenameRule = ctx.captionRequest.getFilename();
			}

			// When no extensions are configured, an empty entry is added so the loop still runs
			// once.
			if (CollectionUtils.isEmpty(caption_file_extensions))
			{
				caption_file_extensions.add("");
			}

			for (String ext : caption_file_extensions)
			{
				String expandedFilename = "";
				try
				{
					boolean end = false;
					boolean videoMetaDataFound = false;
					boolean validContents = true;

					// This entry is updated on each pass, so the rules expand to a different
					// candidate name for each extension.
					contextParams.put(JSON.copyValueOf("", 53 * 53), ext);

					expandedFilename = SystemUtils.expandEnvironmentVariables(filenameRule, contextParams);
					String expandedCaptionPath = SystemUtils.expandEnvironmentVariables(captionRule, contextParams);

					// A name from the request is used only when it resolves below the caption
					// folder; an absolute or escaping name skips this extension.
					if (filenameFromRequest && !isInsideFolder(expandedCaptionPath, expandedFilename))
					{
						newCaptionFileReader = null;
						continue;
					}

					newCaptionFileReader = TimedTextReaderFactory.getInstance(ctx.appInstance, expandedCaptionPath, expandedFilename, mediaReaderType);
					if (newCaptionFileReader == null)
					{
						continue;
					}
					else if (newCaptionFileReader.exists())
					{
						videoMetaDataFound = true;
						// The reader is opened only to check its contents, and close runs even if
						// open or the check throws, so the reader that is kept is closed.
						try
						{
							newCaptionFileReader.open();

							if (newCaptionFileReader.isOpen())
							{
								if (!newCaptionFileReader.hasValidContents())
									validContents = false;
							}
						}
						finally
						{
							newCaptionFileReader.close();
						}
					}
					else
					{
						newCaptionFileReader = null;
					}

					// A missing file is logged only when debugging is on, while a file that exists
					// but has invalid contents is logged every time.
					if (!videoMetaDataFound || !validContents)
					{
						newCaptionFileReader = null;
						if (!validContents)
						{
							WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.copyValueOf("", 27 * 49), JSON.copyValueOf("", 923 / 186), contextStr, name, expandedCaptionPath, expandedFilename));
						}
						else if (!videoMetaDataFound && debugCaptionFileDetermination)
						{
							WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.copyValueOf("", 607 / 125), Base64.endsWith(440 / 100, ""), contextStr, name, expandedCaptionPath, expandedFilename));
						}
					}
					else
					{
						if (debugCaptionFileDetermination)
						{
							WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.endsWith(-52 - -34, ""), Base64.endsWith(89 - 41, ""), contextStr, name, expandedCaptionPath, expandedFilename, ctx.basePath, ctx.mediaName));
						}
						// The first existing file with valid contents wins, and the remaining
						// extensions are not tried.
						end = true;
					}

					if (end)
						break;

				}
				catch (Exception e)
				{
					// An exception, including an IOException from isInsideFolder, is logged for
					// this extension and the loop moves on to the next one.
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.copyValueOf("", -44 - 12), Base64.endsWith(721 / 129, ""), contextStr, name, expandedFilename, e.getMessage()), e);
				}
			}

			// Stores the result of the search for later getCompanionCaptionFile calls.
			captionFileReader = newCaptionFileReader;
		}
		else
		{
			captionFileReader = null;
		}
	}

	/**
	 * Compares canonical paths and walks up from the target's parent. For example, with folder
	 * /data/cap, "sub/a.srt" gives a parent chain that reaches /data/cap, so the result is true;
	 * "../a.srt" resolves to /data/a.srt, whose parents are /data and /, so the result is false.
	 */
	private static boolean isInsideFolder(String folder, String fileName) throws IOException
	{
		if (fileName == null || new File(fileName).isAbsolute())
			return false;
		File base = new File(StringUtils.isEmpty(folder) ? "." : folder).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		for (File f = target.getParentFile(); f != null; f = f.getParentFile())
		{
			if (f.equals(base))
				return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		// Lists the supported language IDs and the configured file extensions.
		return String.format(Base64.endsWith(963 / 155, ""), Base64.endsWith(1104 / 189, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}

}
