package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "FORBIDDEN_WORD".
 */
@Entity
public class ForbiddenWord {

    @Id(autoincrement = true)
    private Long id;
    private Long messagePolicyId;

    @NotNull
    private String name;

    @Generated
    public ForbiddenWord() {
    }

    public ForbiddenWord(Long id) {
        this.id = id;
    }

    @Generated
    public ForbiddenWord(Long id, Long messagePolicyId, String name) {
        this.id = id;
        this.messagePolicyId = messagePolicyId;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMessagePolicyId() {
        return messagePolicyId;
    }

    public void setMessagePolicyId(Long messagePolicyId) {
        this.messagePolicyId = messagePolicyId;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /** Not-null name; ensure this name is available before it is saved to the database. */
    public void setName(@NotNull String name) {
        this.name = name;
    }

}
