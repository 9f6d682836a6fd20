/*
 * Keeps a message's carousel panels through the session's CarouselPanelDao and hands each panel's
 * action to CarouselActionRepository. saveAll deletes the message's old panels and actions before
 * inserting the new ones. findPanels reads the panels back sorted by their database id.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.CarouselPanelDao;
import com.pelsatix.messenger.dao.CarouselPanelRecord;
import com.pelsatix.messenger.rest.json.Response.CarouselPanel;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * The carousel panels of a message, in the order they came, each with its action in
 * CarouselActionRepository.
 */
public class CarouselPanelRepository extends BaseService {

    private CarouselPanelDao panelDao() {
        return getSession().getCarouselPanelDao();
    }

    private CarouselActionRepository getActionStore() {
        return getService(CarouselActionRepository.class);
    }

    public List<CarouselPanelRecord> findPanels(String messageId) {
        ArgumentValidator.checkNotNull(messageId, "stanzaId");
        QueryBuilder<CarouselPanelRecord> builder = panelDao().queryBuilder();
        builder.where(CarouselPanelDao.Properties.MessageId.eq(messageId));
        // The panels come back in the order of their ids, which saveAll leaves to the database by
        // inserting each panel with a null id.
        builder.orderAsc(CarouselPanelDao.Properties.Id);
        return builder.list();
    }

    /**
     * Replaces the message's panels and their actions with the given ones.
     */
    public void saveAll(String messageId, List<CarouselPanel> panels) {
        // panels is checked first and findPanels checks messageId, so a null argument fails before
        // anything is deleted.
        ArgumentValidator.checkNotNull(panels, "panels");
        panelDao().deleteInTx(findPanels(messageId));
        getActionStore().deleteActions(messageId);
        for (CarouselPanel panel : panels) {
            panelDao().insert(new CarouselPanelRecord(null, messageId, panel.getPanelId(), panel.getBody(),
                    panel.getType(), panel.getImageUrl(), panel.getTitle()));
            // A panel without an action gets no action row; for example, three panels where the
            // second lacks an action store three panels and two actions.
            if (panel.getAction() != null) {
                getActionStore().saveAction(messageId, panel.getPanelId(), panel.getAction());
            }
        }
    }
}
