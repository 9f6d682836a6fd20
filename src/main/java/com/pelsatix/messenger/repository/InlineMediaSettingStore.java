/*
 * Stores the image and video inline-media flags and a joined exception-word string as one row.
 * saveSettings reads back the first stored row through loadSettings, updates it or starts a new
 * entity, and writes it with insertOrReplace.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.FriendEntry;
import com.pelsatix.messenger.dao.InlineMediaSettingDao;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.List;

public class InlineMediaSettingStore extends BaseService {

    private InlineMediaSettingDao settingDao() {
        return getSession().getInlineMediaSettingDao();
    }

    /**
     * Save inline media setting
     */
    public void saveSettings(boolean imageSetting, boolean videoSetting, String joinedExceptionWords) {
        ArgumentValidator.checkNotNull(joinedExceptionWords, "joinedExceptionWords");

        // Reusing the loaded row keeps its key, so the save updates that row instead of adding a
        // second one that loadSettings would not return.
        FriendEntry entity = loadSettings();
        if (entity == null) {
            entity = new FriendEntry();
        }

        entity.setBlocked(imageSetting);
        entity.setFavorite(videoSetting);
        entity.setNickname(joinedExceptionWords);
        settingDao().insertOrReplace(entity);
    }

    public FriendEntry loadSettings() {
        List<FriendEntry> list = settingDao().loadAll();
        // Only the first row of loadAll counts; a null or empty list gives null.
        if (list != null && list.size() > 0) return list.get(0);
        return null;
    }
}
