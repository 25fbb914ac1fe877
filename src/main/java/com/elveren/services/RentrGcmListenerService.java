/*
 * Turns incoming push messages into system notifications for the current user. onMessageReceived
 * reads the payload bundle and drops any message whose user differs from the one PostManager
 * holds. It then builds the text from a string resource named by loc-key, formatted with up to
 * four loc-args, and hands it to sendNotification. sendNotification sends a local
 * "reloadAfterNotification" broadcast carrying the url, then posts a notification that opens
 * LandingActivity with that url. After posting, a confirm url in the payload gets an empty POST
 * through PostManager.
 */
package com.elveren.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.elveren.rentr.LandingActivity;
import com.elveren.rentr.R;
import com.elveren.utils.PostManager;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class RentrGcmListenerService extends GcmListenerService
{
	/**
	 * Keys read from the push data bundle in onMessageReceived.
	 */
	public static final String KEY_LOC_KEY = "loc-key";
	public static final String KEY_LOC_ARGS = "loc-args";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_SOUND = "sound";
	public static final String KEY_USER = "user";
	public static final String KEY_URL = "url";
	public static final String KEY_SENDER = "sender";
	public static final String KEY_PUSH_CONFIRM_URL = "confirm";

	/**
	 * Fallback for both loc-key and sound; as a loc-key it matches no switch case, so the default
	 * title and text are kept.
	 */
	public static final String TYPE_DEFAULT = "default";
	public static final String TYPE_POST_RECEIVED = "POST_RECEIVED";
	public static final String TYPE_REMINDER_RECEIVED = "REMINDER_RECEIVED";
	public static final String TYPE_REQUEST_CREATED = "REQUEST_CREATED";
	public static final String TYPE_REQUEST_ACCEPTED = "REQUEST_ACCEPTED";
	public static final String TYPE_REQUEST_DECLINED = "REQUEST_DECLINED";
	public static final String TYPE_TENANCY_UPDATED = "TENANCY_UPDATED";
	public static final String TYPE_TENANCY_JOINED = "TENANCY_JOINED";
	public static final String TYPE_TENANCY_REMOVAL = "TENANCY_REMOVAL";
	public static final String TYPE_TENANCY_REMOVED = "TENANCY_REMOVED";
	public static final String TYPE_TENANCY_DEPARTURE = "TENANCY_DEPARTURE";
	public static final String TYPE_PROPERTY_CREATED = "PROPERTY_CREATED";
	public static final String TYPE_PROPERTY_UPDATED = "PROPERTY_UPDATED";
	public static final String TYPE_DOCUMENT_CREATED = "DOCUMENT_CREATED";
	public static final String TYPE_DOCUMENT_UPDATED = "DOCUMENT_UPDATED";
	public static final String TYPE_DOCUMENT_CONFIRMED = "DOCUMENT_CONFIRMED";
	public static final String TYPE_ISSUE_RAISED = "ISSUE_RAISED";
	public static final String TYPE_ISSUE_CONTRACTOR_ADDED = "ISSUE_CONTRACTOR_ADDED";
	public static final String TYPE_ISSUE_UPDATED = "ISSUE_UPDATED";
	public static final String TYPE_ISSUE_FIXED = "ISSUE_FIXED";
	public static final String TYPE_ISSUE_CANCELLED = "ISSUE_CANCELLED";
	public static final String TYPE_ISSUE_LANDLORD_FIXING = "ISSUE_LANDLORD_FIXING";
	public static final String TYPE_ISSUE_QUOTES_REQUESTED = "ISSUE_QUOTES_REQUESTED";
	public static final String TYPE_QUOTE_RECEIVED = "QUOTE_RECEIVED";
	public static final String TYPE_QUOTE_UPDATED = "QUOTE_UPDATED";
	public static final String TYPE_QUOTE_TIME_AGREED = "QUOTE_TIME_AGREED";
	public static final String TYPE_QUOTE_TIME_UPDATED = "QUOTE_TIME_UPDATED";
	public static final String TYPE_QUOTE_REJECTED = "QUOTE_REJECTED";
	public static final String TYPE_QUOTE_REINSTATED = "QUOTE_REINSTATED";
	public static final String TYPE_QUOTE_ACCEPTED = "QUOTE_ACCEPTED";


	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		Bitmap icon = null;

		// An absent loc-key becomes "default", which leaves the default notification text.
		String lockey = data.getString(KEY_LOC_KEY, TYPE_DEFAULT);

		JSONArray locargs;

		// Missing or malformed loc-args give an empty array, so the text falls back to the
		// unformatted resource string.
		try {
			locargs = new JSONArray(data.getString(KEY_LOC_ARGS, "[]"));
		}
		catch (JSONException e) {
			locargs = new JSONArray();
		}

		// Only an absent sound or the literal "default" gets the system notification tone; any
		// other value leaves the builder's sound unset.
		String sound = data.getString(KEY_SOUND, TYPE_DEFAULT);

		data.getString(KEY_CATEGORY, null);

		// An absent user parses "0"; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException, ending the handler before any notification.
		int user = Integer.valueOf(data.getString(KEY_USER, "0"));

		String url = data.getString(KEY_URL, null);

		data.getString(KEY_SENDER, null);

		String confirm = data.getString(KEY_PUSH_CONFIRM_URL, null);

		// exit if this is for a different user
		if (PostManager.getInstance().getUser() != user)
			return;

		// The title always stays this default; only the text is replaced per type.
		String notificationTitle = getString(R.string.notification_default_title);
		String notificationText = getString(R.string.notification_default_text);
		int stringID = 0;

		// String switch, so the match is exact and case-sensitive; unlisted types fall through
		// with the default text.
		switch(lockey)
		{
			case TYPE_ISSUE_RAISED:
			case TYPE_ISSUE_CONTRACTOR_ADDED:
			case TYPE_ISSUE_UPDATED:
			case TYPE_ISSUE_FIXED:
			case TYPE_ISSUE_CANCELLED:
			case TYPE_ISSUE_LANDLORD_FIXING:
			case TYPE_ISSUE_QUOTES_REQUESTED:
			case TYPE_QUOTE_RECEIVED:
			case TYPE_QUOTE_UPDATED:
			case TYPE_QUOTE_TIME_AGREED:
			case TYPE_QUOTE_TIME_UPDATED:
			case TYPE_QUOTE_REJECTED:
			case TYPE_QUOTE_REINSTATED:
			case TYPE_QUOTE_ACCEPTED:
			case TYPE_POST_RECEIVED:
			case TYPE_PROPERTY_CREATED:
			case TYPE_PROPERTY_UPDATED:
			case TYPE_DOCUMENT_CREATED:
			case TYPE_DOCUMENT_UPDATED:
			case TYPE_DOCUMENT_CONFIRMED:
			case TYPE_REMINDER_RECEIVED:
			case TYPE_REQUEST_CREATED:
			case TYPE_REQUEST_ACCEPTED:
			case TYPE_REQUEST_DECLINED:
			case TYPE_TENANCY_JOINED:
			case TYPE_TENANCY_REMOVAL:
			case TYPE_TENANCY_REMOVED:
			case TYPE_TENANCY_DEPARTURE:
			case TYPE_TENANCY_UPDATED:
				// the notification type names its own format string resource
				stringID = getResources().getIdentifier(lockey, "string", getPackageName());
				String formatString = getString(stringID);
				try {
					// Two args give String.format(fmt, a0, a1); zero or more than four args, for
					// example five, take the default branch and show the resource text
					// unformatted.
					switch(locargs.length()) {
						case 1:
							// Elements are passed as the JSON values themselves, so %s renders
							// each through its toString.
							notificationText = String.format(formatString, locargs.get(0));
							break;
						case 2:
							notificationText = String.format(formatString, locargs.get(0), locargs.get(1));
							break;
						case 3:
							notificationText = String.format(formatString, locargs.get(0), locargs.get(1),
									locargs.get(2));
							break;
						case 4:
							notificationText = String.format(formatString, locargs.get(0), locargs.get(1),
									locargs.get(2), locargs.get(3));
							break;
						default:
							notificationText = formatString;
					}
				}
				catch (JSONException e)
				{
					notificationText = formatString;
				}
				break;
		}

		Uri soundURI = null;

		if (sound.equals(TYPE_DEFAULT))
			soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// Posting comes before the confirm POST, so an exception while building the notification
		// means no confirmation is sent.
		sendNotification(notificationTitle, notificationText, url, icon, soundURI);

		// The confirmation carries an empty parameter map.
		if (null != confirm)
			PostManager.getInstance().POST(confirm, new HashMap<String, Object>(), true);

	}

	/**
	 * Broadcasts to in-app listeners first, then posts the notification; url may be null in both.
	 */
	private void sendNotification(String title, String text, String url, Bitmap largeIcon, Uri sound) {

		Intent receivedNotification = new Intent("reloadAfterNotification");
		receivedNotification.putExtra("url", url);
		// Local broadcast reaches only receivers registered in this process, letting screens that
		// are open reload.
		LocalBroadcastManager.getInstance(this).sendBroadcast(receivedNotification);

		Intent intent = new Intent(this, LandingActivity.class);
		// CLEAR_TOP removes activities above an existing LandingActivity, so the tap lands on it
		// instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("url", url);

		// FLAG_ONE_SHOT lets this pending intent fire once. Request code 0 is shared by every
		// push, so FLAG_UPDATE_CURRENT puts this push's url in place of an untapped one's.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_ic_notification)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		// onMessageReceived always passes null here, so the large icon stays unset.
		if (largeIcon != null)
			notificationBuilder.setLargeIcon(largeIcon);

		if (sound != null)
			notificationBuilder.setSound(sound);


		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Every push uses notification id 0, so a new one replaces the previous one still showing.
		notificationManager.notify(0, notificationBuilder.build());
	}
}
