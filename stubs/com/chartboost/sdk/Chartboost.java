package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the Chartboost ad service: it keeps the session and interstitial state and shows no real ad. */
public class Chartboost {
    private static Chartboost instance;
    public Activity activity;
    public String appId, appSignature;
    public boolean sessionOpen, interstitialShowing;

    public static Chartboost sharedChartboost() {
        if (instance == null) {
            instance = new Chartboost();
        }
        return instance;
    }

    /**
     * The delegate is ignored in this stub, so no callback ever fires; Chartboost's SDK reports ad
     * events to it.
     */
    public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
        this.activity = activity;
        this.appId = appId;
        this.appSignature = appSignature;
    }

    public void startSession() {
        sessionOpen = appId != null;
        if (!sessionOpen) {
            Log.w("Chartboost", "startSession: no app id, onCreate first");
        }
    }

    public void showInterstitial() {
        interstitialShowing = sessionOpen;
    }

    public boolean onBackPressed() {
        boolean wasShowing = interstitialShowing;
        interstitialShowing = false;
        return wasShowing;
    }
}
