/*
 * Describes the license manager's key store to the license library, using its stored bytes, alias
 * and store password.
 */
package com.obsavan.licence;

import de.schlichtherle.license.KeyStoreParam;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

class ObsaVanKeyStoreParam implements KeyStoreParam {
	
	final ObsaVanLicenseManager manager;
	
	ObsaVanKeyStoreParam(final ObsaVanLicenseManager manager) {
		this.manager = manager;
	}

    public InputStream getStream() {
        // A new stream over the same bytes is made on each call, so the store can be read more
        // than once.
        return new ByteArrayInputStream(ObsaVanLicenseManager.keyStoreBytes);
    }
 
    public String getAlias() {
        return ObsaVanLicenseManager.keyAlias;
    }
 
    public String getStorePwd() {
        return ObsaVanLicenseManager.keyStorePassword;
    }
 
    public String getKeyPwd() {
        // No separate private key password is supplied.
        return null;
    }
}
