/*
 * Fetches the server's app version and distribution list with an AppVersionIq and returns them in
 * an Info holder. An error reply becomes an IQErrorException; otherwise both fields are copied
 * from the reply.
 */
package com.pelsatix.messenger.smack.service;

import com.pelsatix.messenger.smack.model.Distribution;
import com.pelsatix.messenger.smack.iq.AppVersionIq;

import java.util.List;

/**
 * Provides version related service.
 */
public final class VersionService extends BaseService {

    /**
     * Fetches the version.
     *
     * @return the version information.
     */
    public Info fetchVersion() {
        AppVersionIq iq = AppVersionIq.create();

        AppVersionIq result = getConnection().sendIq(iq);
        if (result.getError() != null) {
            throw new IQErrorException(result.getError());
        }

        Info info = new Info();
        info.items = result.getDistributions();

        info.version = result.getVersion();

        return info;
    }

    /**
     * The version information.
     */
    public static final class Info {

        /**
         * Assigned only by fetchVersion; Info has no setters.
         */
        private String version;

        private List<Distribution> items;

        public String getVersion() {
            return version;
        }

        public List<Distribution> getItems() {
            return items;
        }
    }
}
