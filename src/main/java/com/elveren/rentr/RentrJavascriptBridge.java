/*
 * Holds one decoded request. Gson fills the private fields by their serialized names, so the JSON
 * keys, not the Java names, are the contract with the page. Fields absent from the JSON keep Java
 * defaults: null for strings and the form, false for flags, 0 for the user. Only getters exist, so
 * a request is read-only once decoded.
 */
package com.elveren.rentr;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A page's request to the app, read by Gson from the JSON that the page hands to
 * RentrWebAppInterface.requestAction. Missing flags read as false.
 */
public class RentrJavascriptBridge {

    /**
     * Selects the action; the tests send pickContact, importPhoto, importDocument,
     * uploadMultipartForm, serverEvent and downloadDocument.
     */
    @SerializedName("method")
    private String mMethod;
    @SerializedName("event")
    private String mEvent;
    @SerializedName("asset")
    private String mAsset;
    @SerializedName("name")
    private String mName;
    @SerializedName("callback")
    private String mCallback;
    /**
     * In the tests these three flags ask the reply to carry value, strong and the class changes.
     */
    @SerializedName("callbackUpdateStrong")
    private boolean mCallbackUpdateStrong;
    @SerializedName("callbackUpdateValue")
    private boolean mCallbackUpdateValue;
    @SerializedName("callbackUpdateColour")
    private boolean mCallbackUpdateColour;
    @SerializedName("callbackUpdateTarget")
    private String mCallbackUpdateTarget;
    @SerializedName("uuid")
    private String mUUID;
    /**
     * Gson fills an Object-valued map with its default types, so JSON numbers arrive as Double.
     */
    @SerializedName("form")
    private HashMap<String, Object> mForm;

    /** Carried by a sign-in serverEvent: the user's token and id. */
    @SerializedName("token")
    private String mToken;
    @SerializedName("user")
    private int mUser;

    public String getMethod() {
        return mMethod;
    }

    public String getEvent() {
        return mEvent;
    }

    public String getAsset() {
        return mAsset;
    }

    public String getName() {
        return mName;
    }

    public String getCallback() {
        return mCallback;
    }

    public boolean getCallbackUpdateStrong() {
        return mCallbackUpdateStrong;
    }

    public boolean getCallbackUpdateValue() {
        return mCallbackUpdateValue;
    }

    public boolean getCallbackUpdateColour() {
        return mCallbackUpdateColour;
    }

    public String getCallbackUpdateTarget() {
        return mCallbackUpdateTarget;
    }

    public String getUUID() {
        return mUUID;
    }

    public HashMap<String, Object> getForm() {
        return mForm;
    }

    public String getToken() {
        return mToken;
    }

    public int getUser() {
        return mUser;
    }
}
