/*
 * Wraps the Iterable SDK and Firebase token retrieval behind one shared instance. It also keeps
 * Appboy/Braze status flags in a private SharedPreferences file named com.evnelor.appboy. The
 * Iterable methods all go through IterableApi.getInstance(), so configureIterable has to run
 * first. configureAppboy writes is_appboy_configured and fetches a default Firebase token on a
 * worker thread, handing it to the registered OnEventListener; the other Appboy-style methods read
 * that flag and return early when it is false. initializeFirebaseApp sets the shared firebaseApp
 * field, which registerTokenWithBraze then uses to fetch a token and record it with
 * registered_with_braze.
 */
package com.evnelor.firebaseiterablebaselib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.iterable.iterableapi.IterableApi;
import com.iterable.iterableapi.IterableConfig;

import java.util.List;

import org.json.JSONObject;

public class FirebaseIterableBaseLib {
    /**
     * Created lazily by getInstance; the constructor checks it, so a direct construction after
     * getInstance has run throws.
     */
    private static FirebaseIterableBaseLib instance = null;
    private static final String TAG = "FirebaseAppboyBaseLib";
    /**
     * Receives token strings from the worker thread in configureAppboy and from MyJobService; it
     * stays null until setOnEventListener is called.
     */
    private OnEventListener onEventListener=null;
    /**
     * Set either from an existing app matched in initializeFirebaseApp or by that method's
     * background thread once initializeApp returns; registerTokenWithBraze reads it, and until
     * then it may still be null.
     */
    private FirebaseApp firebaseApp=null;
    /**
     * Compared case-insensitively in registerForPush; any other value, including
     * REGISTER_PUSH_BY_USERID, takes the user-id path.
     */
    public static final String REGISTER_PUSH_BY_EMAIL = "register_push_by_email";
    public static final String REGISTER_PUSH_BY_USERID = "register_push_by_userid";

    /**
     * Method to get singlton instance
     */
    public static FirebaseIterableBaseLib getInstance() {
        // The first call creates the object, and later calls return that same object.
        if (instance == null) {
            instance = new FirebaseIterableBaseLib();
        }
        return instance;
    }

    /**
     * Throws if an instance already exists; use getInstance instead
     */
    public FirebaseIterableBaseLib() {
        // getInstance runs this while the field is still null, so the check passes there; any
        // direct new after that point fails with an Error rather than an Exception.
        if (instance != null) {
            throw new Error("Singlton class, use FirebaseAppboyBaseLib.getInstance instead new");
        }
    }
    /**
     * Initializes the IterableApi singleton with verbose logging; gcmSenderId is not passed on.
     */
    public void configureIterable(Activity activity, String serverKey, String gcmSenderId ) {
        IterableConfig.Builder builder = new IterableConfig.Builder();
        builder.setLogLevel(Log.VERBOSE);
        IterableApi.initialize(activity,serverKey,builder.build());
    }
    public void setEmail(String email){
        IterableApi.getInstance().setEmail(email);
    }
    public void setUserId(String userId){
        IterableApi.getInstance().setUserId(userId);
    }
    public void updateUser(JSONObject jsonObject){
        IterableApi.getInstance().updateUser(jsonObject );
    }
    /**
     * Neither track overload uses its activity argument.
     */
    public void track(String name, Activity activity){
        IterableApi.getInstance().track(name );
    }
    public void track(String name, JSONObject jsonObject, Activity activity){
        IterableApi.getInstance().track(name,jsonObject );
    }
    public void updateEmail(String email){
        IterableApi.getInstance().updateEmail(email );
    }
    /**
     * The email argument is the identifier in both branches. For example, registerForPush("42",
     * "register_push_by_userid", a) calls setUserId("42"). A null registerBy throws
     * NullPointerException. The identity is set before the push registration call.
     */
    public void registerForPush(String email, String registerBy, Activity activity){
        if(registerBy.equalsIgnoreCase(REGISTER_PUSH_BY_EMAIL)) {
            IterableApi.getInstance().setEmail(email);
        }
        else{
            IterableApi.getInstance().setUserId(email);
        }
        IterableApi.getInstance().registerForPush();
    }

    /**
     * Method to configure appboy
     * @param serverKey
     * @param gcmSenderId
     * @param activity
     */
    public void configureAppboy( String serverKey, String gcmSenderId , final Activity activity) {
        Log.i(TAG,"Configuration executed for Appboy");
        // Nothing configures Appboy here, so this is always stored as false
        boolean isConfigurationValid=false;
        if(isConfigurationValid) {
            Log.i(TAG,"Appboy is configured");
        }
        else{
            Log.e(TAG,"Failed to configure Appboy");
        }
        // Stores the flag that isAppboyConfigured and registerTokenWithBraze read; commit writes
        // synchronously, so the value is in place before the token thread starts.
        SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("com.evnelor.appboy",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("is_appboy_configured", isConfigurationValid);
        editor.commit();

        Log.i(TAG,"Getting token from Firebase...");

        // Scope passed together with the sender id to getToken.
        final String fbScope = "FCM";
        if (true) {
            // getToken blocks on the network, so it runs off the calling thread, and the token
            // reaches the caller only through the listener.
            new Thread(new Runnable() {
                public void run() {

                    try {
                        String token = FirebaseInstanceId.getInstance().getToken(gcmSenderId, fbScope);
                        Log.i(TAG,"================");
                        Log.i(TAG,"================");
                        Log.i(TAG,"Registering firebase token in Application class");
                        Log.i(TAG,"================");
                        Log.i(TAG,"================");
                        // If no listener is set this throws, and the catch below logs that
                        // exception as it does a getToken failure.
                        FirebaseIterableBaseLib.getInstance().getOnEventListener().onTokenRefresh(token);
                    } catch (Exception e ) {
                        Log.e(TAG, "Exception while registering Firebase token with Braze.", e);

                    }

                }
            }).start();
        }

    }

    /**
     * appId, apiKey, projectNumber and projectId build the options, and newApp is the app name.
     * The method reuses an existing app whose name matches case-insensitively; otherwise it starts
     * a thread that registers a new named app.
     */
    public void initializeFirebaseApp(String appId, String apiKey, String projectNumber, String projectId,String newApp, final Activity activity) {
        Log.i(TAG,"on initializeFirebaseApp method");
            try {
                FirebaseOptions options =
                              new FirebaseOptions.Builder()
                                .setApplicationId(appId)
                                .setApiKey(apiKey)
                                .setGcmSenderId(projectNumber)
                                .setProjectId(projectId)
                                .build();

                Log.i(TAG,"Check for app already initialized");
                boolean isAppAlreadyInitialized=false;
                List<FirebaseApp>  firebaseApps = FirebaseApp.getApps(activity.getApplicationContext());
                // The loop has no break, so if several names match, the last match is kept.
                for (int i=0; i<firebaseApps.size(); i++) {
                    if(firebaseApps.get(i).getName().equalsIgnoreCase(newApp)){
                        firebaseApp=firebaseApps.get(i);
                        isAppAlreadyInitialized=true;
                        Log.i(TAG,"App with " + newApp + " already initialized");
                    }
                }
                if(isAppAlreadyInitialized) {
                    Log.i(TAG,"App already initialized");
                }
                else{
                    Log.i(TAG,"App not initialized before");
                }
                if(!isAppAlreadyInitialized) {
                    // initializeApp runs on a worker thread, so this method returns before
                    // firebaseApp is set, and the surrounding catch does not see exceptions thrown
                    // there.
                    new Thread(new Runnable() {
                        public void run() {
                            Log.i(TAG,"App with " + newApp + " intializing...");
                            firebaseApp=FirebaseApp.initializeApp(activity.getApplicationContext(), options, newApp);
                            Log.i(TAG,"App initialization requested");
                        }
                    }).start();

                }
            } catch (Exception exp){
                Log.e(TAG,"Failed to initialize Firebase app " + newApp, exp);
            }

    }
    /**
     * onTokenRefresh receives token strings from configureAppboy and MyJobService; nothing in this
     * class calls onGettingCardCount.
     */
    public interface OnEventListener{
        public void  onTokenRefresh(String token);
        public void  onGettingCardCount(int count);
    }

    /**
     * Returns without starting work unless is_appboy_configured is true. The token comes from the
     * firebaseApp field, so it depends on what initializeFirebaseApp has set by then.
     */
    public void registerTokenWithBraze(String senderId, String fbScope, final Activity activity) {
        if(!isAppboyConfigured(activity)){
            Log.e(TAG,"Appboy not configured please use Appboy.configure");
            return;
        }
        Log.i(TAG,"Registering token with appboy(braze)");


        final Context appContext = activity.getApplicationContext();
        if (true) {
            new Thread(new Runnable() {
                public void run() {

                    try {
                        try {
                            // This block only logs whether an instance id can be obtained; a
                            // failure here is caught, and the token fetch below still runs.
                            if(FirebaseInstanceId.getInstance(firebaseApp)==null){
                                Log.e(TAG,"Firebase instance id is null");
                            }
                            else {
                                Log.i(TAG,"Firebase instance id is not null");
                            }
                        }
                        catch (Exception e){
                            Log.e(TAG,"Cant get firebase instance.",e);
                        }
                        String token = FirebaseInstanceId.getInstance(firebaseApp).getToken(senderId, fbScope);
                        Log.i(TAG,"================");
                        Log.i(TAG,"================");
                        Log.i(TAG,"Registering firebase token");
                        Log.i(TAG,"================");
                        Log.i(TAG,"================");
                        // Saves the token and sets registered_with_braze, which
                        // isRegisteredWithBraze reads; nothing is written if getToken throws.
                        SharedPreferences sharedPref = appContext.getSharedPreferences("com.evnelor.appboy",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("firebase_token", token);
                        editor.putBoolean("registered_with_braze", true);
                        editor.commit();
                    } catch (Exception e ) {
                        Log.e(TAG, "Exception while registering Firebase token with Braze.", e);

                    }

                }
            }).start();
        }

    }

    /**
     * Returns false when registerTokenWithBraze has never written the flag.
     */
    public boolean isRegisteredWithBraze(Activity activity){
        SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("com.evnelor.appboy",Context.MODE_PRIVATE);
        boolean result = sharedPref.getBoolean("registered_with_braze",false);
        if(result) {
            Log.i(TAG,"Registered with braze");
        }
        else{
            Log.i(TAG,"Not registered with braze");
        }
        return  result;
    }

    /**
     * Reads the flag that configureAppboy writes, defaulting to false when it is absent.
     */
    public boolean isAppboyConfigured(Activity activity){
        SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("com.evnelor.appboy",Context.MODE_PRIVATE);
        boolean result = sharedPref.getBoolean("is_appboy_configured",false);
        if(result) {
            Log.i(TAG,"Configured appboy");
        }
        else{
            Log.i(TAG,"Not configured appboy");
        }
        return  result;
    }

    public void getNewsFeed(Activity activity){
    }

    /**
     * This method and the four after it only check the configured flag and log when it is false;
     * no further work follows the check.
     */
    public void logCustomEvent(String customEventName, Activity activity) {
        if(!isAppboyConfigured(activity)){
            Log.e(TAG,"Appboy not configured please use Appboy.configure");
            return;
        }
    }

    public void logCustomEventWithProperties(String customName, String branch, String location, Activity activity) {
        if(!isAppboyConfigured(activity)){
            Log.e(TAG,"Appboy not configured please use Appboy.configure");
            return;
        }
    }

    public void setSession(String user, Activity activity) {
        if(!isAppboyConfigured(activity)){
            Log.e(TAG,"Appboy not configured please use Appboy.configure");
            return;
        }
    }

    public void setCustomAttribute(String key, String value, Activity activity) {
        if(!isAppboyConfigured(activity)){
            Log.e(TAG,"Appboy not configured please use Appboy.configure");
            return;
        }
    }
    public void changeUser(String user, Activity activity) {
        if(!isAppboyConfigured(activity)){
            Log.e(TAG,"Appboy not configured please use Appboy.configure");
            return;
        }

    }
    private class SingletonEnforcer {
    }

    public OnEventListener getOnEventListener() {
        return onEventListener;
    }

    /**
     * Replaces any earlier listener. After it is cleared with null, the token thread in
     * configureAppboy logs an exception and MyJobService skips the call.
     */
    public void setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }
}
