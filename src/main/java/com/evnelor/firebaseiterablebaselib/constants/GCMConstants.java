/*
 * Holds three string keys for GCM registration requests and for their success or failure outcomes.
 */
package com.evnelor.firebaseiterablebaselib.constants;

public class GCMConstants {
    /**
     * The fields are static but not final, so code can reassign them at runtime.
     */
    public static String REGISTER_GCM = "register_gcm";
    public static String REGISTRATION_SUCCESS = "registration_success";
    public static String REGISTRATION_FAILED = "registration_failed";
}
