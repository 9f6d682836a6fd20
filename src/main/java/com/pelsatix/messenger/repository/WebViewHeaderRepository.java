/*
 * Stores header rows for in-house web views through InHouseWebViewHeaderDao. It lists the rows
 * matching a web view id, deletes every row, or inserts a blank header immediately and returns it
 * to the caller.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.InHouseWebViewHeader;
import com.pelsatix.messenger.dao.InHouseWebViewHeaderDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

public class WebViewHeaderRepository extends BaseService {

    private InHouseWebViewHeaderDao getHeaderDao() {
        return getSession().getInHouseWebViewHeaderDao();
    }

    public List<InHouseWebViewHeader> findHeadersByWebViewId(String webViewId) {
        checkNotNull(webViewId, "webViewId");
        QueryBuilder<InHouseWebViewHeader> qb = getHeaderDao().queryBuilder();
        qb.where(InHouseWebViewHeaderDao.Properties.WebViewId.eq(webViewId));
        return qb.list();
    }

    public void deleteAll4() {
        getHeaderDao().deleteAll();
    }

    public InHouseWebViewHeader createHeader() {
        InHouseWebViewHeader header = new InHouseWebViewHeader();
        // Persists the entity before any field is set, so later changes by the caller are not part
        // of this write.
        getHeaderDao().insertOrReplace(header);
        return header;
    }

}
