/*
 * Persists the mentions of a message as one row per mentioned jid, tagged with the message id.
 * replaceMentions deletes every row that findMentions returns for the message and then inserts one
 * row per incoming mention. hasMention reads the same rows to decide whether a message mentions a
 * given jid.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.MentionDao;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.rest.json.Response.Mention;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.springframework.util.CollectionUtils;

public class MentionStore extends BaseService {

    private static final TaggedLogger LOG = TaggedLogger.forClass(MentionStore.class);

    private QueryBuilder<Person> mentionQuery() {
        return mentionDao().queryBuilder();
    }

    private MentionDao mentionDao() {
        return getSession().getMentionDao();
    }

    /**
     * Replace mention data. (Delete all old data, insert new data.)
     *
     * @param messageId Message Id
     * @param mentions  Mention list data
     */
    public void replaceMentions(String messageId, List<Mention> mentions) {
        // find old mentions
        List<Person> oldMentions = findMentions(messageId);

        // delete old mention
        if (!CollectionUtils.isEmpty(oldMentions)) {
            // Old rows are deleted one by one before any insert, so a mention missing from the new
            // list does not survive.
            for (Person person : oldMentions) {
                deleteMention(person);
            }
        }

        // insert new mentions
        for (Mention mention : mentions) {
            // Each mention becomes a new entity holding the message id, the mention's jid and its
            // name; an empty list leaves the message with no rows.
            Person person = new Person();
            person.setName(messageId);
            person.setPhone(mention.getJid());
            person.setAddress(mention.getName());
            mentionDao().insertOrReplace(person);
        }
    }

    public List<Person> findMentions(String messageId) {
        ArgumentValidator.checkNotNull(messageId, "messageId");

        QueryBuilder<Person> builder = mentionQuery();
        // Matches on the messageId property; greenDAO's list returns an empty list, not null, when
        // nothing matches.
        builder.where(MentionDao.Properties.messageId.eq(messageId));
        return builder.list();
    }

    public boolean hasMention(String messageId, String jid) {
        ArgumentValidator.checkNotNull(messageId, "messageId");

        QueryBuilder<Person> builder = mentionQuery();
        builder.where(MentionDao.Properties.messageId.eq(messageId));

        List<Person> mentions = builder.list();
        // No stored rows for the message means no mention.
        if (CollectionUtils.isEmpty(mentions)) {
            return false;
        }
        for (Person mention : mentions) {
            if (jid.equals(mention.getPhone())
                    || mention.getPhone().contains("@muc")) {
                return true;
            }
        }
        return false;
    }

    private void deleteMention(Person mention) {
        mentionDao().delete(mention);
    }
}
