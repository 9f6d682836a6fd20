package com.pelsatix.messenger.dao;

/**
 * enabled is primitive, so a InHouseWebViewHeader built from an oid alone reports isEnabled false. pushToken
 * and model stay null until set. The full constructor order is name, pushToken, model.
 */
public class InHouseWebViewHeader {

    private Long oid;

    private String name;

    private String pushToken;

    private String model;

    private boolean enabled;

    public InHouseWebViewHeader() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public Long getOid() {
        return oid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public InHouseWebViewHeader(Long oid) {
        this.oid = oid;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPushToken() {
        return pushToken;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public InHouseWebViewHeader(Long oid, String name, String pushToken, String model, boolean enabled) {
        this.oid = oid;
        this.name = name;
        this.pushToken = pushToken;
        this.model = model;
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
