/*
 * Collects one reply for the page. App code sets only the fields that a reply needs, and Gson by
 * default skips null fields when it serializes. For that reason strong is a boxed Boolean: left
 * unset, it is omitted rather than written as false. Only setters exist; nothing here reads a
 * reply back.
 */
package com.elveren.rentr;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The app's reply to a page, written by Gson into publish.js. Fields left null are not written.
 */
public class RentrJavascriptResponse {

    /**
     * The channel that the page listens on; the tests see a request's callback echoed here, and
     * "/receive/app/form_validation" after a form upload.
     */
    @SerializedName("publish")
    private String mPublish;
    @SerializedName("capabilities")
    private HashMap<String, Object> mCapabilities;
    @SerializedName("name")
    private String mName;
    @SerializedName("email")
    private String mEmail;
    @SerializedName("strong")
    private Boolean mStrong;
    /**
     * For a picked photo the tests expect "btn-warning" added and "btn-primary" removed.
     */
    @SerializedName("classAdd")
    private String mClassAdd;
    @SerializedName("classRemove")
    private String mClassRemove;
    @SerializedName("value")
    private String mValue;
    @SerializedName("callback")
    private String mCallback;
    @SerializedName("uuid")
    private String mUUID;
    @SerializedName("response")
    private HashMap<String, Object> mResponse;
    /**
     * Filled from the server's "validation_errors" key in the tests.
     */
    @SerializedName("validationErrors")
    private HashMap<String, Object> mValidationErrors;
    @SerializedName("redirect")
    private String mRedirect;

    public void setPublish(String value) {
        mPublish = value;
    }

    public void setCapabilities(HashMap<String, Object> value) {
        mCapabilities = value;
    }

    public void setName(String value) {
        mName = value;
    }

    public void setEmail(String value) {
        mEmail = value;
    }

    public void setStrong(Boolean value) {
        mStrong = value;
    }

    public void setClassAdd(String value) {
        mClassAdd = value;
    }

    public void setClassRemove(String value) {
        mClassRemove = value;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public void setCallback(String value) {
        mCallback = value;
    }

    public void setUUID(String value) {
        mUUID = value;
    }

    public void setResponse(HashMap<String, Object> value) {
        mResponse = value;
    }

    public void setValidationErrors(HashMap<String, Object> value) {
        mValidationErrors = value;
    }

    public void setRedirect(String value) {
        mRedirect = value;
    }
}
