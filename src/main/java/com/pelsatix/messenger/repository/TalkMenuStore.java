/*
 * Stores the menus of a talk, flattened to one row per menu action under the talk jid.
 * replaceMenus deletes every row that findMenus returns for the jid and inserts a row for each
 * action of each menu, copying the menu's title and order onto each. findMenus reads the rows back
 * sorted by menu order and then by action order.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Profile3;
import com.pelsatix.messenger.dao.TalkMenuDao;
import com.pelsatix.messenger.rest.json.Response.User;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.StringUtils;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class TalkMenuStore extends BaseService {

    private TalkMenuDao menuDao() {
        return getSession().getTalkMenuDao();
    }

    /**
     * Replace talk menu data. (Delete old data, insert new data)
     *
     * @param menuList TalkMenuList
     */
    public List<User.TalkMenu> replaceMenus(String jid, List<User.TalkMenu> menuList) {
        ArgumentValidator.checkNotNull(menuList, "menuList");
        ArgumentValidator.checkNotNull(jid, "jid");

        // Old rows go before the inserts so that only menuList's actions remain stored for the
        // jid.
        List<Profile3> menus = findMenus(jid);
        if (!menus.isEmpty()) {
            // delete old data.
            for (Profile3 menu : menus) {
                deleteMenu(menu);
            }
        }

        // insert new data
        for (User.TalkMenu talkMenu : menuList) {
            // A menu with no actions adds no row, so nothing of it is stored; e.g. two menus with
            // 3 and 0 actions give 3 rows.
            for (User.TalkMenuAction action : talkMenu.getActions()) {
                Profile3 entry = new Profile3();
                entry.setName(jid);
                entry.setPhone(talkMenu.getTitle());
                entry.setSortOrder(talkMenu.getOrder());
                entry.setEmail(action.getType());
                entry.setAddress(action.getLabel());
                entry.setCity(action.getValue());
                entry.setRegion(action.getIcon());
                entry.setPostalCode(action.getHint());
                entry.setRevision(action.getOrder());

                // Token and data are set only when non-empty; otherwise the new entity keeps its
                // defaults for them.
                if (StringUtils.isNotEmpty(action.getToken())) {
                    entry.setCountry(action.getToken());
                }
                if (StringUtils.isNotEmpty(action.getData())) {
                    entry.setWebsite(action.getData());
                }
                menuDao().insertOrReplace(entry);
            }
        }

        // The input list is returned as given, not the stored rows.
        return menuList;
    }

    /**
     * Find all talk menu data by Jid
     */
    public List<Profile3> findMenus(String jid) {
        ArgumentValidator.checkNotNull(jid, "jid");
        QueryBuilder<Profile3> builder = menuDao().queryBuilder();
        // Sorting by title order and then action order rebuilds the menu layout from the flat
        // rows.
        builder.where(TalkMenuDao.Properties.jid.eq(jid))
                .orderAsc(TalkMenuDao.Properties.titleOrder)
                .orderAsc(TalkMenuDao.Properties.actionOrder);
        return builder.list();
    }

    private void deleteMenu(Profile3 entry) {
        menuDao().delete(entry);
    }
}
