package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "PIN_CODE".
 */
@Entity
public class Options {

    @Id(autoincrement = true)
    private Long id;
    private Integer pinMissCount;
    private Boolean pinAuthEnabled;
    private String pinCode;
    private Boolean biometricsEnabled;

    @Generated
    public Options() {
    }

    public Options(Long id) {
        this.id = id;
    }

    @Generated
    public Options(Long id, Integer pinMissCount, Boolean pinAuthEnabled, String pinCode, Boolean biometricsEnabled) {
        this.id = id;
        this.pinMissCount = pinMissCount;
        this.pinAuthEnabled = pinAuthEnabled;
        this.pinCode = pinCode;
        this.biometricsEnabled = biometricsEnabled;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getPinMissCount() {
        return pinMissCount;
    }

    public void setPinMissCount(Integer pinMissCount) {
        this.pinMissCount = pinMissCount;
    }

    public Boolean getPinAuthEnabled() {
        return pinAuthEnabled;
    }

    public void setPinAuthEnabled(Boolean pinAuthEnabled) {
        this.pinAuthEnabled = pinAuthEnabled;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public Boolean getBiometricsEnabled() {
        return biometricsEnabled;
    }

    public void setBiometricsEnabled(Boolean biometricsEnabled) {
        this.biometricsEnabled = biometricsEnabled;
    }

    // Other names callers use for the same columns.
    public void setEnabled(Boolean pinAuthEnabled) {
        this.pinAuthEnabled = pinAuthEnabled;
    }

    public void setActive(Boolean biometricsEnabled) {
        this.biometricsEnabled = biometricsEnabled;
    }

    public Boolean isPinEnabled() {
        return pinAuthEnabled;
    }

    public void setLevel(Integer pinMissCount) {
        this.pinMissCount = pinMissCount;
    }

}
