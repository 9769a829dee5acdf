package com.lanteza.wms.sourcecontrol.drivers;

import com.lanteza.wms.rest.sourcecontrol.SourceControlFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * What a source reports about itself: maker, model, firmware and the features it supports.
 */
public class SourceInformation
{
	public String manufacturuer = null;
	public String model = null;
	public String firmware = null;
	public List<SourceControlFeature> supportedFeatures = new ArrayList<SourceControlFeature>();

	@Override
	public String toString()
	{
		// Unset fields print as "null"; the features print in the list's own format.
		return manufacturuer + " " + model + " " + firmware + " " + supportedFeatures;
	}
}
