/*
 * Keeps the app-level Options record by delegating every read and write to the PinCodeService
 * manager from the base class, and can seed a default record when none is stored yet.
 */
package com.pelsatix.messenger.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsatix.messenger.dao.Options;
import com.pelsatix.messenger.repository.PinCodeService;

public final class AppSettingService extends ServiceBase {

    @NonNull
    private PinCodeService getPinCodeService() {
        return getManager(PinCodeService.class);
    }

    public void saveAppSetting(@NonNull Options options) {
        getPinCodeService().savePinCode(options);
    }

    @Nullable
    public Options getAppSetting() {
        return getPinCodeService().getPinCode();
    }

    /**
     * Writes only when no record exists, so a stored record is never overwritten; the seeded
     * default has enabled false and level 0.
     */
    public void ensureAppSetting() {
        if (getAppSetting() == null) {
            Options options = new Options();
            options.setEnabled(false);
            options.setLevel(0);
            saveAppSetting(options);
        }
    }

    public void setAppFlag(boolean isPinned) {
        getPinCodeService().setPinCodeEnabled(isPinned);
    }
}
