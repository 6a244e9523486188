/*
 * Stand-in for Google's push registration client (GCMRegistrar), which no package registry
 * serves and whose service can't be reached here. It issues a registration id at once, keeps it
 * in the app's SharedPreferences and delivers no messages.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS_NAME = "com.google.android.gcm";
    private static final String REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every device here can take push messages. */
    public static void checkDevice(Context context) {
    }

    /** The stand-in needs no manifest entries. */
    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        preferences(context).edit().putString(REGISTRATION_ID, UUID.randomUUID().toString()).commit();
    }

    /** The id register issued, or "" before that. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
