package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "POLICY".
 */
@Entity
public class Label {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Unique
    private String name;

    @Generated
    public Label() {
    }

    public Label(Long id) {
        this.id = id;
    }

    @Generated
    public Label(Long id, String name) {
        this.id = id;
        this.name = name;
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

}
