/*
 * Fetches a sign-in setting by id over REST and records it as the current Member in the lom store;
 * getCurrentLom later reads that record back.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.dao.Member;
import com.pelsatix.messenger.rest.json.Response.LomSetting;
import com.pelsatix.messenger.rest.service.LomSettingRestService;
import com.pelsatix.messenger.repository.LomSettingStore;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.concurrent.Callable;

public class LomService extends ServiceBase {

    private LomSettingStore getLomStore() {
        return getManager(LomSettingStore.class);
    }

    private LomSettingRestService getLomRestService() {
        return getRestService(LomSettingRestService.class);
    }

    public Member getCurrentLom() {
        return getLomStore().loadSignIn();
    }

    /**
     * Runs the store write inside the service locator's runInTransaction and returns the Member it
     * yields, so the caller gets the saved entry back.
     */
    private Member saveLomSettingAsync(final LomSetting jsonLomSetting) {
        ArgumentValidator.checkNotNull(jsonLomSetting, "jsonLomSetting");

        return getServiceLocator().runInTransaction(new Callable<Member>() {
            @Override
            public Member call() throws Exception {
                return storeLomSetting(jsonLomSetting);
            }
        });
    }

    public Member fetchLomSetting(String id) {
        ArgumentValidator.checkNotNull(id, "jid");

        // The REST result is not checked here; the null check in saveLomSettingAsync rejects it
        // before any transaction starts.
        LomSetting setting = getLomRestService().resolvePrivateUri(id);
        return saveLomSettingAsync(setting);
    }

    private Member storeLomSetting(LomSetting jsonLomSetting) {
        ArgumentValidator.checkNotNull(jsonLomSetting, "jsonLomSetting");

        // Only the sign-in resource and the referer are passed to the store; nothing else from the
        // JSON is kept.
        String resource = jsonLomSetting.getSignInResource();
        String referer = jsonLomSetting.getReferer();

        return getLomStore().saveSignIn(resource, referer);
    }
}
