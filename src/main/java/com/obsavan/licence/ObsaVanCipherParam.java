/*
 * Gives the license library a cipher parameter whose key password is the same one the manager uses
 * for its key store.
 */
package com.obsavan.licence;

import de.schlichtherle.license.CipherParam;

class ObsaVanCipherParam implements CipherParam {

    final ObsaVanLicenseManager manager;

    ObsaVanCipherParam(final ObsaVanLicenseManager manager) {
        this.manager = manager;
    }
 
    public String getKeyPwd() {
        return ObsaVanLicenseManager.keyStorePassword;
    }
}
