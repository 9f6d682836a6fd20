package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "ORGANIZATION".
 */
@Entity
public class Device {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Unique
    private String name;

    @NotNull
    private String token;
    private Boolean enabled;
    private String label;
    private int priority;

    @Generated
    public Device() {
    }

    public Device(Long id) {
        this.id = id;
    }

    @Generated
    public Device(Long id, String name, String token, Boolean enabled, String label, int priority) {
        this.id = id;
        this.name = name;
        this.token = token;
        this.enabled = enabled;
        this.label = label;
        this.priority = priority;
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

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getToken() {
        return token;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setToken(@NotNull String token) {
        this.token = token;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    // Other names callers use for the same columns.
    public Boolean isEnabled() {
        return enabled;
    }

}
