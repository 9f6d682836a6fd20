package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "LOM_SETTING".
 */
@Entity
public class Member {

    @Id(autoincrement = true)
    private Long id;
    private String name;
    private String status;

    @Generated
    public Member() {
    }

    public Member(Long id) {
        this.id = id;
    }

    @Generated
    public Member(Long id, String name, String status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
