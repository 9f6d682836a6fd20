/*
 * Holds one transfer's progress, path, name, MIME type, creation date, and paused, finished,
 * deleted and synced flags. Every field has a plain getter and setter. Three extra getters at the
 * end return path, oid and deleted under other names.
 */
package com.pelsatix.messenger.dao;

import java.util.Date;

public class Transfer {

    private Long oid;

    /**
     * Primitive int starting at 0. No range is enforced, and nothing links it to finished.
     */
    private int progress;

    private String path;

    private String name;

    private String mimeType;

    private boolean paused;

    private boolean finished;

    /**
     * Stored by reference: the constructor and setCreatedAt keep the caller's Date object itself.
     */
    private Date createdAt;

    private boolean deleted;

    private boolean synced;

    public Transfer() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Long getOid() {
        return oid;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getProgress() {
        return progress;
    }

    public Transfer(Long oid) {
        this.oid = oid;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Ten arguments. path, name and mimeType are three Strings in a row. paused and finished come
     * before createdAt, and deleted and synced come after it, so swaps within either group compile
     * silently.
     */
    public Transfer(Long oid, int progress, String path, String name, String mimeType, boolean paused, boolean finished, Date createdAt, boolean deleted, boolean synced) {
        this.oid = oid;
        this.progress = progress;
        this.path = path;
        this.name = name;
        this.mimeType = mimeType;
        this.paused = paused;
        this.finished = finished;
        this.createdAt = createdAt;
        this.deleted = deleted;
        this.synced = synced;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    // Other names callers use for the same columns.
    public String getJid() {
        // Returns path, so setPath changes this value too.
        return path;
    }

    public Long getId() {
        return oid;
    }

    /**
     * Returns deleted, so setDeleted is the only way to change it.
     */
    public boolean isCanWithdraw() {
        return deleted;
    }

}
