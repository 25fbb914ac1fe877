/*
 * Checks the contact-picking path. A fake contacts provider is registered under the contacts
 * authority, and the page asks for pickContact through the bridge. The test checks the picker
 * intent and feeds back a result with a lookup URI. The reply that reaches the page is read from
 * the last loaded URL. One test covers a full contact; the other covers a contact with no email
 * and one with no name.
 */
package com.elveren.rentr;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /** The host's contacts: contact 7 has an email address, contact 8 has none, contact 9 has no name. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, Email.DATA });
            // The email row for 7 appears only for a query on Email.CONTENT_URI filtered by
            // contact id; every other query, the lookup included, gets the columns with no rows.
            if (uri.equals(Email.CONTENT_URI) && selection.equals(Email.CONTACT_ID + "=?") && args[0].equals("7"))
                cursor.addRow(new Object[] { 7, "Ada Lovelace", "ada@example.org" });
            // Contact 9's row has a null name.
            if (uri.equals(Email.CONTENT_URI) && args[0].equals("9"))
                cursor.addRow(new Object[] { 9, null, "bo@example.org" });
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    RentrActivity activity;

    @Before
    public void start() {
        // Registered before the app starts, so the activity's resolver finds it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The cast picks the String overload, since a bare null would fit start(Intent) too; null
        // opens the home page.
        activity = App.start((String) null);
    }

    private JSONObject pick(String id) throws Exception {
        App.js(() -> activity.getWebAppInterface().requestAction("{\"method\":\"pickContact\",\"callback\":\"/receive/app/contact\"}"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "key/" + id)));
        return App.published(activity);
    }

    @Test
    public void pickedContactIsPublished() throws Exception {
        JSONObject reply = pick("7");
        assertEquals("/receive/app/contact", reply.getString("publish"));
        assertEquals("Ada Lovelace", reply.getString("name"));
        assertEquals("ada@example.org", reply.getString("email"));
    }

    @Test
    public void missingNameOrEmailIsPublishedEmpty() throws Exception {
        JSONObject reply = pick("8");
        assertEquals("", reply.getString("name"));
        assertEquals("", reply.getString("email"));

        reply = pick("9");
        assertEquals("", reply.getString("name"));
        assertEquals("bo@example.org", reply.getString("email"));
    }
}
