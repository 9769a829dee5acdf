/*
 * Spring MVC controller for an application's monitoring page and its JSON data feeds. The page
 * handler loads the server settings and returns the view early when statistics are disabled.
 * Otherwise it loads the current metrics and a one-day historic series, and serialises the series
 * into the model with the shared ObjectMapper. Two .jsdata endpoints return the current and
 * historic metrics models on their own. The restart handler restarts the application and, on
 * success, renders the monitoring page again with a restart message.
 */
package com.lanteza.wms.webapp.application;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.webapp.ControllerBase;
import com.lanteza.wms.webapp.server.ServerModel;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ApplicationStatusController extends ControllerBase {
	
	/**
	 * This mapper is reused to turn the historic series into the JSON string placed in the page
	 * model.
	 */
	private ObjectMapper om = new ObjectMapper();
	private ObjectWriter writer = om.writer();
	
	@RequestMapping(value = "/applications/{appType}/monitoring/view.htm", method = RequestMethod.GET, params = { "vhost", "appName" })
	public String getMonitoringHome(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType, ModelMap model) {
		return getMonitoringHome(vhost, appName, appType, model, null);
	}
	
	/**
	 * This overload has no request mapping and is called by the GET handler and by restartForm. A
	 * non-null genericMessage is added to the metrics model so the page can show it.
	 */
	public String getMonitoringHome(@RequestParam String vhost, @RequestParam String appName, @PathVariable("appType") String appType, ModelMap model, String genericMessage) {
		String retVal = "applications/monitoring/ViewStatus";
		ServerModel server;		
		CurrentApplicationMetricsModel appModel;
		
		server = new ServerModel(vhost);
		server.loadUIData();
		
		// These attributes are set before the stats check, so the view has them even when
		// statistics are disabled and no metrics are loaded.
		model.put("statsEnabled", server.isStatsEnabled());
		model.put("vhost", vhost);
		model.put("appName", appName);
		model.put("appType", appType.toLowerCase());
		model.put("appSection", "monitoring");
		
		if (!server.isStatsEnabled())
			return retVal;

		try
		{
			appModel = new CurrentApplicationMetricsModel(vhost, appName);
			appModel.loadData(getClientSecurity());
			if(genericMessage!=null)
			{
				appModel.addGenericMessage(genericMessage);
			}
			model.put("formData", appModel);
			model.put("app", appModel.getAppStats());

			// Get series data
			model.put("series", om.writeValueAsString(getApplicationStatisticsAsJSON(vhost, appName, new DateTime().minusDays(1), new DateTime())));
			
		}
		catch (ResourceException e)
		{
			// A ResourceException keeps the monitoring view and puts an error into the model. A
			// 404 becomes the plain text "Application not available", and any other status is
			// stored as the status object.
			WMSLogger.getLogger(getClass()).warn(String.format("getMonitoringHome: Error retrieving statistics for application %s: %s", appName, e.getStatus().getCode()));
			
			// if a 404 occurs just display the "Application not available"
			if (e.getStatus() == null || e.getStatus().getCode() == Status.CLIENT_ERROR_NOT_FOUND.getCode())
			{
				model.put("error", "Application not available");
			}
			else
			{
				model.put("error", e.getStatus());
			}
		}
		catch (Exception ex)
		{
			// Any other failure is logged with its stack trace, and the view name from GetErrorMsg
			// is returned instead of the monitoring view.
			WMSLogger.getLogger(getClass()).error(String.format("getMonitoringHome: Error retrieving statistics for application %s:", appName), ex);
			return GetErrorMsg(ex, model);
		}
		return retVal;
	}

	@RequestMapping(value = "/applications/monitoring/app.jsdata", method = RequestMethod.GET, params = { "vhost", "appName" }, produces="application/json; charset=utf-8")
	@ResponseBody
	public CurrentApplicationMetricsModel getApplicationStatisticsAsJSON(@RequestParam String vhost, @RequestParam String appName) throws JsonGenerationException, JsonMappingException, IOException {

		CurrentApplicationMetricsModel model = new CurrentApplicationMetricsModel(vhost, appName);
		model.loadData(getClientSecurity());
		
		return model;
	}

	/**
	 * Returns historic metrics between the optional periodStart and periodEnd, given in the
	 * pattern yyyy-MM-dd'T'HH:mm:ssZ. The page handler also calls this directly, passing the last
	 * day.
	 */
	@RequestMapping(value = "/applications/monitoring/historical.jsdata", method = RequestMethod.GET, produces="application/json; charset=utf-8")
	@ResponseBody
	public HistoricApplicationMetricsModel getApplicationStatisticsAsJSON(@RequestParam String vhost, @RequestParam String appName, 
			@RequestParam(required=false) @DateTimeFormat(pattern="yyyy-MM-dd'T'HH:mm:ssZ") DateTime periodStart, 
			@RequestParam(required=false) @DateTimeFormat(pattern="yyyy-MM-dd'T'HH:mm:ssZ") DateTime periodEnd ) 
			throws JsonGenerationException, JsonMappingException, IOException {
	
		HistoricApplicationMetricsModel model = new HistoricApplicationMetricsModel(vhost, appName);
		// now is passed through getNormalizedToSeconds and is used only when a bound is missing.
		// Without periodStart, the window starts one hour before now.
		DateTime now = StatsUtilsDateTime.getNormalizedToSeconds(new DateTime(DateTimeZone.UTC));
		
		if (periodStart != null)
			model.setPeriodStart(periodStart.toDateTime(DateTimeZone.UTC));
		else
			model.setPeriodStart(now.minusHours(1).toDateTime(DateTimeZone.UTC));
		
		// The end is moved back 10 seconds whether it was given or defaulted, so periodEnd
		// 12:00:00 becomes 11:59:50 UTC. Both bounds are converted to UTC before loading.
		if (periodEnd != null)
			model.setPeriodEnd(periodEnd.minusSeconds(10).toDateTime(DateTimeZone.UTC));
		else
			model.setPeriodEnd(now.minusSeconds(10).toDateTime(DateTimeZone.UTC));

		model.loadData(getClientSecurity());

		return model;
	}

	@RequestMapping(value = "/applications/{appType}/monitoring/restart.htm", method = RequestMethod.POST, params = { "vhostName", "appName" })
	public String restartForm(@RequestParam String vhostName, @RequestParam String appName, @PathVariable String appType, @ModelAttribute("formData") ApplicationModel appConfigData, BindingResult result, ModelMap model) {

		// The restart is delegated to ApplicationController, and its response is put in the model
		// under "response" whatever the outcome.
		WMSResponse wmsResp = ApplicationController.restartApplication(vhostName, appName, appType);

		model.put("response", wmsResp);
		if (wmsResp != null && wmsResp.isSuccess())
		{
			// stay on same page but show generic message:
			return getMonitoringHome(vhostName, appName, appType, model, "{appconfig.restarted}");
		}
		
		// A null or unsuccessful response renders the WMSResponse view instead of the monitoring
		// page.
		return "WMSResponse";

	}

}
