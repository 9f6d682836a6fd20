/*
 * Names API versions and the strings getValue returns; declaration order is not version order, so
 * ordinal() does not sort them.
 */
package com.pelsatix.messenger.rest;

public enum APIVersion {

    BENGAL("4.0"),
    CARACAL("4.1"),
    OCELOT("4.2"),
    LYNX("4.3"),
    PUMA("4.4"),
    CHEETAH("4.7"),
    V1("1.0"),
    TIGER("4.12"),
    SERVAL("4.14"),
    ABYSSINIAN("4.15"),
    JAGUARUNDI("4.16"),
    V1_1("1.1");

    private String value;

    APIVersion(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
