package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Account;
import com.pelsatix.messenger.dao.DaoSession;
import com.pelsatix.messenger.dao.InHouseWebViewHeader;
import com.pelsatix.messenger.dao.FileInfo;
import com.pelsatix.messenger.dao.Friend;
import com.pelsatix.messenger.dao.InHouseWebViewBody;
import com.pelsatix.messenger.rest.json.Response.WebViewBodyData;
import com.pelsatix.messenger.rest.json.Response.WebViewCookieData;
import com.pelsatix.messenger.rest.json.Response.WebViewHeaderData;
import com.pelsatix.messenger.rest.json.Response.WebViewParamData;
import com.pelsatix.messenger.rest.json.Response.WebViewSetting;
import com.pelsatix.messenger.rest.json.Response.WebViewSettingData;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.List;

/**
 * The in-house web view settings, one row per web view id, with their headers, cookies, body and
 * query parameters in the four child tables. The server's version of the set is kept in
 * CacheVersionStore under "WebViewSetting". FileInfo holds a setting in column order: file name
 * is the web view id, mime type the home url, path the title, size the method and checksum the
 * icon id.
 */
public class WebViewSettingStore extends VersionedService {

    public WebViewSettingStore() {
        super("WebViewSetting");
    }

    /**
     * Returns null, not an empty list, when nothing is stored.
     */
    public List<FileInfo> loadSettings() {
        List<FileInfo> list = getSession().getInHouseWebViewSettingDao().loadAll();
        if (CollectionChecks.isEmpty(list)) return null;
        return list;
    }

    public void deleteSettings() {
        getSession().getInHouseWebViewSettingDao().deleteAll();
    }

    /**
     * The stored version, or -1 when none is stored.
     */
    public int getSettingVersion() {
        return getVersion();
    }

    /**
     * Replaces every setting and child row with the given set, and stores its version.
     */
    public void replaceSettings(WebViewSetting setting) {
        ArgumentValidator.checkNotNull(setting, "setting");

        DaoSession session = getSession();
        deleteSettings();
        session.getInHouseWebViewHeaderDao().deleteAll();
        session.getInHouseWebViewCookieDao().deleteAll();
        session.getInHouseWebViewBodyDao().deleteAll();
        session.getInHouseWebViewParamDao().deleteAll();

        List<WebViewSettingData> settings = CollectionChecks.nullToEmptyList(setting.getSettings());
        for (WebViewSettingData data : settings) {
            String webViewId = data.getWebViewId();
            session.getInHouseWebViewSettingDao().insert(new FileInfo(null, webViewId, data.getHomeUrl(),
                    data.getTitle(), data.getMethod(), data.getIconId()));
            for (WebViewHeaderData header : CollectionChecks.nullToEmptyList(data.getHeaders())) {
                InHouseWebViewHeader row = new InHouseWebViewHeader();
                row.setName(webViewId);
                row.setPushToken(header.getKey());
                row.setModel(header.getValue());
                row.setEnabled(header.isDefined());
                session.getInHouseWebViewHeaderDao().insert(row);
            }
            for (WebViewCookieData cookie : CollectionChecks.nullToEmptyList(data.getCookies())) {
                Account row = new Account();
                row.setUsername(webViewId);
                row.setToken(cookie.getKey());
                row.setPhone(cookie.getValue());
                row.setActive(cookie.isDefined());
                session.getInHouseWebViewCookieDao().insert(row);
            }
            for (WebViewBodyData body : CollectionChecks.nullToEmptyList(data.getBodyParams())) {
                InHouseWebViewBody row = new InHouseWebViewBody();
                row.setNickname(webViewId);
                row.setEmail(body.getKey());
                row.setAvatarUrl(body.getValue());
                row.setVerified(body.isDefined());
                session.getInHouseWebViewBodyDao().insert(row);
            }
            for (WebViewParamData param : CollectionChecks.nullToEmptyList(data.getQueryParams())) {
                Friend row = new Friend();
                row.setNickname(webViewId);
                row.setRemark(param.getKey());
                row.setPhone(param.getValue());
                row.setBlocked(param.isDefined());
                session.getInHouseWebViewParamDao().insert(row);
            }
        }
        setVersion(setting.getVersion());
    }
}
