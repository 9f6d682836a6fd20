/*
 * Keeps the user-page setting rows as one whole set. saveAll empties the table and inserts the
 * given rows, and loadSettings returns them all, or null when there are none.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.InHouseWebViewUserPageSettingDao;
import com.pelsatix.messenger.dao.Setting;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.List;

public class UserPageSettingStore extends BaseService {

    private InHouseWebViewUserPageSettingDao userPageDao() {
        return getSession().getInHouseWebViewUserPageSettingDao();
    }

    /**
     * Save or update user setting value to DB.
     */
    public void saveAll(List<Setting> setting) {
        // Clearing first drops rows that are missing from the new list, so the table holds exactly
        // the given settings.
        clear();
        for (Setting data : setting) {
            userPageDao().insertOrReplace(data);
        }
    }

    public void clear() {
        userPageDao().deleteAll();
    }

    public List<Setting> loadSettings() {
        List<Setting> list = userPageDao().loadAll();
        // An empty table gives null rather than an empty list.
        if (CollectionChecks.isEmpty(list)) return null;
        return list;
    }

}
