/*
 * Gives services one point of access to their collaborators, which are looked up by class. It also
 * covers file output, the domain, the access token, the current JID, scheduling of Runnables, and
 * running a Callable in a transaction whose result is returned.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.http.HttpClientAware;
import com.pelsatix.messenger.repository.RepositoryInitializer;
import com.pelsatix.messenger.rest.service.RestClientAware;
import com.pelsatix.messenger.smack.service.SessionAware;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public interface ServiceLocator {

    <T extends HttpClientAware> T getHttpClientAware(Class<T> clazz);

    <T extends RestClientAware> T getRestClientAware(Class<T> clazz);

    <T extends SessionAware> T getSessionAware(Class<T> clazz);

    String getDomain();

    void setDomain(String value);

    FileOutputStream openOutputStream(String fileName) throws IOException;

    boolean deleteFile(String fileName);

    String getAccessToken();

    String getCurrentJid();

    /**
     * SubjectService uses post to dispatch listener callbacks and runOnUiThread for repository
     * writes that return nothing.
     */
    void post(Runnable runnable);

    void runOnUiThread(Runnable runnable);

    <T extends ServiceLocatorAware> T getAwareService(Class<T> clazz);

    <T extends RepositoryInitializer> T getComponent(Class<T> clazz);

    <V> V runInTransaction(Callable<V> callable);
}
