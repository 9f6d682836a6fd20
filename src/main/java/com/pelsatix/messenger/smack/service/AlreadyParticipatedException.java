/*
 * Unchecked exception with no state beyond a fixed serialization version.
 */
package com.pelsatix.messenger.smack.service;

public class AlreadyParticipatedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
