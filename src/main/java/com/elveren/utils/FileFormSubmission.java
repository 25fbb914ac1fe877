/*
 * Holds the state of one file-upload exchange with the JavaScript bridge. setInput starts an
 * exchange by clearing everything and recording the input request. The chosen file's path and name
 * are set afterwards, because setInput wipes them. setSubmit records the form submission without
 * clearing, so the input action and file details survive for the upload. The display getters fall
 * back to false, "" or null when no input action exists. The other input and submit getters assume
 * the matching set call has happened, or they throw NullPointerException.
 */
package com.elveren.utils;

import com.elveren.rentr.RentrJavascriptBridge;

import java.util.HashMap;

/*
    Take data to interact with the javascript bridge
    Store file upload details
 */
public class FileFormSubmission {

    /**
     * Set by setInput, reset by clear.
     */
    InputAction mInputAction;
    String[] mInputTypes;
    String mFileName;
    String mFilePath;
    /**
     * Set by setSubmit; setInput clears it.
     */
    SubmitAction mSubmitAction;

    /** Clear all stored data */
    public void clear()
    {
        mInputAction = null;
        mInputTypes = null;
        mFileName = null;
        mFilePath = null;
        mSubmitAction = null;
    }

    /** File input action */

    /** Check whether an Input Action is stored */
    public boolean hasInputAction()
    {
        return mInputAction != null;
    }

    /**
     * Needs a prior setInput; check hasInputAction first.
     */
    public String getInputActionMethod()
    {
        return mInputAction.getMethod();
    }

    public String getInputActionCallback()
    {
        return mInputAction.getCallback();
    }

    public String getInputName()
    {
        return mInputAction.getName();
    }

    public String getFilePath()
    {
        return mFilePath;
    }

    public void setFilePath(String value)
    {
        mFilePath = value;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public void setFileName(String value)
    {
        mFileName = value;
    }

    /**
     * Defaults to false when no input action exists.
     */
    public Boolean getDisplayUpdateValue()
    {
        return (mInputAction != null) ? mInputAction.getCallbackUpdateValue() : false;
    }

    public Boolean getDisplayStrong()
    {
        return (mInputAction != null) ? mInputAction.getCallbackUpdateStrong() : false;
    }

    /**
     * "btn-warning" only when the stored colour flag is set; otherwise, or with no input action,
     * "".
     */
    public String getDisplayCSSAdd()
    {
        return (mInputAction != null) ? (mInputAction.getCallbackUpdateColor()) ? "btn-warning" : "" : "";
    }

    /**
     * Mirrors getDisplayCSSAdd: "btn-primary" is the class to remove when the colour flag is set.
     */
    public String getDisplayCSSRemove()
    {
        return (mInputAction != null) ? (mInputAction.getCallbackUpdateColor()) ? "btn-primary" : "" : "";
    }

    public String getDisplayUpdateTarget()
    {
        return (mInputAction != null) ? mInputAction.getCallbackUpdateTarget() : null;
    }

    /**
     * Copies each callback setting from the bridge request; the colour flag comes from
     * getCallbackUpdateColour.
     */
    public void setInput(RentrJavascriptBridge request)
    {
        clear();

        mInputAction = new InputAction();

        mInputAction.setMethod(request.getMethod());
        mInputAction.setName(request.getName());
        mInputAction.setCallback(request.getCallback());
        mInputAction.setCallbackUpdateStrong(request.getCallbackUpdateStrong());
        mInputAction.setCallbackUpdateValue(request.getCallbackUpdateValue());
        mInputAction.setCallbackUpdateColor(request.getCallbackUpdateColour());
        mInputAction.setCallbackUpdateTarget(request.getCallbackUpdateTarget());
        mInputAction.setUUID(request.getUUID());
    }

    /** Form submission */
    public void setSubmit(RentrJavascriptBridge request)
    {
        // Replaces any earlier submit action but keeps the input action and file details.
        mSubmitAction = new SubmitAction();

        mSubmitAction.setAsset(request.getAsset());
        mSubmitAction.setUUID(request.getUUID());
        mSubmitAction.setFormData(request.getForm());
        mSubmitAction.setCallback(request.getCallback());
        mSubmitAction.setFormName(request.getName());
    }

    /**
     * Needs a prior setSubmit.
     */
    public String getSubmitActionAsset()
    {
        return mSubmitAction.getAsset();
    }

    public String getSubmitActionCallback()
    {
        return mSubmitAction.getCallback();
    }

    public String getSubmitActionUUID()
    {
        return mSubmitAction.getUUID();
    }

    /**
     * Returns the map stored by setSubmit, not a copy.
     */
    public HashMap<String, Object> getFormData()
    {
        return mSubmitAction.getFormData();
    }

    /**
     * Plain holder of the input request's fields; booleans default to false.
     */
    private class InputAction {
        String mMethod;
        String mName;
        String mCallback;
        boolean mCallbackUpdateValue;
        boolean mCallbackUpdateStrong;
        boolean mCallbackUpdateColor;
        String mCallbackUpdateTarget;
        String mUUID;

        public InputAction() {
        }

        public String getMethod() {
            return mMethod;
        }

        public void setMethod(String value) {
            mMethod = value;
        }

        public String getName() {
            return mName;
        }

        public void setName(String value) {
            mName = value;
        }

        public String getCallback() {
            return mCallback;
        }

        public void setCallback(String value) {
            mCallback = value;
        }

        public boolean getCallbackUpdateValue() {
            return mCallbackUpdateValue;
        }

        public void setCallbackUpdateValue(boolean value) {
            mCallbackUpdateValue = value;
        }

        public boolean getCallbackUpdateStrong() {
            return mCallbackUpdateStrong;
        }

        public void setCallbackUpdateStrong(boolean value) {
            mCallbackUpdateStrong = value;
        }

        public boolean getCallbackUpdateColor() {
            return mCallbackUpdateColor;
        }

        public void setCallbackUpdateColor(boolean value) {
            mCallbackUpdateColor = value;
        }

        public String getCallbackUpdateTarget() {
            return mCallbackUpdateTarget;
        }

        public void setCallbackUpdateTarget(String value) {
            mCallbackUpdateTarget = value;
        }

        public String getUUID() {
            return mUUID;
        }

        public void setUUID(String value) {
            mUUID = value;
        }
    }

    /**
     * Plain holder of the submission's fields.
     */
    private class SubmitAction {
        String mAsset;
        String mUUID;
        HashMap<String, Object> mFormData;
        String mCallback;
        String mFormName;

        public SubmitAction() {
        }

        public String getAsset() {
            return mAsset;
        }

        public void setAsset(String value) {
            mAsset = value;
        }

        public String getUUID() {
            return mUUID;
        }

        public void setUUID(String value) {
            mUUID = value;
        }

        public String getCallback() {
            return mCallback;
        }

        public void setCallback(String value) {
            mCallback = value;
        }

        public HashMap<String, Object> getFormData() {
            return mFormData;
        }

        public void setFormData(HashMap<String, Object> value) {
            mFormData = value;
        }

        public String getFormName() {
            return mFormName;
        }

        public void setFormName(String value) {
            mFormName = value;
        }
    }
}
