/*
 * Holds one sign-in record, a resource and a referer, in its own table. saveSignIn updates the
 * first stored row that loadSignIn finds, or a new entity when there is none, writes it with
 * insertOrReplace and returns that entity.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.LomSettingDao;
import com.pelsatix.messenger.dao.Member;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.List;

public class LomSettingStore extends BaseService {

    private LomSettingDao lomDao() {
        return getSession().getLomSettingDao();
    }

    /**
     * Saves the sign-in resource and referer.
     *
     * @param signInResource SignIn resource.
     * @param referer Referer.
     */
    public Member saveSignIn(String signInResource, String referer) {
        ArgumentValidator.checkNotNull(signInResource, "signInResource");
        ArgumentValidator.checkNotNull(referer, "referer");

        // Loading the existing row first lets insertOrReplace overwrite it rather than add another
        // row that loadSignIn would not see.
        Member entry = loadSignIn();
        if (entry == null) {
            entry = new Member();
        }
        entry.setName(signInResource);
        entry.setStatus(referer);
        lomDao().insertOrReplace(entry);

        return entry;
    }

    public Member loadSignIn() {
        List<Member> list = lomDao().loadAll();
        // Null when CollectionChecks reports the list empty, otherwise the first row of loadAll.
        return CollectionChecks.isEmpty(list) ? null : list.get(0);
    }

}
