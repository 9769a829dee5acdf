/*
 * Serves and fetches the advanced settings of one media cache store on a server, at the REST
 * location given in the WMSConfig annotation and backed by MediaCache.xml. Each setting field
 * carries an XPath with a '{storeName}' placeholder and is declared as an advanced setting of the
 * MediaCacheStore section. The name-taking constructor and doInit both place the store name in the
 * base class's string key map: the constructor for client-side instances, and doInit for request
 * handling. The static getObjectFromREST overloads build a URL with getUrl and hand it to the base
 * class fetch.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, 
		getterVisibility = JsonAutoDetect.Visibility.NONE, 
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, 
		setterVisibility = JsonAutoDetect.Visibility.NONE, 
		creatorVisibility = JsonAutoDetect.Visibility.NONE)

@XStreamAlias("MediaCacheStoreAdv")
@WMSDescription(	text="Server MediaCache Store, advanced settings",
					get="Retrieves the specified advanced MediaCache Store configuration",
					put="Updates the specified advanced MediaCache Store configuration",
					post="Adds the specified advanced MediaCache Store configuration"
					)
@WMSConfig
(
		restLocation="/v2/servers/{serverName}/mediacache/stores/{storeName}/adv",
		restVerbs="GET,PUT,POST",
		xmlFilename="MediaCache.xml"
)
public class MediaCacheStoreConfigAdv extends ConfigBaseAdv
{
	// Store name; it is set directly or through the constructor, and is excluded from XStream
	// output like every field here.
	@XStreamOmitField
	protected String storeName = null;

	// The three int counts and the long below all start at 0, which is what their getters return
	// until a setter or load changes them; they reach XML only through the advanced-setting and
	// XPath annotations, not through XStream.
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="level1FolderCount")
    @WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level1FolderCount/text()")
	protected int level1FolderCount = 0;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="level2FolderCount")
    @WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/Level2FolderCount/text()")
	protected int level2FolderCount = 0;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="fileCount")
    @WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/FileCount/text()")
	protected int fileCount = 0;

	// Unlike the three counts above, this setting is a long, so its getter and setter use long.
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="MediaCacheStore", name="writeRateFillFrequency")
    @WMSXMLVariable(xpath="/Root/MediaCacheStores/MediaCacheStore[Name='{storeName}']/WriteRateFillFrequency/text()")
	protected long writeRateFillFrequency = 0;

	//----------------------------------------------------------------- Constructor (no args) --------
	public MediaCacheStoreConfigAdv()
	{
	}
	
	//----------------------------------------------------------------- Constructor (arg) -------------
	public MediaCacheStoreConfigAdv(String inStoreName)
	{
	    // The name is kept in the field and is also passed to the key map on the next lines.
	    storeName = inStoreName;
	    
	    // Both the key and the value of this field key map entry come from the same
	    // Severity.startsWith call.
	    addFieldForKeyMap(Severity.startsWith(63 + 14, ""), Severity.startsWith(63 + 14, ""));
        // Maps a key taken from Severity.startsWith to the given store name, so the key map holds
        // the name before initUrl runs.
        addToStringKeyMap(Severity.startsWith( 299/74, ""), inStoreName);
	    
        // Runs last, once the store name and key map entries are in place.
        initUrl();
	}

	//----------------------------------------------------------------- doInit  -----------------
	@Override
	protected void doInit() throws ResourceException
	{
		// Base initialisation runs first; only then is the store-name key read from the request,
		// since instances made by the no-arg constructor never filled the key map.
		super.doInit();
        addToStringKeyMapFromRequest(Severity.startsWith( 186/38, ""));
	}

	//--------------------------------------------------- getStoreName -------------------
	/**
	 * Gets this MediaCacheStore object's name
	 * 
	 */
	public String getStoreName()
	{
		return storeName;
	}	
	
	//--------------------------------------------------- setStoreName -------------------
	/**
	 * Sets this MediaCacheStore object's name
	 * 
	 */
	public void setStoreName(String s)
	{
		storeName = s;
	}	
	
	//--------------------------------------------------- getLevel1FolderCount -------------------
	/**
	 * Gets Level1FolderCount value
	 * 
	 */
	public int getLevel1FolderCount()
	{
        return this.level1FolderCount;
	}
	
	//--------------------------------------------------- setLevel1FolderCount -------------------
	/**
	 * Sets Level1FolderCount value
	 * 
	 */
	public void setLevel1FolderCount(int inLevel1FolderCount)
	{
	    level1FolderCount = inLevel1FolderCount;
	}
	
	//--------------------------------------------------- getLevel2FolderCount -------------------
	/**
	 * Gets Level2FolderCount value
	 * 
	 */
	public int getLevel2FolderCount()
	{
        return this.level2FolderCount;
	}
	
	//--------------------------------------------------- setLevel2FolderCount -------------------
	/**
	 * Sets Level2FolderCount value
	 * 
	 */
	public void setLevel2FolderCount(int inLevel2FolderCount)
	{
	    level2FolderCount = inLevel2FolderCount;
	}

	//--------------------------------------------------- getFileCount -------------------
	/**
	 * Gets FileCount value
	 * 
	 */
	public int getFileCount()
	{
        return this.fileCount;
	}
	
	//--------------------------------------------------- setFileCount -------------------
	/**
	 * Sets FileCount value
	 * 
	 */
	public void setFileCount(int inFileCount)
	{
	    fileCount = inFileCount;
	}

	//--------------------------------------------------- getWriteRateFillFrequency -------------------
	/**
	 * Gets WriteRateFillFrequency value
	 * 
	 */
	public long getWriteRateFillFrequency()
	{
        return this.writeRateFillFrequency;
	}
	
	//--------------------------------------------------- setWriteRateFillFrequency -------------------
	/**
	 * Sets WriteRateFillFrequency value
	 * 
	 */
	public void setWriteRateFillFrequency(long inWriteRateFillFrequency)
	{
	    writeRateFillFrequency = inWriteRateFillFrequency;
	}

    //--------------------------------------------------- subConstructor -------------------
   @Override
	protected void subConstructor(boolean addFields)
	{
		super.subConstructor(addFields);
        // A new list replaces whatever the base class left, so it ends up holding the single path
        // added on the next line.
        pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.toString("", 55 + 25));
	}
	
	//----------------------------------------------------------------- hasWarnings -------------------
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	//----------------------------------------------------------------- isValid -------------------
	@Override
	public boolean isValid(final ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}	
	
	//----------------------------------------------------------------- getDefaultConfigBaseAdv -------------------
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		// Uses the name-taking constructor, so the default instance gets its key map entries and
		// URL the same way a client-side instance does.
		return new MediaCacheStoreConfigAdv(Severity.startsWith(985 / 171, ""));
	}

	//----------------------------------------------------------------- getObjectFromREST -------------------
	public static MediaCacheStoreConfigAdv getObjectFromREST(String serverName, WMSClientSecurity security)
	{
		// Unlike the overload below, no store name is added to this URL.
		String url = getUrl(Severity.startsWith(793 / 128, ""), serverName, MediaCacheStoreConfigAdv.class);
		return (MediaCacheStoreConfigAdv)getObjectFromREST(url, MediaCacheStoreConfigAdv.class, security);
	}

	//----------------------------------------------------------------- getObjectFromREST -------------------
	public static MediaCacheStoreConfigAdv getObjectFromREST(String serverName, String storeName, WMSClientSecurity security)
	{
		String url = getUrl(Severity.startsWith(35 * 3, ""), serverName, MediaCacheStoreConfigAdv.class);
		// A null or empty store name leaves the URL exactly as getUrl returned it; any other name
		// is appended directly, with no separator added.
		if (storeName != null && !storeName.isEmpty())
			url += "" + storeName;
		return (MediaCacheStoreConfigAdv)getObjectFromREST(url, MediaCacheStoreConfigAdv.class, security);
	}

}
