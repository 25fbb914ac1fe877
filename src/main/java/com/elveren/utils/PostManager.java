/*
 * Holds sign-in state shared across the process. receiveSetupAction stores it, POST adds the token
 * when asked, and RegistrationIntentService posts to the stored asset. The instance is created
 * when the class loads and lives for the whole process. jsonToMap is a separate static converter
 * that turns org.json trees into plain maps and lists.
 */
package com.elveren.utils;

import com.elveren.rentr.RentrJavascriptBridge;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps the signed-in user's token and id, and posts forms to the server with them.
 */
public class PostManager {

    public static final String KEY_TOKEN = "token";

    private static PostManager ourInstance = new PostManager();

    public static PostManager getInstance() {
        return ourInstance;
    }

    private PostManager() {
    }

    String mToken;
    /**
     * 0 means no user is signed in, as after receiveSetupAction(null).
     */
    int mUser;
    String mAsset;

    /**
     * Keeps the token, user id and asset of a sign-in request; null forgets them.
     */
    public void receiveSetupAction(RentrJavascriptBridge request) {
        // A request without these keys clears them as well: token and asset become null, user 0.
        mToken = (request != null) ? request.getToken() : null;
        mUser = (request != null) ? request.getUser() : 0;
        mAsset = (request != null) ? request.getAsset() : null;
    }

    public String getToken() {
        return mToken;
    }

    public int getUser() {
        return mUser;
    }

    /** Where the sign-in asked the device's push token to be posted. */
    public String getAsset() {
        return mAsset;
    }

    /**
     * URL-encodes the parameters as a form body, with the token added when withToken is set and
     * a user is signed in.
     */
    public String constructPost(HashMap<String, Object> params, boolean withToken) throws UnsupportedEncodingException {
        // Copied so that adding the token never changes the caller's map; the token replaces any
        // "token" key the caller sent.
        HashMap<String, Object> all = (params != null) ? new HashMap<>(params) : new HashMap<String, Object>();
        if (withToken && mToken != null)
            all.put(KEY_TOKEN, mToken);

        StringBuilder body = new StringBuilder();
        // HashMap order is unspecified, so the pairs come out in any order: {a="b c"} with token t
        // gives "a=b+c&token=t" or "token=t&a=b+c".
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return body.toString();
    }

    /**
     * Posts the form to the url and waits for the answer. True when the server accepted it.
     */
    public boolean POST(String url, HashMap<String, Object> params, boolean withToken) {
        try {
            HttpURLConnection client = (HttpURLConnection) new URL(url).openConnection();
            client.setDoOutput(true);
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            OutputStream os = client.getOutputStream();
            os.write(constructPost(params, withToken).getBytes("UTF-8"));
            os.close();

            // getResponseCode sends the request and waits for the status line; only 2xx counts as
            // accepted.
            int status = client.getResponseCode();
            client.disconnect();
            return status >= 200 && status < 300;
        } catch (IOException e) {
            // Unreachable hosts, bad URLs and other IO failures all come back as false, never as
            // an exception.
            return false;
        }
    }

    /** Copies a JSON object into a map, nested objects and arrays included. */
    public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonToValue(json.get(key)));
        }
        return map;
    }

    private static Object jsonToValue(Object value) throws JSONException {
        if (value instanceof JSONObject)
            return jsonToMap((JSONObject) value);

        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++)
                list.add(jsonToValue(((JSONArray) value).get(i)));
            return list;
        }

        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return (value == JSONObject.NULL) ? null : value;
    }
}
