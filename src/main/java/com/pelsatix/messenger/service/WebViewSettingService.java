/*
 * Keeps in-house web view settings from a REST service in local stores. These are a settings list,
 * a top-page setting, per-page user settings, and body, cookie, header and param rows looked up by
 * web view id. restoreSettings reads the stored setting version and a policy code from
 * PolicyService. Without a code it clears the stores; with one it fetches the setting for that
 * version. A non-null result is written in a posted task that replaces the settings, saves the top
 * page and then rebuilds the user page settings, and auto login is switched on.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.dao.Account;
import com.pelsatix.messenger.dao.InHouseWebViewHeader;
import com.pelsatix.messenger.dao.FileInfo;
import com.pelsatix.messenger.dao.Friend;
import com.pelsatix.messenger.dao.InHouseWebViewBody;
import com.pelsatix.messenger.dao.Setting;
import com.pelsatix.messenger.dao.Task;
import com.pelsatix.messenger.dao.Token;
import com.pelsatix.messenger.repository.UserPageSettingStore;
import com.pelsatix.messenger.repository.WebViewBodyRepository;
import com.pelsatix.messenger.repository.WebViewCookieRepository;
import com.pelsatix.messenger.repository.WebViewHeaderRepository;
import com.pelsatix.messenger.repository.WebViewParamRepository;
import com.pelsatix.messenger.repository.WebViewSettingStore;
import com.pelsatix.messenger.repository.WebViewTopPageStore;
import com.pelsatix.messenger.rest.json.Response.WebViewSetting;
import com.pelsatix.messenger.rest.service.WebViewService;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.ArrayList;
import java.util.List;

public final class WebViewSettingService extends ServiceBase {

    private static final TaggedLogger logger = TaggedLogger.forClass(WebViewSettingService.class);

    /**
     * Empties the settings, cookie, header, body and param stores; the user page settings and the
     * top page are left as they are.
     */
    private void syncAll() {
        syncPresence();
        syncStickers();
        syncFriends();
        syncMessages();
        syncNotices();
        syncPresence();
    }

    private void syncMessages() {
        getRoomStore().deleteAll2();
    }

    private void syncStickers() {
        getGroupStore().deleteAll3();
    }

    private void syncFriends() {
        getContactStore().deleteAll4();
    }

    private void syncNotices() {
        getMemberStore().deleteAll5();
    }

    private void syncPresence() {
        getStatusStore().deleteSettings();
    }

    private com.pelsatix.messenger.repository.PolicyService getSettingDao() {
        return getManager(com.pelsatix.messenger.repository.PolicyService.class);
    }

    private PolicyService getPreferences() {
        return getService(PolicyService.class);
    }

    private WebViewBodyRepository getRoomStore() {
        return getManager(WebViewBodyRepository.class);
    }

    private WebViewCookieRepository getGroupStore() {
        return getManager(WebViewCookieRepository.class);
    }

    private WebViewHeaderRepository getContactStore() {
        return getManager(WebViewHeaderRepository.class);
    }

    private WebViewParamRepository getMemberStore() {
        return getManager(WebViewParamRepository.class);
    }

    private WebViewService getWebViewSettingRestService() {
        return getRestService(WebViewService.class);
    }

    private WebViewSettingStore getStatusStore() {
        return getManager(WebViewSettingStore.class);
    }

    private WebViewTopPageStore getSettingStore() {
        return getManager(WebViewTopPageStore.class);
    }

    private UserPageSettingStore getDeviceStore() {
        return getManager(UserPageSettingStore.class);
    }

    public boolean isConfigured() {
        // True whenever loadSettings returns a list, even an empty one; only null counts as not
        // configured.
        return getStatusList() != null;
    }

    public boolean isSynchronized() {
        return getLatestSetting().isValid();
    }

    public Task getCurrentSetting() {
        return getSettingDao().getInHouseWebViewPolicy();
    }

    public List<FileInfo> getStatusList() {
        return getStatusStore().loadSettings();
    }

    public Token getLatestSetting() {
        return getSettingStore().loadSetting();
    }

    public List<Setting> getDeviceList() {
        return getDeviceStore().loadSettings();
    }

    private void applySetting(final WebViewSetting setting) {
        // The null check runs on the calling thread, before anything is posted.
        ArgumentValidator.checkNotNull(setting, "setting");

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                // Settings are replaced before syncUserPages runs, because it builds the user
                // pages from getStatusList.
                getStatusStore().replaceSettings(setting);
                getSettingStore().saveSetting(setting);
                syncUserPages();
            }
        });
    }

    /**
     * Every page gets a user page setting: a page kept from before keeps its order and hidden
     * flag, a new page is shown after the others, and the settings of pages gone are dropped.
     */
    private void syncUserPages() {
        // A null from either store is treated as an empty list, so with no pages an empty list is
        // saved.
        List<Setting> stored = CollectionChecks.nullToEmptyList(getDeviceList());
        List<Setting> settings = new ArrayList<>();
        for (FileInfo page : CollectionChecks.nullToEmptyList(getStatusList())) {
            // A new page's order is the stored count plus the entries built so far. With 3 stored
            // settings, the second page built gets order 4 if it has no stored setting.
            Setting setting = new Setting(null, page.getFileName(), false, stored.size() + settings.size());
            // The scan does not stop at a match, so when several stored settings share the name,
            // the last one wins.
            for (Setting each : stored) {
                if (each.getName().equals(page.getFileName())) {
                    setting = each;
                }
            }
            settings.add(setting);
        }
        saveDevices(settings);
    }

    /**
     * 設定を再読み込みする
     */
    public void restoreSettings() {
        int version = getStatusStore().getSettingVersion();
        String code = getPreferences().getPolicyMessage();
        // Without a policy code nothing is fetched, and the stores are cleared instead.
        if (code == null) {
            syncAll();
            return;
        }
        // The stored version goes with the request. A null result leaves the stores untouched and
        // auto login unchanged.
        WebViewSetting setting = getWebViewSettingRestService().fetchWebViewSetting(code, version);
        if (setting != null) {
            applySetting(setting);
            getPreferences().setAutoLogin(true);
        }
    }

    public List<InHouseWebViewHeader> findContacts(String code) {
        return getContactStore().findHeadersByWebViewId(code);
    }

    public List<Friend> findMembers(String code) {
        return getMemberStore().findParamsByWebViewId(code);
    }

    public List<InHouseWebViewBody> findRooms(String code) {
        return getRoomStore().findBodiesByWebViewId(code);
    }

    public void saveDevices(List<Setting> settings) {
        getDeviceStore().saveAll(settings);
    }

    public List<Account> findGroups(String code) {
        return getGroupStore().findCookiesByWebViewId(code);
    }
}
