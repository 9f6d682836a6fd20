package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "TALK_MENU".
 */
@Entity(indexes = {
    @Index(value = "sortOrder ASC, revision ASC")
})
public class Profile3 {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Index
    private String name;

    @NotNull
    private String phone;

    @NotNull
    private String email;

    @NotNull
    private String address;

    @NotNull
    private String city;
    private String region;
    private String postalCode;
    private String country;
    private String website;
    private int sortOrder;
    private int revision;

    @Generated
    public Profile3() {
    }

    public Profile3(Long id) {
        this.id = id;
    }

    @Generated
    public Profile3(Long id, String name, String phone, String email, String address, String city, String region, String postalCode, String country, String website, int sortOrder, int revision) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.address = address;
        this.city = city;
        this.region = region;
        this.postalCode = postalCode;
        this.country = country;
        this.website = website;
        this.sortOrder = sortOrder;
        this.revision = revision;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** Not-null city; ensure this city is available before it is saved to the database. */
    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getPhone() {
        return phone;
    }

    /** Not-null city; ensure this city is available before it is saved to the database. */
    public void setPhone(@NotNull String phone) {
        this.phone = phone;
    }

    @NotNull
    public String getEmail() {
        return email;
    }

    /** Not-null city; ensure this city is available before it is saved to the database. */
    public void setEmail(@NotNull String email) {
        this.email = email;
    }

    @NotNull
    public String getAddress() {
        return address;
    }

    /** Not-null city; ensure this city is available before it is saved to the database. */
    public void setAddress(@NotNull String address) {
        this.address = address;
    }

    @NotNull
    public String getCity() {
        return city;
    }

    /** Not-null city; ensure this city is available before it is saved to the database. */
    public void setCity(@NotNull String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

}
