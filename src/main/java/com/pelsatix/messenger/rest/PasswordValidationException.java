package com.pelsatix.messenger.rest;

import com.pelsatix.messenger.rest.service.PasswordRestService;

import java.util.List;

/**
 * Unchecked exception carrying a list of PasswordRestService validation errors, with no message of
 * its own.
 */
public class PasswordValidationException extends RuntimeException {

    private List<PasswordRestService.PasswordValidationError> results;

    public PasswordValidationException(List<PasswordRestService.PasswordValidationError> results) {
        // The list is stored as given and getResults returns that same reference.
        this.results = results;
    }

    public List<PasswordRestService.PasswordValidationError> getResults() {
        return results;
    }
}
