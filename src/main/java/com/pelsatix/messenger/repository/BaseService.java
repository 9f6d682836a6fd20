/*
 * Serves as the base for repository services: initialize stores the RepositoryContext, and the
 * session and service helpers read through it, so they fail until initialize has run.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.DaoSession;

public class BaseService implements RepositoryInitializer {

    private RepositoryContext context;

    @Override
    public void initialize(RepositoryContext context) {

        this.context = context;
    }

    protected final DaoSession getSession() {

        // The session is resolved on each call rather than cached, so it follows the context's
        // current account.
        return context.getCurrentAccount();
    }

    protected final <T extends RepositoryInitializer> T getService(Class<T> type) {

        return context.getComponent(type);
    }

    protected final RepositoryContext getContext() {

        return context;
    }
}
