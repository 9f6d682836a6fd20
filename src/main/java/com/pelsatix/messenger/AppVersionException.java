/*
 * Unchecked exception wrapping a cause plus a URL string returned by getVersionUpUrl().
 */
package com.pelsatix.messenger;

import com.pelsatix.messenger.util.ArgumentValidator;

import java.io.Serializable;

public class AppVersionException extends RuntimeException implements Serializable {

    private static final long serialVersionUID = 1L;

    private String versionUpUrl;

    public AppVersionException(Exception innerException, String versionUpUrl) {
        super(innerException);
        // Checked after super() because the super call must be the constructor's first statement.
        ArgumentValidator.checkNotNull(versionUpUrl, "versionUpUrl");

        this.versionUpUrl = versionUpUrl;
    }

    public String getVersionUpUrl() {
        return versionUpUrl;
    }
}
