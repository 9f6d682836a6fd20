/*
 * Holds an oid with a city and street. Both are Strings that stay null until set.
 */
package com.pelsatix.messenger.dao;

public class Location2 {

    private Long oid;

    private String city;

    private String street;

    public Location2() {
    }

    public Long getOid() {
        return oid;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public Location2(Long oid) {
        this.oid = oid;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Argument order is oid, city, street. Both are Strings, so a swap still compiles and goes
     * unnoticed.
     */
    public Location2(Long oid, String city, String street) {
        this.oid = oid;
        this.city = city;
        this.street = street;
    }

}
