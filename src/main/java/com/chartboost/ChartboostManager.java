/*
 * Wraps the shared Chartboost object in a lazily created singleton and moves its setup calls onto
 * the activity's UI thread. init stores the app ID and signature, then init and startSession each
 * place one Method in methodToRun and post this object as a Runnable; run performs that call and
 * resets the field to NONE. showInterstitial and onBackPressed call Chartboost directly on the
 * caller's thread.
 */
package com.chartboost;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.dorsalix.SpeedOfLight;

public class ChartboostManager implements Runnable {

    private static ChartboostManager instance;
    private Chartboost cb;
    private String appID;
    private String appSignature;

    /**
     * Holds the one call waiting for the UI thread; it is volatile so a spinning caller sees run
     * reset it to NONE.
     */
    private volatile Method methodToRun = Method.NONE;

    private ChartboostManager() {
        cb = Chartboost.sharedChartboost();
    }

    public static ChartboostManager getInstance() {
        if (instance == null) {
            instance = new ChartboostManager();
        }
        return instance;
    }

    public void startSession() {
        Log.d("SlotBonanza", "startSession()");
        runOnUIThread(Method.START_SESSION);
    }

    public void showInterstitial() {
        Log.d("SlotBonanza", "showInterstitial()");
        cb.showInterstitial();
    }

    public void init(String appID, String appSignature) {
        Log.d("SlotBonanza", "init()");
        this.appID = appID;
        this.appSignature = appSignature;
        runOnUIThread(Method.INIT);
    }

    private synchronized void runOnUIThread(Method method) {
        // Spins until run has cleared the previous request, so a second call cannot overwrite the
        // pending one before the UI thread reads it.
        while (methodToRun != Method.NONE) {
            // wait until the previously queued method has run
        }
        methodToRun = method;
        SpeedOfLight.getInstance().runOnUiThread(this);
    }

    @Override
    public void run() {
        switch (methodToRun) {
            case INIT:
                cb.onCreate(SpeedOfLight.getInstance(), appID, appSignature, null);
                break;
            case START_SESSION:
                cb.startSession();
                break;
            default:
                break;
        }
        methodToRun = Method.NONE;
    }

    public boolean onBackPressed() {
        return cb.onBackPressed();
    }

    private enum Method {
        NONE, INIT, START_SESSION
    }

}
