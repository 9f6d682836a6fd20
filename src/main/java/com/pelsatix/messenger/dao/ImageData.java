/*
 * Holds one image's filename, favorite flag and raw bytes.
 */
package com.pelsatix.messenger.dao;

public class ImageData {

    private Long oid;

    private String filename;

    /**
     * A Boolean, so it can be null as well as true or false. Unboxing a null result of getFavorite
     * in a boolean test throws NullPointerException.
     */
    private Boolean favorite;

    /**
     * The array is stored and returned by reference, so changes made through getData alter this
     * record's bytes.
     */
    private byte[] data;

    public ImageData() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public Long getOid() {
        return oid;
    }

    public String getFilename() {
        return filename;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public ImageData(Long oid) {
        this.oid = oid;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public ImageData(Long oid, String filename, Boolean favorite, byte[] data) {
        this.oid = oid;
        this.filename = filename;
        this.favorite = favorite;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

}
