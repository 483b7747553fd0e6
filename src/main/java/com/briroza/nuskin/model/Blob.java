package com.briroza.nuskin.model;

/**
 * Entity mapped to table "BLOB": the "global" settings of the login response, kept as row 0.
 * uploadUrl is where pictures are uploaded to.
 */
public class Blob {

    private Long id;
    private String uploadUrl;

    public Blob() {
    }

    public Blob(Long id, String uploadUrl) {
        this.id = id;
        this.uploadUrl = uploadUrl;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

}
