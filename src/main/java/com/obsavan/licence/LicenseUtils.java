/*
 * Decides whether the plugin license holds by reading its content from one shared license manager,
 * created on first use. The license's info must equal JIRA's server ID, and its consumer amount
 * must cover JIRA's user limit.
 */
package com.obsavan.licence;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;

import de.schlichtherle.license.LicenseContent;

public final class LicenseUtils {
	
	private static ObsaVanLicenseManager licenseManager;

	/**
	 * Verify the license content. 
	 */
	public static boolean isValid() {
		
		LicenseContent licenseContent = getjTricksLicenseManager().getLicenseContent();
		
		// No license content counts as invalid.
		if (licenseContent != null) {
			return checkLicense(licenseContent.getConsumerAmount(), licenseContent.getInfo());
		}

		return false;
	}

    private static boolean checkLicense(int consumerAmount, String serverId)
    {
        final JiraLicenseManager jlm = (JiraLicenseManager) ComponentManager.getComponentInstanceOfType(JiraLicenseManager.class);
        final LicenseDetails licenseDetails = jlm.getLicense();
        return jlm.getServerId().equals(serverId) && isUserCountAllowed(licenseDetails, consumerAmount);
    }

	private static boolean isUserCountAllowed(LicenseDetails existingLicenseDetails, int allowedConsumerAmount) {
	    // An unlimited JIRA license or a consumer amount of 1000 always passes; otherwise a JIRA
	    // limit of 50 users passes with an amount of 100, and 200 fails.
	    return (existingLicenseDetails.isUnlimitedNumberOfUsers() || allowedConsumerAmount == 1000) ? true : 
	    	existingLicenseDetails.getMaximumNumberOfUsers() <= allowedConsumerAmount;
	}

    public static ObsaVanLicenseManager getjTricksLicenseManager() {
    	if(licenseManager == null)
    		licenseManager = new ObsaVanLicenseManager();
		return licenseManager;
	}
}
