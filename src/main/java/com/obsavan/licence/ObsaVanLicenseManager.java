package com.obsavan.licence;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import java.io.File;

/**
 * Installs, verifies and removes the JQL Tricks licence. The licence key is kept in the JIRA
 * property set through JIRAPreferences.
 */
public class ObsaVanLicenseManager extends LicenseManager {

    // The maker's key store is not part of this source and no key may be made: these bytes hold
    // no key store, so every licence verification fails and the licence check stays in force.
    static final byte[] keyStoreBytes = new byte[0];
    static final String keyAlias = "jqltricks";
    static final String keyStorePassword = "jqlTricks1";

    final KeyStoreParam keyStoreParam;
    final CipherParam cipherParam;

    public ObsaVanLicenseManager() {
        keyStoreParam = new ObsaVanKeyStoreParam(this);
        cipherParam = new ObsaVanCipherParam(this);
        setLicenseParam(new ObsaVanLicenseParam(this));
    }

    /**
     * Installs the licence file; null when it cannot be verified.
     */
    public LicenseContent installLicense(File licenseFile) {
        try {
            return install(licenseFile);
        } catch (Throwable t) {
            // TrueLicense reports failures as Errors as well as Exceptions
            return null;
        }
    }

    public void unInstallLicense() {
        try {
            uninstall();
        } catch (Throwable t) {
            // nothing installed
        }
    }

    /**
     * The installed licence content; null when none is installed or it cannot be verified.
     */
    public LicenseContent getLicenseContent() {
        try {
            return verify();
        } catch (Throwable t) {
            return null;
        }
    }
}
