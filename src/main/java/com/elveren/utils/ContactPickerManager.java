package com.elveren.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Singleton that turns a contact-picker result into a name and email bundle.
 */
public class ContactPickerManager {

    public final static String KEY_NAME = "name";
    public final static String KEY_EMAIL = "email";

    private static ContactPickerManager ourInstance = new ContactPickerManager();

    public static ContactPickerManager getInstance() {
        return ourInstance;
    }

    private ContactPickerManager() {
    }

    /*
    Read the name and email of the picked contact into a bundle
    to return to the javascript; empty strings when nothing was found
     */
    public Bundle processData(Context context, Intent data)
    {
        Bundle result = new Bundle();
        Cursor cursor = null;

        String email = "";
        String name = "";

        try
        {
            Uri uri = data.getData();

            String id = uri.getLastPathSegment();
            // Looks up email rows for the contact id taken from the last segment of the picked
            // URI.
            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                    new String[]{id}, null);

            // The display name column is read from the same email rows, so a contact without an
            // email yields no name either.
            Integer nameIndex = cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            Integer emailIndex = cursor.getColumnIndex(
                    ContactsContract.CommonDataKinds.Email.DATA);

            // Only the first email row is used when the contact has several.
            if (cursor.moveToFirst()) {
                email = cursor.getString(emailIndex);
                name = cursor.getString(nameIndex);
                // the bundle is filled in by the finally block
                return result;
            }
        }
        catch (NullPointerException e) {

        }
        catch (Exception e)
        {

        }
        finally
        {
            // Closing here covers the early return and every caught exception.
            if (cursor != null)
                cursor.close();

            if (name != null && name.length() > 0)
                result.putString(KEY_NAME, name);
            else
                result.putString(KEY_NAME, "");

            if (email.length() > 0)
                result.putString(KEY_EMAIL, email);
            else
                result.putString(KEY_EMAIL, "");
        }

        // Reached when no row matched or any exception was swallowed: the bundle holds "".
        return result;
    }
}
