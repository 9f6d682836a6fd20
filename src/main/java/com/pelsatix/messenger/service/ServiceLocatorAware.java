package com.pelsatix.messenger.service;

/**
 * Contract for components that receive a ServiceLocator through one setter call.
 */
public interface ServiceLocatorAware {

    void setServiceLocator(ServiceLocator serviceLocator);

}
