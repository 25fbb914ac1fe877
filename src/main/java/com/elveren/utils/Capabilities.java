/*
 * Singleton that reports device abilities to the app as a map of named values. setContext must run
 * first: with no context, the intent and feature checks return false, while getTablet and getPhone
 * dereference mContext directly and throw NullPointerException. allCapabilities gathers every
 * getter under the constant keys.
 */
package com.elveren.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.ContactsContract;

import java.util.HashMap;

public class Capabilities {

	/** keys */
	public static final String DATA_CAPABILITY_CONTACTS = "DeviceHasContactsCapability";
	public static final String DATA_CAPABILITY_CALL = "DeviceHasCallCapability";
	public static final String DATA_CAPABILITY_CAMERA = "DeviceHasCameraCapability";
	public static final String DATA_CAPABILITY_IS_TABLET = "DeviceIsTablet";
	public static final String DATA_CAPABILITY_IS_PHONE = "DeviceIsPhone";
	public static final String DATA_CAPABILITY_APP_VERSION = "DeviceAppVersion";

	/**
	 * Set through setContext and read by every check; stays null until then.
	 */
	Context mContext;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static Capabilities ourInstance = new Capabilities();

    public static Capabilities getInstance() {
        return ourInstance;
    }

    private Capabilities() {
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    /*
        Return all capabilities as a dictionary keyed by message identifier
     */
    public HashMap<String, Object> allCapabilities()
    {
        HashMap<String, Object> response = new HashMap<>();

        response.put(DATA_CAPABILITY_CONTACTS, getContacts());
        response.put(DATA_CAPABILITY_CALL, getCalls());
        response.put(DATA_CAPABILITY_CAMERA, getCamera());
        response.put(DATA_CAPABILITY_IS_TABLET, getTablet());
        response.put(DATA_CAPABILITY_IS_PHONE, getPhone());
        response.put(DATA_CAPABILITY_APP_VERSION, getAppVersion());

        return response;
    }

    /**
     * True only when a context exists and some installed activity can handle the intent.
     */
    private Boolean checkIntentAvailability(Intent intent)
    {
        Boolean returnValue = false;

        if (null != mContext)
        {
            PackageManager packageManager = mContext.getPackageManager();
            if (null != intent.resolveActivity(packageManager))
                returnValue = true;
        }

        return returnValue;
    }

    /**
     * True only when a context exists and the package manager reports the system feature.
     */
    private Boolean checkFeatureAvailability(String feature)
    {
        Boolean returnValue = false;

        if (null != mContext)
        {
            PackageManager packageManager = mContext.getPackageManager();

            if (packageManager.hasSystemFeature(feature))
                returnValue = true;
        }

        return returnValue;
    }

    public Boolean getContacts()
    {
        // Contacts count as available when something can handle picking a contact.
        Intent data = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        return checkIntentAvailability(data);
    }

    public Boolean getCalls()
    {
        return checkFeatureAvailability(PackageManager.FEATURE_TELEPHONY);
    }

    public Boolean getCamera()
    {
        return checkFeatureAvailability(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The masked size bucket is compared against LARGE; since SMALL=1, NORMAL=2, LARGE=3 and
     * XLARGE=4, both large and extra-large screens count as tablets.
     */
    public Boolean getTablet() {
        return (mContext.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) >=
                    Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public Boolean getPhone() {
        // Defined as the exact opposite of getTablet, so the two never agree.
        return !getTablet();
    }

    public String getAppVersion() {
        return "1.0.14";
    }
}
