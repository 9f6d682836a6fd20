package com.pelsatix.messenger.dao;

import org.greenrobot.greendao.annotation.*;


/**
 * Entity mapped to table "SUBJECT_USER".
 */
@Entity(indexes = {
    @Index(value = "subjectRowId, userJid")
})
public class SubjectMember {

    @Id(autoincrement = true)
    private Long id;

    @NotNull
    @Index
    private String userJid;

    @NotNull
    private String name;

    @NotNull
    private String kana;

    @NotNull
    private String organizationId;
    private String organizationName;
    private String organizationTitle;
    private long subjectRowId;
    private boolean bot;

    @Generated
    public SubjectMember() {
    }

    public SubjectMember(Long id) {
        this.id = id;
    }

    @Generated
    public SubjectMember(Long id, String userJid, String name, String kana, String organizationId, String organizationName, String organizationTitle, long subjectRowId, boolean bot) {
        this.id = id;
        this.userJid = userJid;
        this.name = name;
        this.kana = kana;
        this.organizationId = organizationId;
        this.organizationName = organizationName;
        this.organizationTitle = organizationTitle;
        this.subjectRowId = subjectRowId;
        this.bot = bot;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @NotNull
    public String getUserJid() {
        return userJid;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setUserJid(@NotNull String userJid) {
        this.userJid = userJid;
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
    public String getKana() {
        return kana;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setKana(@NotNull String kana) {
        this.kana = kana;
    }

    @NotNull
    public String getOrganizationId() {
        return organizationId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setOrganizationId(@NotNull String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getOrganizationTitle() {
        return organizationTitle;
    }

    public void setOrganizationTitle(String organizationTitle) {
        this.organizationTitle = organizationTitle;
    }

    public long getSubjectRowId() {
        return subjectRowId;
    }

    public void setSubjectRowId(long subjectRowId) {
        this.subjectRowId = subjectRowId;
    }

    public boolean isBot() {
        return bot;
    }

    public void setBot(boolean bot) {
        this.bot = bot;
    }

    // Other names callers use for the same columns.
    public String getJid() {
        return userJid;
    }

    public String getUserId() {
        return userJid;
    }

    public String getDisplayName() {
        return name;
    }

    public String getOrganizationOid() {
        return organizationId;
    }

    public String getOrganization() {
        return organizationName;
    }

    public String getDepartment() {
        return organizationTitle;
    }

}
