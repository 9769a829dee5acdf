package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.webapp.AdminUIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintValidatorContext;

/**
 * Base of the form models of an application's pages. A model loads the REST configs it edits
 * (loadRESTObjects), copies them into its UI fields (loadUIData), validates them and copies the UI
 * fields back (commitUIData) before they are saved.
 */
public abstract class ApplicationModelBase
{
	protected String vhost;
	protected String uiAppName;
	protected String uiAppType;
	protected String section;

	/**
	 * Names of the fields the next save writes; null until setFieldsToSave has run.
	 */
	protected List<String> saveFieldList = null;

	/**
	 * Set when the user confirmed the form despite its warnings.
	 */
	protected boolean ignoreWarnings = false;

	/**
	 * The locale the option labels are read in.
	 */
	protected Locale currentLocale = Locale.getDefault();

	/**
	 * Message keys shown above the form, such as a notice after a restart.
	 */
	protected List<String> genericMessages = new ArrayList<String>();

	/**
	 * The vhost, application name, type and section are left null.
	 */
	public ApplicationModelBase()
	{
	}

	public ApplicationModelBase(String vhost, String uiAppName, String uiAppType, String section)
	{
		this.vhost = vhost;
		this.uiAppName = uiAppName;
		this.uiAppType = uiAppType;
		this.section = section;
	}

	public String getVhost()
	{
		return vhost;
	}

	public void setVhost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getSection()
	{
		return section;
	}

	public void setSection(String section)
	{
		this.section = section;
	}

	public boolean isIgnoreWarnings()
	{
		return ignoreWarnings;
	}

	public void setIgnoreWarnings(boolean ignoreWarnings)
	{
		this.ignoreWarnings = ignoreWarnings;
	}

	public Locale getCurrentLocale()
	{
		return currentLocale;
	}

	public void setCurrentLocale(Locale currentLocale)
	{
		this.currentLocale = currentLocale;
	}

	public List<String> getSaveFieldList()
	{
		return saveFieldList;
	}

	public List<String> getGenericMessages()
	{
		// This is the live list, so anything added to it shows on the page.
		return genericMessages;
	}

	public void addGenericMessage(String message)
	{
		genericMessages.add(message);
	}

	public WMSClientSecurity getClientSecurity()
	{
		return AdminUIHelper.getClientSecurity();
	}

	/**
	 * The REST configs this model edits; subclasses add theirs to the list the base returns.
	 */
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		// A new list is built on every call, so subclasses can add to it without affecting other
		// callers.
		return new ArrayList<ConfigBase>();
	}

	/**
	 * True when any of the model's configs has warnings, unless the user chose to ignore them.
	 */
	public boolean hasWarnings()
	{
		// When warnings are ignored the configs are not consulted at all.
		if (ignoreWarnings)
			return false;

		boolean retVal = false;
		for (ConfigBase config : getAllConfigBaseObjects())
		{
			if (config != null)
				retVal |= config.hasWarnings();
		}
		return retVal;
	}

	/**
	 * Validates every config of the model; validState is the result so far and stays false once
	 * it is false.
	 */
	public boolean isValid(ConstraintValidatorContext context, boolean validState)
	{
		boolean retVal = validState;
		for (ConfigBase config : getAllConfigBaseObjects())
		{
			if (config != null)
				retVal &= config.isValid(context);
		}
		return retVal;
	}

	/**
	 * Fills the lists the form's choices come from; the base has none.
	 */
	public void loadOptions()
	{
	}

	/**
	 * Reads the model's configs from the REST interface.
	 */
	public abstract boolean loadRESTObjects();

	/**
	 * Names the fields the next save writes.
	 */
	public abstract void setFieldsToSave();

	/**
	 * Loads the configs; subclasses then copy them into their UI fields.
	 */
	public boolean loadUIData()
	{
		// Returns false when the configs could not be loaded; subclasses should not fill their
		// fields in that case.
		return loadRESTObjects();
	}

	/**
	 * Prepares the save: names the fields to write. Subclasses then copy their UI fields back into
	 * the configs.
	 */
	public boolean commitUIData()
	{
		// The fields are named first, so the save list is set before subclasses copy their fields
		// back.
		setFieldsToSave();
		return true;
	}
}
