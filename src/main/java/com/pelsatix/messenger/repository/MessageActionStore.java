/*
 * Stores the actions attached to a message, optionally scoped to a panel id, as rows tagged with
 * the message id. findActions builds the query with or without the panel condition, and findAction
 * and saveActions reuse it with a null panel. replaceActions deletes the matching rows before
 * inserting one row per incoming action.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.MessageActionDao;
import com.pelsatix.messenger.rest.json.Response.MessageAction;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class MessageActionStore extends BaseService {

    private MessageActionDao actionDao() {
        return getSession().getMessageActionDao();
    }

    public List<ContactCard> findActions(String messageId, String panelId) {
        ArgumentValidator.checkNotNull(messageId, "stanzaId");

        QueryBuilder<ContactCard> builder = actionDao().queryBuilder();
        WhereCondition condition = MessageActionDao.Properties.messageId.eq(messageId);
        // A null panel id matches every action of the message whatever its panel; otherwise both
        // conditions must hold, since where joins several conditions with AND.
        if (panelId == null) {
            builder.where(condition);
        } else {
            builder.where(condition, MessageActionDao.Properties.panelId.eq(panelId));
        }
        return builder.list();
    }

    /**
     * The first stored action of the message, or null when it has none.
     */
    public ContactCard findAction(String messageId) {
        List<ContactCard> actions = findActions(messageId, null);
        return actions.isEmpty() ? null : actions.get(0);
    }

    /**
     * Save or update message-action.
     */
    public void saveActions(String messageId, List<MessageAction> messageActions) {
        // With a null panel id the delete step removes all of the message's actions, including
        // those stored under a panel, while the new rows are stored with a null panel.
        replaceActions(messageId, null, messageActions);
    }

    /**
     * Replace actions data. (Delete all old data, insert new data.)
     *
     * @param messageId      Message id
     * @param messageActions Action lists
     */
    public void replaceActions(String messageId, String panelId, List<MessageAction> messageActions) {
        // find old data
        List<ContactCard> oldActions = findActions(messageId, panelId);

        // delete old data
        if (!oldActions.isEmpty()) {
            // Old rows are deleted before the inserts so the stored set for this message and panel
            // matches messageActions.
            for (ContactCard action : oldActions) {
                deleteAction(action);
            }
        }

        // insert new data
        for (MessageAction messageAction : messageActions) {
            // Every field of the incoming action is copied onto a new entity, together with the
            // message id and panel id that later findActions calls filter on.
            ContactCard entry = new ContactCard();
            entry.setFirstName(messageId);
            entry.setNote(panelId);
            entry.setLastName(messageAction.getType());
            entry.setCompany(messageAction.getMode());
            entry.setDisplayName(messageAction.getLabel());
            entry.setDepartment(messageAction.getValue());
            entry.setJobTitle(messageAction.getStyle());
            entry.setStreet(messageAction.getHint());
            entry.setCity(messageAction.getToken());
            entry.setRegion(messageAction.getData());
            entry.setCountry(messageAction.getMin());
            entry.setPostalCode(messageAction.getMax());
            entry.setWebsite(messageAction.getInit());
            actionDao().insertOrReplace(entry);
        }
    }

    private void deleteAction(ContactCard action) {
        actionDao().delete(action);
    }
}
