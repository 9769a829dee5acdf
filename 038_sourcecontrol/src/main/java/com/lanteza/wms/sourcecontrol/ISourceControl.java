package com.lanteza.wms.sourcecontrol;

import com.lanteza.wms.sourcecontrol.drivers.SourceControlContext;
import com.lanteza.wms.sourcecontrol.drivers.SourceInformation;

/**
 * A controlled source reached through a driver.
 */
public interface ISourceControl
{
	public void setContext(SourceControlContext context);

	/**
	 * SourceControlDriverBase returns null here.
	 */
	public SourceInformation getSouceInformation();
}
