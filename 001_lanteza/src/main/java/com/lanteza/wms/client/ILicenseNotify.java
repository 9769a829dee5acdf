/*
 * License callbacks for accept, reject with an int reason, and disconnect with whether it was
 * accepted; each also gets a Date and stamp.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long stamp);

	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date date, long stamp);

	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean wasAccepted, Date date, long stamp);
}
