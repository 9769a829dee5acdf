/*
 * Maps stream names to key server resources, given the application instance through init.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;

public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);
	public VerimatrixResourceToStream streamToResource(String streamName);
}
