package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.MessageRecord;
import com.pelsatix.messenger.dao.ProfileDao;
import com.pelsatix.messenger.rest.json.Response.BelongTo;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * One PROFILE row per jid. MessageRecord holds it in column order: body is the jid, subject the
 * user id, sender the name, recipient the kana, media path the comment, status the version,
 * timestamp and attachment the organization id and title, read the bot flag, starred the
 * need-update flag and retry count the type.
 */
public class ProfileRepository extends BaseService {

    private ProfileDao profileDao() {
        return getSession().getProfileDao();
    }

    public MessageRecord findByJid(String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");

        QueryBuilder<MessageRecord> builder = profileDao().queryBuilder();
        builder.where(ProfileDao.Properties.Jid.eq(jid));
        return builder.unique();
    }

    public void save(MessageRecord profile) {
        ArgumentValidator.checkNotNull(profile, "profile");
        profileDao().insertOrReplace(profile);
    }

    /**
     * Writes the fetched profile over the stored row for its jid, and clears the need-update flag.
     * The organization comes from the first belongTo entry, if any.
     */
    public MessageRecord upsertProfile(Profile profile) {
        ArgumentValidator.checkNotNull(profile, "profile");

        MessageRecord entry = findByJid(profile.getJid());
        if (entry == null) {
            entry = new MessageRecord();
            entry.setBody(profile.getJid());
        }
        entry.setSubject(profile.getId());
        entry.setSender(profile.getName());
        entry.setRecipient(profile.getKana());
        entry.setMediaPath(profile.getComment());
        entry.setStatus(profile.getVersion());
        BelongTo belongTo = CollectionChecks.isEmpty(profile.getBelongTo()) ? null : profile.getBelongTo().get(0);
        entry.setTimestamp(belongTo != null ? belongTo.getOrgId() : null);
        entry.setAttachment(belongTo != null ? belongTo.getTitle() : null);
        entry.setRead(profile.isBot());
        entry.setStarred(false);
        entry.setRetryCount(profile.getType());
        profileDao().insertOrReplace(entry);
        return entry;
    }
}
