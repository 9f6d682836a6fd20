/*
 * Five emoticon category constants, with no fields or behaviour attached.
 */
package com.pelsatix.messenger.view;

public enum  EmoticonCategory {

    ALL,

    DISABLES,

    SMILEY,

    EMOTION,

    OFFICE
}
