/*
 * Bundles the license subject, a preferences node kept in JIRA's property set, and the manager's
 * key store and cipher parameters for the license library.
 */
package com.obsavan.licence;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseParam;

import java.util.prefs.Preferences;

class ObsaVanLicenseParam implements LicenseParam {
	
	final ObsaVanLicenseManager manager;
	
	ObsaVanLicenseParam(final ObsaVanLicenseManager manager){
		this.manager = manager;
	}

    public String getSubject() {
        return "JQL Tricks Plugin";
    }
 
    public Preferences getPreferences() {
        // A new root node is made on each call; its values live in JIRA's property set, so they
        // outlast the node.
        return new JIRAPreferences();
    }
 
    public KeyStoreParam getKeyStoreParam() {
        return manager.keyStoreParam;
    }
 
    public CipherParam getCipherParam() {
        return manager.cipherParam;
    }
}
