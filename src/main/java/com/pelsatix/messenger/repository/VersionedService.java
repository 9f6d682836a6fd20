/*
 * Gives each subclass one integer version, stored in CacheVersionStore under the key the subclass
 * passes to the constructor. The store is looked up through getService on every call, so
 * initialize must have run first.
 */
package com.pelsatix.messenger.repository;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

public class VersionedService extends BaseService {

    private final String versionKey;

    protected VersionedService(String versionKey) {
        checkNotNull(versionKey, "versionKey");

        this.versionKey = versionKey;
    }

    protected final void setVersion(int version) {
        getVersionService().setVersion(versionKey, version);
    }

    protected final CacheVersionStore getVersionService() {

        return getService(CacheVersionStore.class);
    }

    public final int getVersion() {

        return getVersionService().getVersion(versionKey);
    }
}
