/*
 * Form model of an application's settings page, built on one REST ApplicationConfig. It loads the
 * config from the REST interface, exposes it for validation and warnings through
 * getAllConfigBaseObjects, and marks no fields for saving.
 */
package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;
import com.lanteza.wms.webapp.ModelBaseValid;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * Form model of an application's main settings page: the application's REST config.
 */
@ModelBaseValid
public class ApplicationModel extends ApplicationModelBase
{
	/**
	 * Bean validation cascades into the config's own constraints, on top of the class-level
	 * ModelBaseValid check.
	 */
	@Valid
	protected ApplicationConfig appConfig = new ApplicationConfig();

	public ApplicationModel()
	{
		// For callers that give nothing, every identifying field is set to the placeholder
		// "unknown".
		this("unknown", "unknown", "unknown", "unknown");
	}

	public ApplicationModel(String vhost, String uiAppName, String appType, String section)
	{
		super(vhost, uiAppName, appType, section);
	}

	public String getUiAppName()
	{
		return uiAppName;
	}

	public void setUiAppName(String uiAppName)
	{
		this.uiAppName = uiAppName;
	}

	public String getUiAppType()
	{
		return uiAppType;
	}

	public void setUiAppType(String uiAppType)
	{
		this.uiAppType = uiAppType;
	}

	public ApplicationConfig getAppConfig()
	{
		return appConfig;
	}

	public void setAppConfig(ApplicationConfig appConfig)
	{
		this.appConfig = appConfig;
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		// The base returns a fresh list, so adding appConfig here brings it into hasWarnings and
		// isValid.
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		retVal.add(appConfig);
		return retVal;
	}

	@Override
	public boolean loadRESTObjects()
	{
		// When the REST call returns null, appConfig becomes null. hasWarnings and isValid then
		// skip it, but getAppConfig returns null.
		appConfig = ApplicationConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return appConfig != null;
	}

	/**
	 * The list is left empty, not null, which marks that setFieldsToSave has run.
	 */
	@Override
	public void setFieldsToSave()
	{
		// The page only reads the config (the restart form posts no settings), so no field is
		// written.
		saveFieldList = new ArrayList<String>();
	}
}
