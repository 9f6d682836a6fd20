/*
 * Stores parameter rows (Friend entities) for in-house web views through InHouseWebViewParamDao.
 * It lists the rows of one web view id, clears the table, or persists a blank row immediately for
 * the caller.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Friend;
import com.pelsatix.messenger.dao.InHouseWebViewParamDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

public class WebViewParamRepository extends BaseService {

    private InHouseWebViewParamDao getParamDao() {
        return getSession().getInHouseWebViewParamDao();
    }

    public List<Friend> findParamsByWebViewId(String webViewId) {
        checkNotNull(webViewId, "webViewId");
        QueryBuilder<Friend> qb = getParamDao().queryBuilder();
        qb.where(InHouseWebViewParamDao.Properties.WebViewId.eq(webViewId));
        return qb.list();
    }

    public void deleteAll5() {
        getParamDao().deleteAll();
    }

    public Friend createParam() {
        Friend param = new Friend();
        // Written while empty; values set afterwards need a separate save.
        getParamDao().insertOrReplace(param);
        return param;
    }

}
