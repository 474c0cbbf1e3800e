package com.flurry.android;

import android.util.Log;

import java.util.Map;

/** Stand-in for Flurry analytics, whose service is out of reach: each event and its parameters go to the Android log. */
public final class FlurryAgent {

    public static void logEvent(String eventId) {
        Log.i("FlurryAgent", eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i("FlurryAgent", eventId + " " + parameters);
    }
}
