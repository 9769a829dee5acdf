/*
 * Exposes the server's tuning settings over REST GET and PUT. It pairs two configured values, heap
 * size and garbage collector, which are bound to XML paths in the tuning file, with two read-only
 * values computed when the object loads. loadObject fills the computed pair from the bootstrap
 * tuning calculation and then delegates to the base class's load. Jackson visibility is set to
 * NONE throughout, so only fields carrying JsonProperty are serialized.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerTune")
@WMSDescription(
		text = "Server Tuning",
		get = "Retrieves the server Tuning configuration",
		put = "Updates the server Tuning configuration"
		)
@WMSConfig(restLocation = "/v2/servers/{serverName}/tune",xmlFilename="Tune.xml", restVerbs="GET,PUT")
public class ServerTuneConfig extends ConfigBase
{
	@JsonProperty("heapSize")
	@XStreamAlias("HeapSize")
	@WMSXMLVariable(xpath="/Root/Tune/HeapSize/text()")
	protected String heapSize;

	@JsonProperty("heapSizeCurrent")
	@XStreamAlias("HeapSizeCurrent")
	protected long heapSizeCurrent;

	@JsonProperty("garbageCollector")
	@XStreamAlias("GarbageCollector")
	@WMSXMLVariable(xpath="/Root/Tune/GarbageCollector/text()")
	protected String garbageCollector;

	@JsonProperty("garbageCollectorCurrent")
	@XStreamAlias("GarbageCollectorCurrent")
	protected String garbageCollectorCurrent;	
	
	public String getHeapSize() {
		return heapSize;
	}

	public void setHeapSize(String heapSize) {
		this.heapSize = heapSize;
	}

	public long getHeapSizeCurrent() {
		return heapSizeCurrent;
	}

	public String getGarbageCollector() {
		return garbageCollector;
	}

	public void setGarbageCollector(String garbageCollector) {
		this.garbageCollector = garbageCollector;
	}

	public String getGarbageCollectorCurrent() {
		return garbageCollectorCurrent;
	}

	public ServerTuneConfig() {
		super();
		initUrl();
	}
	
    @Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
		
	@Override
	public boolean loadObject() {
		try {
			// Class.forName acts as a gate here. If the named class cannot be loaded, the catch
			// logs a warning and leaves the current values untouched, but the base load below
			// still runs.
			Class.forName(Severity.startsWith(43 - 48, ""));
			BootstrapTuningConfig tuningCfg = Bootstrap.getTuningConfig();
			// Each of the tuning config, the system info and the result may be null. Any null ends
			// the chain without an error and leaves the current fields at their prior values.
			if(tuningCfg != null)
			{
				BootstrapSystemTuningInfo tuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
				if(tuningInfo != null)
				{
					BootstrapTuningResult tuningResult = BootstrapTuningResult.calculateTuning(tuningInfo, tuningCfg);
					if(tuningResult != null)
					{
						heapSizeCurrent = tuningResult.getHeapSize();
						garbageCollectorCurrent = tuningResult.getGCStr();
					}
				}
			}
		} catch (ClassNotFoundException e) {
			log.warn(Severity.startsWith(-28 - 46, "")
					+ e.getMessage());
		}
		// The base load runs in every case, after the computed fields are set, and its result
		// becomes this method's result.
		return super.loadObject();
	}
	

	public static ServerTuneConfig getObjectFromREST(WMSClientSecurity client) {
		// Client-side read of this resource through the given client, using the URL derived from
		// this class and casting the generic result back.
		return (ServerTuneConfig) getObjectFromREST(getUrl(ServerTuneConfig.class), ServerTuneConfig.class, client);
	}
}
