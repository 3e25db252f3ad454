// Stand-in for Iterable's Android SDK and its API server, which can't be had here: each call builds
// the request that Iterable's API takes and writes its path and JSON body to the log under the tag
// "IterableApi" in place of sending it.
package com.iterable.iterableapi;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IterableApi {
    private static final String TAG = "IterableApi";
    private static final IterableApi sharedInstance = new IterableApi();
    // Minted once per process in place of the device's push token.
    private static final String pushToken = UUID.randomUUID().toString();

    private Context context;
    private String apiKey;
    private String email;
    private String userId;

    /**
     * The config argument is ignored here, while Iterable's SDK keeps it for its settings.
     */
    public static void initialize(Context context, String apiKey, IterableConfig config) {
        sharedInstance.context = context.getApplicationContext();
        sharedInstance.apiKey = apiKey;
    }

    public static IterableApi getInstance() {
        return sharedInstance;
    }

    public synchronized void setEmail(String email) {
        this.email = email;
        this.userId = null;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
        this.email = null;
    }

    public void updateUser(JSONObject dataFields) {
        send("/api/users/update", body -> body.put("dataFields", dataFields));
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    public void track(String eventName, JSONObject dataFields) {
        send("/api/events/track", body -> body.put("eventName", eventName).putOpt("dataFields", dataFields));
    }

    public synchronized void updateEmail(String newEmail) {
        if (send("/api/users/updateEmail", "currentEmail", "currentUserId", body -> body.put("newEmail", newEmail)) && email != null) {
            email = newEmail;
        }
    }

    public void registerForPush() {
        send("/api/users/registerDeviceToken", body -> body.put("device", new JSONObject()
                .put("token", pushToken)
                .put("platform", "GCM")
                .put("applicationName", context.getPackageName())));
    }

    private interface Fields {
        void addTo(JSONObject body) throws JSONException;
    }

    private boolean send(String path, Fields fields) {
        return send(path, "email", "userId", fields);
    }

    private synchronized boolean send(String path, String emailKey, String userIdKey, Fields fields) {
        if (context == null) {
            Log.e(TAG, path + " not sent: IterableApi.initialize has not been called");
            return false;
        }
        if (email == null && userId == null) {
            Log.e(TAG, path + " not sent: neither an email nor a user id is set");
            return false;
        }
        try {
            JSONObject body = email != null
                    ? new JSONObject().put(emailKey, email) : new JSONObject().put(userIdKey, userId);
            fields.addTo(body);
            Log.i(TAG, "POST " + path + " " + body);
            return true;
        } catch (JSONException e) {
            Log.e(TAG, path + " not sent", e);
            return false;
        }
    }
}
