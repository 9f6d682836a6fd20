/*
 * Stores and looks up carousel panel actions through the session's CarouselActionDao, one row per
 * panel id, each also recording its message id. CarouselPanelRepository.saveAll calls
 * deleteActions and then saveAction for each panel, so a message's actions are replaced together
 * with its panels.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.CarouselAction;
import com.pelsatix.messenger.dao.CarouselActionDao;
import com.pelsatix.messenger.rest.json.Response.MessageAction;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * The action of each carousel panel, one row per panel id.
 */
public class CarouselActionRepository extends BaseService {

    private CarouselActionDao actionDao() {
        return getSession().getCarouselActionDao();
    }

    /**
     * With panelId null this returns every action of the message; otherwise both conditions apply
     * together. A null messageId fails the check before any query runs.
     */
    public List<CarouselAction> findActions(String messageId, String panelId) {
        ArgumentValidator.checkNotNull(messageId, "stanzaId");
        QueryBuilder<CarouselAction> builder = actionDao().queryBuilder();
        builder.where(CarouselActionDao.Properties.MessageId.eq(messageId));
        if (panelId != null) {
            builder.where(CarouselActionDao.Properties.PanelId.eq(panelId));
        }
        return builder.list();
    }

    /**
     * The action stored for one panel, or null when that panel has none.
     */
    public CarouselAction findByPanelId(String panelId) {
        ArgumentValidator.checkNotNull(panelId, "panelId");
        // load looks the row up by its key, the panel id.
        return actionDao().load(panelId);
    }

    public void saveAction(String messageId, String panelId, MessageAction action) {
        ArgumentValidator.checkNotNull(messageId, "stanzaId");
        ArgumentValidator.checkNotNull(panelId, "panelId");
        ArgumentValidator.checkNotNull(action, "action");
        // insertOrReplace writes over any row already stored for the same panel id, even one saved
        // under another message id.
        actionDao().insertOrReplace(new CarouselAction(panelId, messageId, action.getType(), action.getMode(),
                action.getValue(), action.getLabel(), action.getHint(), action.getToken(), action.getData(),
                action.getMin(), action.getMax(), action.getInit()));
    }

    public void deleteActions(String messageId) {
        // findActions checks messageId, so a null fails before anything is deleted; a message with
        // no actions deletes nothing.
        actionDao().deleteInTx(findActions(messageId, null));
    }
}
