// Stand-in for Firebase's instance-id service, which needs Google Play services and Google's servers:
// each instance mints its id once and binds its tokens to that id, the sender and the scope.
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class FirebaseInstanceId {
    // The default app is set up by the host app from its own configuration, not through FirebaseApp here.
    private static final FirebaseInstanceId defaultInstance = new FirebaseInstanceId();
    private static final Map<FirebaseApp, FirebaseInstanceId> instances = new HashMap<>();

    private final String id = UUID.randomUUID().toString();

    /**
     * Firebase throws here unless the default FirebaseApp has been initialized; this stub returns
     * one instance bound to no app.
     */
    public static FirebaseInstanceId getInstance() {
        return defaultInstance;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        Objects.requireNonNull(app, "FirebaseApp");
        synchronized (instances) {
            return instances.computeIfAbsent(app, a -> new FirebaseInstanceId());
        }
    }

    public String getToken(String senderId, String scope) throws IOException {
        // A real sender id is the project number.
        if (senderId == null || !senderId.matches("[0-9]+")) {
            throw new IOException("INVALID_SENDER");
        }
        return id + ":" + senderId + ":" + scope;
    }
}
