package com.pelsatix.messenger.service;

/**
 * Thrown if no talk settings are found.
 */
@SuppressWarnings("serial")
public class TalkSettingsNotExistException extends Exception {
}
