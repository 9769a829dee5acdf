/*
 * Keeps five separate name-keyed registries of timed text definitions: VOD providers, live
 * providers, timed text types, output types and live ingest types. Callers fill them through the
 * map getters, then look definitions up by name or list the names.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the timed text type, output type, live ingest type and provider definitions, keyed by name.
 */
public class TimedTextProviderConfiguration {

	/**
	 * Each map holds one item per name, so putting a name that is already present replaces its
	 * earlier item.
	 */
	private Map<String, VODTimedTextProviderItem> vodProviderDefs = new HashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveProviderDefs = new HashMap<String, LiveTimedTextProviderItem>();
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new HashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> outputTypeDefs = new HashMap<String, TimedTextOutputTypeItem>();
	private Map<String, TimedTextLiveIngestTypeItem> liveIngestTypeDefs = new HashMap<String, TimedTextLiveIngestTypeItem>();
	
	/**
	 * Returns the backing map itself, not a copy; the class has no other way to add entries, so
	 * callers fill it through this reference.
	 */
	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs() {
		return timedTextTypeDefs;
	}
	
	/**
	 * Copies the key set into a new list, so later map changes don't alter it; order follows
	 * HashMap iteration, not insertion order.
	 */
	public List<String> getTimedTextTypeNames() {
		return new ArrayList<String>(timedTextTypeDefs.keySet());
	}
	
	/**
	 * Returns null when the name is absent.
	 */
	public TimedTextTypeItem getTimedTextTypeDef(String name) {
		return timedTextTypeDefs.get(name);
	}
	
	/**
	 * Unlike a null check on the lookup, this tells a name mapped to null apart from a missing
	 * one.
	 */
	public boolean containsTimedTextTypeDef(String name) {
		return timedTextTypeDefs.containsKey(name);
	}
	
	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs() {
		return outputTypeDefs;
	}
	
	public List<String> getTimedTextOutputTypeNames() {
		return new ArrayList<String>(outputTypeDefs.keySet());
	}
	
	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name) {
		return outputTypeDefs.get(name);
	}
	
	public boolean containsTimedTextOutputTypeDef(String name) {
		return outputTypeDefs.containsKey(name);
	}
	
	/**
	 * Same live-reference behavior as the other map getters.
	 */
	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs() {
		return vodProviderDefs;
	}
	
	public List<String> getVODTimedTextProviderNames() {
		return new ArrayList<String>(vodProviderDefs.keySet());
	}
	
	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name) {
		return vodProviderDefs.get(name);
	}
	
	public boolean containsVODTimedTextProviderDef(String name) {
		return vodProviderDefs.containsKey(name);
	}
	
	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs() {
		return liveProviderDefs;
	}
	
	/**
	 * Snapshot list, same as the other name getters.
	 */
	public List<String> getLiveTimedTextProviderNames() {
		return new ArrayList<String>(liveProviderDefs.keySet());
	}
	
	public LiveTimedTextProviderItem getLiveTimedTextProviderDef(String name) {
		return liveProviderDefs.get(name);
	}
	
	public boolean containsLiveTimedTextProviderDef(String name) {
		return liveProviderDefs.containsKey(name);
	}
	
	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs() {
		return liveIngestTypeDefs;
	}
	
	public List<String> getTimedTextLiveIngestTypeNames() {
		return new ArrayList<String>(liveIngestTypeDefs.keySet());
	}
	
	/**
	 * Null for an unknown name.
	 */
	public TimedTextLiveIngestTypeItem getTimedTextLiveIngestTypeDef(String name) {
		return liveIngestTypeDefs.get(name);
	}

}
