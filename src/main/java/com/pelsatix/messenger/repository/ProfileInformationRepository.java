package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Conversation3;
import com.pelsatix.messenger.dao.ProfileInformationDao;
import com.pelsatix.messenger.rest.json.Response.ProfileInformation;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * The information items of each profile, several rows per jid. Conversation3 holds them in column
 * order: title is the jid, last message the key, peer oid the Japanese name, preview the English
 * name, draft the value, unread count the order, avatar url the kind, pinned the visible flag and
 * muted the editable flag.
 */
public class ProfileInformationRepository extends BaseService {

    private ProfileInformationDao informationDao() {
        return getSession().getProfileInformationDao();
    }

    /**
     * Items in their display order.
     */
    public List<Conversation3> listByJid(String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");

        QueryBuilder<Conversation3> builder = informationDao().queryBuilder();
        builder.where(ProfileInformationDao.Properties.jid.eq(jid));
        builder.orderAsc(ProfileInformationDao.Properties.order);
        return builder.list();
    }

    public void saveInformation(ProfileInformation information, String jid) {
        ArgumentValidator.checkNotNull(information, "information");
        ArgumentValidator.checkNotNull(jid, "jid");

        Conversation3 entry = new Conversation3();
        entry.setTitle(jid);
        entry.setLastMessage(information.getKey());
        entry.setPeerOid(information.getName_jp());
        entry.setPreview(information.getName_en());
        entry.setDraft(information.getValue());
        entry.setUnreadCount(information.getOrder());
        entry.setAvatarUrl(information.getKind());
        entry.setPinned(information.isVisible());
        entry.setMuted(information.isEditable());
        informationDao().insert(entry);
    }

    public void deleteByJid(String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");

        informationDao().deleteInTx(listByJid(jid));
    }
}
