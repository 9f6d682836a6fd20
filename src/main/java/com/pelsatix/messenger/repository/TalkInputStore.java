/*
 * Keeps the unsent input text of each talk, one row per talk jid. saveInput writes a new entity
 * with insertOrReplace and findInput reads it back by jid. The two delete methods remove either a
 * row found by jid or one the caller already holds.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.GroupSetting;
import com.pelsatix.messenger.dao.TalkInputDao;
import com.pelsatix.messenger.util.ArgumentValidator;

import org.greenrobot.greendao.query.QueryBuilder;

public class TalkInputStore extends BaseService {

    private TalkInputDao inputDao() {
        return getSession().getTalkInputDao();
    }

    /**
     * Save input value
     */
    public void saveInput(String talkJid, String input) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(input, "input");

        // No lookup comes before the write, so whether an earlier row for this jid is replaced
        // depends on the entity's primary key.
        GroupSetting entity = new GroupSetting();
        entity.setName(talkJid);
        entity.setDescription(input);

        inputDao().insertOrReplace(entity);
    }

    public GroupSetting findInput(String talkJid) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");

        QueryBuilder<GroupSetting> builder = inputDao().queryBuilder();
        builder.where(TalkInputDao.Properties.talkJid.eq(talkJid));
        // Null when the talk has no stored input; unique throws if several rows share the jid.
        return builder.unique();
    }

    public void deleteInputByJid(String talkJid) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        GroupSetting setting = findInput(talkJid);
        if (setting != null) {
            inputDao().delete(setting);
        }
    }

    public void deleteInput(GroupSetting setting) {
        // A null setting is ignored, so findInput's result can be passed in directly.
        if (setting != null) {
            inputDao().delete(setting);
        }
    }
}
