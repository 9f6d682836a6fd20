package com.pelsatix.messenger.smack;

/**
 * パースできないパケット.
 */
public class UnknownParseablePacketException extends RuntimeException {

}
