package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.InHouseWebViewBodyDao;
import com.pelsatix.messenger.dao.Profile4;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

/**
 * Stores body rows for in-app web views, looked up by web view id.
 */
public class WebViewBodyRepository extends BaseService {

    private InHouseWebViewBodyDao getBodyDao() {
        return getSession().getInHouseWebViewBodyDao();
    }

    public List<Profile4> findBodiesByWebViewId(String webViewId) {
        checkNotNull(webViewId, "webViewId");
        QueryBuilder<Profile4> qb = getBodyDao().queryBuilder();
        qb.where(InHouseWebViewBodyDao.Properties.WebViewId.eq(webViewId));
        return qb.list();
    }

    public void deleteAll2() {
        getBodyDao().deleteAll();
    }

    /**
     * The row is inserted before any field is set, so it exists in the table as soon as this
     * returns.
     */
    public Profile4 createBody() {
        Profile4 body = new Profile4();
        getBodyDao().insertOrReplace(body);
        return body;
    }

}
