/*
 * Stores body rows for in-house web views through InHouseWebViewBodyDao. It can list the rows of
 * one web view id, wipe the whole table, or create an empty row that is persisted at once so the
 * caller gets a stored entity to fill in.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.InHouseWebViewBodyDao;
import com.pelsatix.messenger.dao.InHouseWebViewBody;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

public class WebViewBodyRepository extends BaseService {

    private InHouseWebViewBodyDao getBodyDao() {
        return getSession().getInHouseWebViewBodyDao();
    }

    public List<InHouseWebViewBody> findBodiesByWebViewId(String webViewId) {
        checkNotNull(webViewId, "webViewId");
        QueryBuilder<InHouseWebViewBody> qb = getBodyDao().queryBuilder();
        qb.where(InHouseWebViewBodyDao.Properties.WebViewId.eq(webViewId));
        return qb.list();
    }

    public void deleteAll2() {
        getBodyDao().deleteAll();
    }

    public InHouseWebViewBody createBody() {
        InHouseWebViewBody body = new InHouseWebViewBody();
        // Inserted before any field is set; values the caller sets afterwards are not saved by
        // this call.
        getBodyDao().insertOrReplace(body);
        return body;
    }

}
