/*
 * Exposes server-wide settings from the global config cache, either as plain values or as check
 * methods that throw a dedicated exception when a feature is off. refreshGlobalConfig is the only
 * method here that changes the cache: it fetches the config over REST and posts the store write to
 * the service locator. Every getter reads the cache on each call, so the values it returns change
 * only once that posted write has run.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.rest.json.Response.GlobalConfig;
import com.pelsatix.messenger.rest.service.ConfigRestService;
import com.pelsatix.messenger.repository.GlobalConfigCache;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.Arrays;
import java.util.List;

public class GlobalConfigService extends ServiceBase {

    private static final String SEPARATOR = ",";

    private GlobalConfigCache getConfigStore() {
        return getManager(GlobalConfigCache.class);
    }

    private ConfigRestService getConfigRestService() {
        return getRestService(ConfigRestService.class);
    }

    private PolicyService getMucService() {
        return getService(PolicyService.class);
    }

    /**
     * Turns the policy service's exception into a boolean, so callers get false instead of a
     * MucNotEnabledException.
     */
    private boolean isMucServiceReady() {
        try {
            getMucService().requireMucEnabled();
        } catch (MucNotEnabledException ignore) {
            return false;
        }
        return true;
    }

    public void checkFileEnabled() throws FileDisabledException {
        if (!getConfigStore().getConfigEntity().isFileEnabled()) {
            throw new FileDisabledException();
        }
    }

    /**
     * Looks only at the cached mucEnabled flag, while checkMucAvailable below asks the policy
     * service instead; both throw the same MucDisabledException.
     */
    public void checkMucEnabled() throws MucDisabledException {
        if (!isLargeGroupEnabled()) {
            throw new MucDisabledException();
        }
    }

    public void checkMucAvailable() throws MucDisabledException {
        if (!isMucServiceReady()) {
            throw new MucDisabledException();
        }
    }

    public void checkSucEnabled() throws SucDisabledException {
        if (!isSucEnabled()) {
            throw new SucDisabledException();
        }
    }

    /**
     * The REST result is not checked here; saveGlobalConfig refuses a null config with
     * checkNotNull before anything is posted.
     */
    public void refreshGlobalConfig() {
        GlobalConfig globalConfig = getConfigRestService().getGlobalConfig();

        saveGlobalConfig(globalConfig);
    }

    public int getTextLimit() {
        return getConfigStore().getConfigEntity().getTextLimit();
    }

    public String getUserId() {
        return getConfigStore().getSmartDeviceAuthMailAddresses();
    }

    public List<String> getAllowedDomains() {
        return getConfigStore().getThumbnailMimeTypes();
    }

    public int getMemberLimit() {
        return getConfigStore().getConfigEntity().getMemberLimit();
    }

    public int getStampLimit() {
        return getConfigStore().getConfigEntity().getStampLimit();
    }

    public int getThreadLimit() {
        return getConfigStore().getConfigEntity().getThreadLimit();
    }

    /**
     * Returns a boxed Integer straight from the store, unlike the int limits, so a null from the
     * store reaches the caller.
     */
    public Integer getStorageQuota() {
        return getConfigStore().getPinLockCount();
    }

    public int getRoomLimit() {
        return getConfigStore().getConfigEntity().getRoomLimit();
    }

    public int getPollInterval() {
        return getConfigStore().getConfigEntity().getPollInterval();
    }

    /**
     * Splits the comma-separated value from the cache: "a,b" gives [a, b], a trailing comma adds
     * no empty entry because split drops trailing empty strings, and a null value gives null
     * rather than an empty list. Arrays.asList gives a fixed-size list, so callers can't add or
     * remove entries.
     */
    public List<String> getEnabledFeatures() {
        String features = getConfigStore().getConfigEntity().getEnabledFeatures();

        if (features != null) {
            return Arrays.asList(features.split(SEPARATOR));
        }
        return null;
    }

    public String getServerUrl() {
        return getConfigStore().getLocale();
    }

    public boolean isAutoSync() {
        return getConfigStore().isSmartDeviceAuthEnabled();
    }

    public boolean isLargeGroupEnabled() {
        return getConfigStore().getConfigEntity().isMucEnabled();
    }

    public boolean isReadReceiptEnabled() {
        return getConfigStore().getConfigEntity().isReadReceiptEnabled();
    }

    public boolean isTypingEnabled() {
        return getConfigStore().getConfigEntity().isTypingEnabled();
    }

    /**
     * Boxed Boolean taken straight from the store, so null is passed through as is.
     */
    public Boolean getAutoLogin() {
        return getConfigStore().getPinAuthForced();
    }

    public boolean isPushEnabled() {
        return getConfigStore().getConfigEntity().isPushEnabled();
    }

    public boolean isStampEnabled() {
        return getConfigStore().getConfigEntity().isStampEnabled();
    }

    public boolean isSucEnabled() {
        return getConfigStore().getConfigEntity().isSucEnabled();
    }

    public boolean isHistorySyncEnabled() {
        return getConfigStore().getConfigEntity().isHistorySyncEnabled();
    }

    public String getDefaultSoundKey() {
        return getConfigStore().getConfigEntity().getDefaultNotificationSoundKey();
    }

    /**
     * The cache is written inside a Runnable handed to post rather than directly; globalConfig is
     * final so the anonymous class can capture it.
     */
    private void saveGlobalConfig(final GlobalConfig globalConfig) {
        ArgumentValidator.checkNotNull(globalConfig, "globalConfig");

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getConfigStore().saveConfig(globalConfig);
            }
        });
    }
}
