package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Checks the media casters of an application instance in each validation pass.
 */
public interface IMediaCasterValidateMediaCaster
{
	/**
	 * Start and stop bracket one pass; onValidateMediaCaster is called for each caster in between.
	 */
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	public void onValidateMediaCastersStop(IApplicationInstance appInstance);
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
}
