// Stand-in for Firebase's FirebaseApp: one list of named apps for the process, each with its options.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (apps) {
            return new ArrayList<>(apps);
        }
    }

    /**
     * Firebase trims the name before checking for a duplicate; this stub compares the name exactly
     * as given.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (apps) {
            for (FirebaseApp app : apps) {
                if (app.name.equals(name)) {
                    throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
                }
            }
            FirebaseApp app = new FirebaseApp(name, options);
            apps.add(app);
            return app;
        }
    }

    public String getName() {
        return name;
    }
}
