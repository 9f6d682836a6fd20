package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.DaoSession;

import org.greenrobot.greendao.database.Database;

/**
 * What the stores and repositories get from the app's component: the DaoSession of the account
 * signed in now, its database and jid, and the other stores.
 */
public interface RepositoryContext {

    DaoSession getCurrentAccount();

    Database getDatabase();

    String getJid();

    <T extends RepositoryInitializer> T getComponent(Class<T> type);
}
