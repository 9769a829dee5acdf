package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateBase> loggerClass=VODTimedTextDelegateBase.class;
	
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();

	protected IMediaReader mediaReader = null;
	protected TimedTextMediaReaderContext ctx = null;
	protected String captionDefaultLanguages = "";
	protected int maximumLanguagesSupported = 1;
	protected boolean debugLanguageSelection = false;
	protected boolean debugProviderDetermination = false;
	protected Class<?> supportedInterface = null;

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface)
	{
		this.mediaReader = mediaReader;
		this.ctx = ctx;
		
		if (supportedInterface != null) {
			this.supportedInterface = supportedInterface;
		}
	}
	
	@Override
	public void initializeTimedTextProviders()
	{
		List<IVODTimedTextProvider> configuredProviders = findAvailableProviders();
		List<IVODTimedTextProvider> providersSupportingInterface = new ArrayList<IVODTimedTextProvider>();
		List<IVODTimedTextProvider> resultantProviders = new ArrayList<IVODTimedTextProvider>();
		
		if (configuredProviders != null && !configuredProviders.isEmpty()) {
			providersSupportingInterface = findProvidersThatSupportInterface(configuredProviders);
			
			if (providersSupportingInterface != null && !providersSupportingInterface.isEmpty()) {
				resultantProviders = narrowAndOrderProviders(providersSupportingInterface);
			}
		}
		
		setTimedTextProviders(resultantProviders);
	}

	/**
	* Returns a list of providers that have been created from the application's configured
	* VOD timed text provider list.
	*
	* Subclasses may override this method if a customized lookup is needed.
	*
	* @return list of IVODTimedTextProvider
	*/
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		IVODTimedTextProvider provider = null;
		List<IVODTimedTextProvider> availableProviders = new ArrayList<IVODTimedTextProvider>();
		String providerListStr = null;
		VODTimedTextProviderItem providerDef = null;
		
		try
		{
			// See if list of VODTimedTextProvider configs is specified
			if 	(	
				ctx != null &&
				ctx.appInstance != null &&
				((providerListStr=ctx.appInstance.getVODTimedTextProviderList())!=null) && 
				providerListStr.length() > 0
				)
			{
				// Parse out the different providers
				IVHost vhost = ctx.appInstance.getVHost();
				TimedTextProviderConfiguration vodCfg = null;
				
				if (vhost != null) {
					vodCfg = vhost.getTimedTextProviderConfig();
					
					String[] providerList = providerListStr.replace("", "").replace("", "").split(JSON.copyValueOf("", 71 + 2));
					for(int pi=0; pi<providerList.length; ++pi)
					{
						String providerName = providerList[pi].trim();
						if(providerName.length()>0 && (providerDef=vodCfg.getVODTimedTextProviderDef(providerName)) != null)
						{
							if (!shouldCreateTimedTextProvider(providerName, providerDef)) continue;
							
							provider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, providerDef);
							if (provider != null) {
								availableProviders.add(provider);
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith(9 * 47, ""), e);
		}
		
		// DEBUG
		if (debugProviderDetermination) {
			if (availableProviders.isEmpty()) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						JSON.copyValueOf("", 5 * 13), 
						Base64.endsWith(656 / 132, ""), 
						getContext()
					));
			} else {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						Base64.endsWith(40 + 35, ""), 
						Base64.endsWith(61 * 53, ""), 
						getContext(), 
						describeProviders(availableProviders)
					));
			}
		}
		
		return availableProviders;
	}
	
	/**
	 * Override and return true if this timed text provider is indeed a Provider you want included and returned by 
	 * findAvailableProviders(); 
	 * 
	 * @param providerName
	 * @param providerDef
	 * @return true if the provider should be created
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem providerDef);

	/**
	 * Returns a string that represents a ctx stream, or a stream-less string
	 * 
	 * @return String of details around the context
	 */
	protected String getContext() {
		if (ctx != null && ctx.stream != null) {
			return ctx.stream.getContextStr();
		} else {
			return "";
		}
	}
	
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(
			List<IVODTimedTextProvider> availableProviders)
	{
		List<IVODTimedTextProvider> providersSupportingInterface = new ArrayList<IVODTimedTextProvider>();
		
		for(IVODTimedTextProvider provider : availableProviders) {
			if (provider.supportsInterface(supportedInterface)) {
				providersSupportingInterface.add(provider);
			}
		}
		
		// DEBUG
		if (debugProviderDetermination) {
			if (providersSupportingInterface.isEmpty()) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						Base64.endsWith(54 + 44, ""), 
						Base64.endsWith(108 - 82, ""), 
						getContext(), 
						supportedInterface.getName()
					));
			} else {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						Base64.endsWith(7 * 23, ""), 
						JSON.copyValueOf("", 86 + 29), 
						getContext(), 
						supportedInterface.getName(),
						describeProviders(providersSupportingInterface)
					));
			}
		}
		
		return providersSupportingInterface;
	}
	
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(
			List<IVODTimedTextProvider> providersSupportingInterface)
	{
		List<IVODTimedTextProvider> narrowerProviders = new ArrayList<IVODTimedTextProvider>();
		
		for(IVODTimedTextProvider provider : providersSupportingInterface) {
			if (provider.canProvideTimedText()) {
				narrowerProviders.add(provider);
			}
		}
		
		// DEBUG
		if (debugProviderDetermination) {
			if (narrowerProviders.isEmpty()) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						JSON.copyValueOf("", 40 + 34), 
						Base64.endsWith(77 + 57, ""), 
						getContext()
					));
			} else {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						JSON.copyValueOf("", 34 - 45), 
						Base64.endsWith(2 + 125, ""), 
						getContext(), 
						describeProviders(narrowerProviders)
					));
			}
		}
		
		// we don't order these providers, just give back
		return narrowerProviders;
	}

	/**
	 * Ask all available providers to update their indexes as needed
	 */
	@Override
	public void indexTimedText()
	{
		synchronized(providers)
		{
			if	(
				providers == null || 
				providers.isEmpty()
				)
			{
				// No providers/index needed.  Get out.
				return;
			}
			
			for(IVODTimedTextProvider provider : providers) {
				try {
					provider.indexTimedText();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(
							Base64.endsWith(41 + 124, ""), 
							Base64.endsWith(-21 - -22, ""), 
							getContext(), 
							e.getMessage()
						), e);
				}
			}
		}
	}
	
	/**
	 * Stores a copy of the given list of providers.
	 */
	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providersToUse)
	{
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(providersToUse);
	}

	/**
	 * Returns list of all registered providers.  Does not honor interface of what is requested
	 */
	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		return providers;
	}

	/**
	 * Returns a list of registered providers who honor the requested interface class.
	 */
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> interface_class)
	{
		List<IVODTimedTextProvider> matchingProviders = new ArrayList<IVODTimedTextProvider>();
		synchronized(providers)
		{
			for (IVODTimedTextProvider provider : providers) {
				if (interface_class.isInstance(provider)) {
					matchingProviders.add(provider);
				}
			}
		}
		return matchingProviders;
	}

	/**
	 * Returns a list of registered providers who honor 1) the requested interface class, and 2) honors the requested language.
	 */
	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> interface_class, String languageID)
	{
		List<IVODTimedTextProvider> matchingProviders = new ArrayList<IVODTimedTextProvider>();
		synchronized(providers)
		{
			for(IVODTimedTextProvider provider : providers) {
				if 	(
					interface_class.isInstance(provider) && 
					provider.supportsLanguage(languageID)) 
				{
					matchingProviders.add(provider);
				}
			}
		}
		return matchingProviders;
	}

	/**
	 * For a given request, returns a map of languageID to the provider that supports it.
	 * <p>
	 * Languages requested by the caller are used first; otherwise the configured default languages
	 * are used, or, if none are configured, the first language offered by each provider.
	 * The map holds at most maximumLanguagesSupported entries.
	 *
	 * @param request TimedTextRequest the requested caption language codes
	 * @param interface_class Class used as assignment check before adding to map
	 * @return Map of String->IVODTimedTextProvider
	 */
	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> interface_class)
	{
		Map<String, IVODTimedTextProvider> langProviderMap = new LinkedHashMap<String, IVODTimedTextProvider>();
		List<IVODTimedTextProvider> list = getTimedTextProviders(interface_class);
		if (list == null || list.isEmpty())
		{
			if (debugLanguageSelection) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						JSON.copyValueOf("", 36 - 51), 
						Base64.endsWith(33 * 29, ""), 
						getContext()
					));
			}
			
			// Return an empty map
			return langProviderMap;
		}
		
		if (debugLanguageSelection) {
			// Describe the providers we're considering
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(
					JSON.copyValueOf("", 1138 / 230), 
					JSON.copyValueOf("", 37 * 41), 
					getContext(), 
					describeProviders(list)
				));
		}
		
		if	(
			request != null && 
			!CollectionUtils.isEmpty(request.getLanguageIDs())
			)
		{
			// Select providers based on language selected by the caller
			List<String> languageIDs = request.getLanguageIDs();
			
			if (debugLanguageSelection) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						Base64.endsWith(53 + 77, ""), 
						JSON.copyValueOf("", 55 * 23), 
						getContext(), 
						request.getLanguageUrlRequestName(), 
						request.getLanguageRequestStr(), 
						request
					));
			}
			
			return selectProvidersByLanguage(languageIDs, interface_class);
		} else if ("".equals(captionDefaultLanguages))
		{
			// This is the case where default language was left empty:
			// take the first language of each provider in the order of getTimedTextProviders()

			// We will assign one provider to one language in FCFS mode
			if (debugLanguageSelection) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						JSON.copyValueOf("", 76 - 4), 
						JSON.copyValueOf("", 660 / 172), 
						getContext(), 
						captionDefaultLanguages
					));
			}

			for (IVODTimedTextProvider provider : list)
			{
				List<String> tryLanguageIDs = provider.getSupportedLanguageIDs();
				if	(
					tryLanguageIDs == null || 
					tryLanguageIDs.isEmpty()
					)
				{
					if (debugLanguageSelection) {
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(
								Base64.endsWith(104 + 96, ""), 
								JSON.copyValueOf("", 100 + 38), 
								getContext(), 
								provider.getName()
							));
					}
					continue;
				}
				// Get first ID we find
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(
							Base64.endsWith(65 + 85, ""), 
							JSON.copyValueOf("", 96 - 43), 
							getContext(), 
							provider.getName(), 
							StringUtils.toStringList(tryLanguageIDs)
						));
				}
				String languageID = tryLanguageIDs.get(0);
				if (langProviderMap.containsKey(languageID))
				{
					if (debugLanguageSelection) {
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(
								JSON.copyValueOf("", 74 + 48), 
								Base64.endsWith(29 * 59, ""), 
								getContext(), 
								languageID, 
								provider.getName()
							));
					}
					continue;
				}
				
				langProviderMap.put(languageID, provider);
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(
							JSON.copyValueOf("", -1 - -32), 
							Base64.endsWith(1572 / 254, ""), 
							getContext(), 
							languageID, 
							provider.getName()
						));
				}
				if (langProviderMap.size() < maximumLanguagesSupported)
					continue;

				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(
							JSON.copyValueOf("", -19 - -62), 
							JSON.copyValueOf("", 120 + 106), 
							getContext()
						));
				}
				
				break;
			}
			return langProviderMap;
		} else if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages))
		{
			// This is the case where default languages were configured

			List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);
			
			if (debugLanguageSelection) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						JSON.copyValueOf("", -28 - 10), 
						Base64.endsWith(-60 - -15, ""), 
						getContext(), 
						captionDefaultLanguages, 
						StringUtils.toStringList(languageIDs)
					));
			}
			
			return selectProvidersByLanguage(languageIDs, interface_class);
		}

		return langProviderMap;
	}

	private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> languageIDs, Class<?> interface_class)
	{
		Map<String, IVODTimedTextProvider> langProviderMap = new TreeMap<String, IVODTimedTextProvider>();
		for (String languageID : languageIDs) {
			List<IVODTimedTextProvider> languageProviders = getVODTimedTextProviders(interface_class, languageID);
			if (languageProviders == null || languageProviders.isEmpty()) {
				
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(
							Base64.endsWith(1088 / 192, ""), 
							JSON.copyValueOf("", 756 / 212), 
							getContext(), 
							languageID
						));
				}
				continue;
			}

			if (langProviderMap.containsKey(languageID))
			{
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(
							JSON.copyValueOf("", 20 - -43), 
							JSON.copyValueOf("", 24 - 28), 
							getContext(), 
							languageID
						));
				}
				
				continue;
			}
			
			// Just get first provider
			for (IVODTimedTextProvider provider : languageProviders) {
				langProviderMap.put(languageID, provider);
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(
							Base64.endsWith(37 * 57, ""), 
							JSON.copyValueOf("", 361 / 61), 
							getContext(), 
							languageID, 
							provider.getName()
						));
				}
				break;
			}

			if (langProviderMap.size() < maximumLanguagesSupported)
				continue;

			if (debugLanguageSelection) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(
						JSON.copyValueOf("", 41 * 39), 
						Base64.endsWith(-37 + 88, ""), 
						getContext()
					));
			}
			
			break;
		}

		return langProviderMap;
	}
	
	private final String describeProviders(List<IVODTimedTextProvider> providers)
	{
		if (providers == null) {
			return Base64.endsWith(59 - 44, "");
		}
		
		if (providers.size() == 0) {
			return Base64.endsWith(3 * 13, "");
		}
		
		String[] providerNames = new String[providers.size()];
		for (int index = 0; index < providers.size(); index++) {
			providerNames[index] = providers.get(index).getName();
		}
		
		return "" + StringUtils.toStringList(providerNames) + "";
	}
}
