package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.InHouseWebViewTopPageSettingDao;
import com.pelsatix.messenger.dao.Token;
import com.pelsatix.messenger.rest.json.Response.WebViewSetting;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.List;

public class WebViewTopPageStore extends BaseService {

    private InHouseWebViewTopPageSettingDao topPageDao() {
        return getSession().getInHouseWebViewTopPageSettingDao();
    }

    /**
     * Save top page
     */
    public void saveSetting(WebViewSetting webViewSetting) {
        // Reuses the stored row when there is one, so the DAO's save updates it by its key; loadSetting
        // only ever reads back the first row.
        Token entity = loadSetting();
        if (entity == null) entity = new Token();
        entity.setValid(webViewSetting.getIsPortalFormat());
        entity.setValue(webViewSetting.getBannerId());
        topPageDao().save(entity);
    }

    /**
     * Returns the first stored row, or null when the table holds none.
     */
    public Token loadSetting() {
        List<Token> list = topPageDao().loadAll();
        if (CollectionChecks.isEmpty(list)) return null;
        return list.get(0);
    }

}
