/*
 * Holds a file's name, MIME type, path, size and checksum as plain fields with getters and
 * setters. No value is computed from or checked against the others.
 */
package com.pelsatix.messenger.dao;

public class FileInfo {

    private Long oid;

    private String fileName;

    private String mimeType;

    private String path;

    /**
     * An int, so values above 2,147,483,647 cannot be held. It starts at 0.
     */
    private int size;

    /**
     * Kept as given. Nothing here computes it from the file at path.
     */
    private String checksum;

    public FileInfo() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public String getChecksum() {
        return checksum;
    }

    public Long getOid() {
        return oid;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public FileInfo(Long oid) {
        this.oid = oid;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSize() {
        return size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Arguments follow field order: oid, fileName, mimeType, path, size, checksum.
     */
    public FileInfo(Long oid, String fileName, String mimeType, String path, int size, String checksum) {
        this.oid = oid;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.path = path;
        this.size = size;
        this.checksum = checksum;
    }

    public void setSize(int size) {
        this.size = size;
    }

}
