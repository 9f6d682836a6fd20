/*
 * Holds one user's contact, location and standing data: name, phone, email, address, city, region,
 * country, age, verification, creation time, score, level, rank, points and active flag. Each
 * field has a plain getter and setter, and two extra getters at the end expose phone and email
 * under other names. No value is derived from another or checked, so score, level, rank and points
 * change only when set directly.
 */
package com.pelsatix.messenger.dao;

public class RoomUser {

    private Long oid;

    private String name;

    private String phone;

    private String email;

    private String address;

    private String city;

    private String region;

    private String country;

    /**
     * Primitive, so 0 stands both for an unset age and for a stored 0.
     */
    private int age;

    private boolean verified;

    /**
     * A long, unlike the Date used in Event3 and Transfer. Its unit is not fixed by this class.
     */
    private long createdAt;

    private int score;

    private int level;

    private int rank;

    private int points;

    private boolean active;

    public RoomUser() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public Long getOid() {
        return oid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public int getRank() {
        return rank;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getAge() {
        return age;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getPoints() {
        return points;
    }

    public String getPhone() {
        return phone;
    }

    public RoomUser(Long oid) {
        this.oid = oid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getScore() {
        return score;
    }

    public String getEmail() {
        return email;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isActive() {
        return active;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    /**
     * Sixteen arguments in field order. The seven Strings come in a row, and after country the
     * order is age, verified, createdAt, score, level, rank, points, active. Five of these are
     * ints, so a swapped argument compiles silently.
     */
    public RoomUser(Long oid, String name, String phone, String email, String address, String city, String region, String country, int age, boolean verified, long createdAt, int score, int level, int rank, int points, boolean active) {
        this.oid = oid;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.address = address;
        this.city = city;
        this.region = region;
        this.country = country;
        this.age = age;
        this.verified = verified;
        this.createdAt = createdAt;
        this.score = score;
        this.level = level;
        this.rank = rank;
        this.points = points;
        this.active = active;
    }

    public int getLevel() {
        return level;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // Other names callers use for the same columns.
    public String getUserId() {
        // Same value as getPhone, so a change through setPhone shows here.
        return phone;
    }

    public String getMentionName() {
        // Same value as getEmail, so setEmail changes both.
        return email;
    }

}
