/*
 * Holds one account's oid, username, token, phone and active flag as a mutable bean, with a getter
 * and setter per field and three constructors.
 */
package com.pelsatix.messenger.dao;

public class Account {

    private Long oid;

    private String username;

    private String token;

    private String phone;

    /**
     * Primitive, so an Account built with the no-argument or oid-only constructor reports isActive
     * false until setActive is called.
     */
    private boolean active;

    public Account() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public Long getOid() {
        return oid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhone() {
        return phone;
    }

    public String getUsername() {
        return username;
    }

    public Account(Long oid) {
        this.oid = oid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getToken() {
        return token;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Argument order is oid, username, token, phone, active. The three String parameters share a
     * type, so swapping them still compiles.
     */
    public Account(Long oid, String username, String token, String phone, boolean active) {
        this.oid = oid;
        this.username = username;
        this.token = token;
        this.phone = phone;
        this.active = active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}
