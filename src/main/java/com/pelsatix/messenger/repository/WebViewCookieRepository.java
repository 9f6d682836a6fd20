/*
 * Stores cookie rows (Account entities) for in-house web views through InHouseWebViewCookieDao. It
 * lists the rows of one web view id, wipes the table, or persists a blank row at once for the
 * caller to fill.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Account;
import com.pelsatix.messenger.dao.InHouseWebViewCookieDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

public class WebViewCookieRepository extends BaseService {

    private InHouseWebViewCookieDao getCookieDao() {
        return getSession().getInHouseWebViewCookieDao();
    }

    public List<Account> findCookiesByWebViewId(String webViewId) {
        checkNotNull(webViewId, "webViewId");
        QueryBuilder<Account> qb = getCookieDao().queryBuilder();
        qb.where(InHouseWebViewCookieDao.Properties.WebViewId.eq(webViewId));
        return qb.list();
    }

    public void deleteAll3() {
        getCookieDao().deleteAll();
    }

    public Account createCookie() {
        Account cookie = new Account();
        // The row is written while still empty; fields set later need another save.
        getCookieDao().insertOrReplace(cookie);
        return cookie;
    }

}
