/*
 * Backs the form for editing an application's module list. loadRESTObjects fetches a ModulesConfig
 * for the vhost and application. setUIData copies that config's modules into the editable
 * modulesList, and commitUIData writes the entries not flagged as removed back into the config.
 * The two fields modulesConfig and modulesList are the shared state, so loading must come before
 * setUIData. Otherwise the list is filled from the freshly constructed config instead.
 */
package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.application.modules.Module;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.webapp.ModelBaseValid;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

@ModelBaseValid
public class ApplicationModulesModel extends ApplicationModelBase {

	protected List<Module> modulesList = new ArrayList<Module>();

	public ApplicationModulesModel() {
		this("unknown", "unknown", "unknown", "unknown");
	}

	public ApplicationModulesModel(String vhost, String uiAppName, String appType, String section) {
		super(vhost, uiAppName, appType, section);
	}
	@Valid
	protected ModulesConfig modulesConfig = new ModulesConfig();

	public String getUiAppName() {
		return uiAppName;
	}

	public void setUiAppName(String uiAppName) {
		this.uiAppName = uiAppName;
	}

	public String getUiAppType() {
		return uiAppType;
	}

	public void setUiAppType(String uiAppType) {
		this.uiAppType = uiAppType;
	}

	public ModulesConfig getModulesConfig() {
		return modulesConfig;
	}

	public void setModulesConfig(ModulesConfig modulesConfig) {
		this.modulesConfig = modulesConfig;
	}

	public List<Module> getModulesList() {
		return modulesList;
	}

	public void setModulesList(List<Module> modulesList) {
		this.modulesList = modulesList;
	}

	/**
	 * Extends the superclass's collection of config objects with the modules config, so it is
	 * handled together with the others.
	 */
	protected List<ConfigBase> getAllConfigBaseObjects() {
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();

		retVal.add(modulesConfig);

		return retVal;
	}

	public boolean loadRESTObjects() {
		modulesConfig = ModulesConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());

		return true;
	}

	public boolean loadUIData() {
		boolean retVal = false;
		super.loadUIData();
		retVal = setUIData();
		return retVal;
	}

	public boolean setUIData() {
		boolean retVal = false;
		// The list is cleared first, so calling this more than once does not duplicate modules.
		modulesList.clear();

		modulesList.addAll(modulesConfig.getModulesList());
		retVal = true;

		return retVal;
	}

	/**
	 * Any failure to parse the version, such as a null or non-numeric value, is swallowed and
	 * gives 0.
	 */
	public long getDataVersion() {
		long retVal = 0;
		try {
			retVal = Long.parseLong(modulesConfig.getVersion());
		} catch (Exception e) {
		}
		return retVal;
	}

	public boolean commitUIData() {

		if (!super.commitUIData()) {
			return false;
		}

		boolean retVal = false;

		// Rebuilds the config's list from the edited list and drops entries flagged as removed.
		// For example, three modules with one removed leave two in the config. This runs only when
		// the superclass commit succeeded.
		modulesConfig.getModulesList().clear();
		for (Module mod : modulesList) {
			if (!mod.isRemoved())
				modulesConfig.getModulesList().add(mod);
		}

		retVal = true;

		return retVal;
	}

	/**
	 * Replaces any earlier saveFieldList and marks modulesList as the field to save, on both this
	 * model and the modules config.
	 */
	public void setFieldsToSave() {

		saveFieldList = new ArrayList<String>();
		saveFieldList.add("modulesList");

		modulesConfig.addToSaveFieldList("modulesList");

	}

}
