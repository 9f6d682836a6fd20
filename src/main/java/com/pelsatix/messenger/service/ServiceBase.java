/*
 * Base for services that reach their dependencies through a ServiceLocator injected with
 * setServiceLocator; each protected getter forwards its class token to the matching locator
 * lookup, and getServiceLocator gives subclasses the locator itself for posting work.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.http.HttpClientAware;
import com.pelsatix.messenger.repository.RepositoryInitializer;
import com.pelsatix.messenger.rest.service.RestClientAware;
import com.pelsatix.messenger.smack.service.SessionAware;

public class ServiceBase implements ServiceLocatorAware {

    private ServiceLocator serviceLocator;

    protected ServiceBase() {
    }

    @Override
    public void setServiceLocator(ServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    protected final <T extends HttpClientAware> T getHttpService(Class<T> clazz) {
        // setServiceLocator must be called first: with no locator set, every lookup getter throws
        // NullPointerException and getServiceLocator returns null.
        return serviceLocator.getHttpClientAware(clazz);
    }

    protected final <T extends RestClientAware> T getRestService(Class<T> clazz) {
        return serviceLocator.getRestClientAware(clazz);
    }

    protected final <T extends ServiceLocatorAware> T getService(Class<T> clazz) {
        return serviceLocator.getAwareService(clazz);
    }

    protected final <T extends SessionAware> T getSmackService(Class<T> clazz) {
        return serviceLocator.getSessionAware(clazz);
    }

    protected final <T extends RepositoryInitializer> T getManager(Class<T> clazz) {
        return serviceLocator.getComponent(clazz);
    }

    protected final ServiceLocator getServiceLocator() {
        return serviceLocator;
    }
}
