package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.DaoSession;

/**
 * What the stores and repositories get from the app's component: the DaoSession of the account
 * signed in now, and the other stores.
 */
public interface RepositoryContext {

    DaoSession getCurrentAccount();

    <T extends RepositoryInitializer> T getComponent(Class<T> type);
}
