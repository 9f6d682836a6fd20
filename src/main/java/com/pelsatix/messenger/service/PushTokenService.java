/*
 * Forwards a push token to the UseTimeService REST client on the calling worker thread, using
 * resolvePrivateUri to register and resolveUri to unregister.
 */
package com.pelsatix.messenger.service;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pelsatix.messenger.rest.service.UseTimeService;

public class PushTokenService extends ServiceBase {

    @WorkerThread
    public void registerPushToken(@NonNull String token) {
        getUseTimeService().resolvePrivateUri(token);
    }

    @WorkerThread
    public void unregisterPushToken(@NonNull String token) {
        getUseTimeService().resolveUri(token);
    }

    @NonNull
    private UseTimeService getUseTimeService() {
        return getRestService(UseTimeService.class);
    }
}
