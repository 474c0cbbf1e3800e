/*
 * Hosts the cocos2d-x game as an Android activity and bridges its native code to Google Play
 * Games, cloud saves, in-app billing and Flurry analytics. The static mContext, set in onCreate,
 * lets the static bridge methods reach the single activity, and several of them post their work to
 * the UI thread. Signing in starts a load of the cloud state, merges conflicting copies by keeping
 * the larger value of each field, and hands a loaded save back to native code through dataLoaded.
 * Binding the billing service starts a background fetch of coin pack prices, and a purchase result
 * returns through onActivityResult, which consumes the item and reports success or failure to
 * native resultOfPurchaseOperation.
 */
package com.dorsalix;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.chartboost.ChartboostManager;
import com.diwublog.AnalyticX.AnalyticXBridge;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedOfLight extends BaseGameActivity {

    /**
     * Set to the running activity in onCreate; getInstance and the static bridge methods cast it
     * back to SpeedOfLight, so they depend on onCreate having run.
     */
    static Context mContext;
    /**
     * Billing service stub, assigned when the bind started in onCreate connects and cleared to
     * null on disconnect; it is null until the connection arrives.
     */
    IInAppBillingService mService;

    static {
        // Loads the native game library when the class is loaded, before any native method below
        // can be called.
        System.loadLibrary("cocos2dcpp");
    }

    final static int LEADERBOARD_REQUEST_CODE = 5001;
    final static int ACHIEVEMENTS_REQUEST_CODE = 5002;
    final static int IAP_REQUEST_CODE = 5003;

    public SpeedOfLight() {
        super(5);
    }

    public static SpeedOfLight getInstance() {
        return (SpeedOfLight) mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before anything reaches the static accessors, since getInstance simply
        // returns this reference.
        mContext = this;

        AnalyticXBridge.sessionContext = getApplicationContext();
        // Creates the ChartboostManager singleton here, so the shared Chartboost object is
        // obtained on the activity's thread.
        ChartboostManager.getInstance();

        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binds to the Play Store billing service by its explicit package; mService is filled in
        // asynchronously by mServiceConn.onServiceConnected.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        super.onDestroy();
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests an RGB565 surface with no alpha channel, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    @Override
    public void onSignInFailed() {
    }


    // * * * * * * * * * * * * * * * * * * *
    //     GO THROUGH GAME SERVICES
    // * * * * * * * * * * * * * * * * * * *

    @Override
    public void onSignInSucceeded() {
        // Starts an asynchronous load of the cloud save; its result reaches native code later
        // through the callback, independently of the login notification below.
        loadState();

        HashMap<String,String> eventParams = new HashMap<String, String>();
        eventParams.put("Player ID", Games.Players.getCurrentPlayerId(getApiClient()));
        eventParams.put("Player Name", Games.Players.getCurrentPlayer(getApiClient()).getDisplayName());
        FlurryAgent.logEvent("LogIn successful with user", eventParams);

        notifyLoginHasSucceeded();
    }

    public static void gameServicesSignIn() {
        ((SpeedOfLight)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((SpeedOfLight)mContext).beginUserInitiatedSignIn();
            }
        });
    }

    public static void gameServicesSignOut() {
        ((SpeedOfLight)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uploads the current native save before signing out, since updateState does
                // nothing once the player is signed out.
                String saveStr = returnSaveString();
                Log.w("Speed of Light", "saveData --- GOING TO SAVE STRING: " + saveStr);
                updateState(saveStr);
                ((SpeedOfLight)mContext).signOut();
                notifyLogoutHasSucceeded();
            }
        });
    }

    public static boolean gameServicesIsSignedIn() {
        return ((SpeedOfLight)mContext).isSignedIn();
    }

    public static void updateTopScoreLeaderboard(String leaderboardID, int topScore) {
        // When not signed in the score is dropped; nothing queues it for later.
        if (gameServicesIsSignedIn()) {
            Log.d("Speed of Light", "achieve - leaderboard '" + leaderboardID + "', score: " + topScore);
            Games.Leaderboards.submitScore(((SpeedOfLight)mContext).getApiClient(), leaderboardID, topScore);
        }
    }

    public static void unlockAchievement(String idFromCPP) {
        if (gameServicesIsSignedIn()) {
            Log.d("Speed of Light", "achieve - we arrive to java with: " + idFromCPP);
            Games.Achievements.unlock(((SpeedOfLight)mContext).getApiClient(), idFromCPP);
        }
    }

    public static void incrementAchievement(String idFromCPP, int steps) {
        if (gameServicesIsSignedIn()) {
            // Like unlockAchievement, the increment is skipped entirely while signed out.
            Games.Achievements.increment(((SpeedOfLight)mContext).getApiClient(), idFromCPP, steps);
        }
    }

    public static void showLeaderboards(final String idFromCPP) {
        ((SpeedOfLight)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((SpeedOfLight)mContext).startActivityForResult(Games.Leaderboards.getLeaderboardIntent(((SpeedOfLight) mContext).getApiClient(), idFromCPP), LEADERBOARD_REQUEST_CODE);
            }
        });
    }

    public static void showAchievements() {
        ((SpeedOfLight)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((SpeedOfLight)mContext).startActivityForResult(Games.Achievements.getAchievementsIntent(((SpeedOfLight)mContext).getApiClient()), ACHIEVEMENTS_REQUEST_CODE);
            }
        });
    }

    /**
     * Opens the list of all leaderboards rather than returning an intent, and shares
     * LEADERBOARD_REQUEST_CODE with showLeaderboards.
     */
    public static void getAllLeaderboardsIntent() {
        ((SpeedOfLight)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((SpeedOfLight)mContext).startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(((SpeedOfLight)mContext).getApiClient()), LEADERBOARD_REQUEST_CODE);
            }
        });
    }


    // * * * * * * * * * * * * * * * * * * *
    //     GAME SERVICES - APP STATE
    // * * * * * * * * * * * * * * * * * * *


    public String resolveConflict(String localString, String serverString) {
        // Save strings are ';'-separated integers merged field by field, keeping the larger value.
        // For example local "3;10;" and server "5;7;" split into [3,10] and [5,7] and resolve to
        // "5;10;"; split drops the trailing empty field.
        String[] localData = localString.split("[;]");
        String[] serverData = serverString.split("[;]");

        // For example server "1;2;3" against local "1;2" returns "1;2;3" unchanged.
        if (serverData.length != localData.length) {
            return serverString; // differing layouts: keep the server copy
        }

        String resultString = "";
        for (int i=0; i<serverData.length; i++) {
            int localValue = Integer.parseInt(localData[i]);
            int serverValue = Integer.parseInt(serverData[i]);

            // Each merged field is followed by ';', so the result always ends with a separator
            // even when the inputs did not.
            resultString = resultString + Math.max(localValue,serverValue) + ";";
        }
        Log.d("Speed of Light", "saveData - CONFLICT resolved: ");
        Log.d("Speed of Light", "saveData -     " + localString);
        Log.d("Speed of Light", "saveData -     " + serverString);
        Log.d("Speed of Light", "saveData -     " + resultString);

        return resultString;
    }


    /**
     * Writes the string to cloud save slot 0 as UTF-8 bytes; loadState reads back the same slot.
     */
    public static void updateState(String stringToSave) {

        if(((SpeedOfLight)mContext).isSignedIn()) {

            byte[] my_app_state;
            try {
                Log.d("Speed of Light", "SaveData - Received: '" + stringToSave + "'");
                my_app_state = stringToSave.getBytes("UTF-8");
                // Decodes the bytes again only to log exactly what will be stored.
                String wayBack = new String(my_app_state, "UTF-8");
                Log.d("Speed of Light", "SaveData - Really saving: '" + wayBack + "'");
                AppStateManager.update(((SpeedOfLight)mContext).getApiClient(), 0, my_app_state);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public static void loadState() {
        if(((SpeedOfLight)mContext).isSignedIn()) {
            // The load is asynchronous; onResult runs later with either a loaded result or a
            // conflict to resolve.
            AppStateManager.load(((SpeedOfLight)mContext).getApiClient(), 0).setResultCallback(new ResultCallback<AppStateManager.StateResult>() {
                @Override
                public void onResult(AppStateManager.StateResult stateResult) {
                    Log.d("Speed of Light", "SaveData - LOAD STATE");

                    AppStateManager.StateConflictResult conflictResult = stateResult.getConflictResult();
                    AppStateManager.StateLoadedResult loadedResult = stateResult.getLoadedResult();

                    // A loaded result takes precedence; a conflict is handled only when no loaded
                    // result came back, and if both are null nothing happens.
                    if (loadedResult != null) {
                        ((SpeedOfLight) mContext).processStateLoaded(loadedResult);
                    } else {
                        if (conflictResult != null) {
                            ((SpeedOfLight) mContext).processStateConflict(conflictResult);
                        }
                    }
                }
            });
        }
    }


    /**
     * Merges the local and server copies with resolveConflict and submits the merge under the
     * conflict's state key, tagged with the version the conflict reported.
     */
    private void processStateConflict(AppStateManager.StateConflictResult result) {
        Log.d("Speed of Light", "SaveData - STATE CONFLICT: " + result.getLocalData());
        Log.d("Speed of Light", "SaveData - STATE CONFLICT: " + result.getServerData());
        Log.d("Speed of Light", "SaveData - STATE CONFLICT: " + result.getStateKey());
        Log.d("Speed of Light", "SaveData - STATE CONFLICT: " + result.getStatus());
        Log.d("Speed of Light", "SaveData - STATE CONFLICT: " + result.getResolvedVersion());

        try {
            byte[] serverData = result.getServerData();
            byte[] localData = result.getLocalData();

            String localGame = new String(localData,"UTF-8");
            String serverGame = new String(serverData,"UTF-8");

            String resolvedGame = resolveConflict(localGame, serverGame);
            AppStateManager.resolve(getApiClient(), result.getStateKey(), result.getResolvedVersion(), resolvedGame.getBytes(Charset.forName("UTF-8")));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void processStateLoaded(AppStateManager.StateLoadedResult result) {
        Log.d("Speed of Light", "SaveData - PROCESS STATE LOADED: " + result.getLocalData());
        Log.d("Speed of Light", "SaveData - PROCESS STATE LOADED: " + result.getStateKey());
        Log.d("Speed of Light", "SaveData - PROCESS STATE LOADED: " + result.getStatus());

        Log.d("Speed of Light", "saveData - STATE LOADED");

        byte[] data = result.getLocalData();
        // Only a successful status with a non-empty payload reaches native dataLoaded; an empty
        // slot is logged as a failure.
        if (result.getStatus().isSuccess()) {
            try {
                String retrievedString = new String(data, "UTF-8");
                if (data.length > 0) {
                    dataLoaded(retrievedString);
                } else {
                    Log.e("Speed of Light", "saveData - LOAD STATE FAILED");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            if (result.getStatus().getStatusCode() == 3) {
                Log.e("Speed of Light", "saveData - LOAD STATE FAILED [2]");
            } else {
                Log.e("Speed of Light", "saveData - LOAD STATE FAILED [3]");
            }
        }
    }


    // * * * * * * * * * * * * * * * * * * *
    //          PURCHASING STUFF
    // * * * * * * * * * * * * * * * * * * *

    // in-app
    private static native void resultOfPurchaseOperation(int result, String productID);
    /**
     * Implemented in the native library; supplies the string that gameServicesSignOut uploads.
     */
    private static native String returnSaveString();

    private static native void notifyLoginHasSucceeded();
    private static native void notifyLogoutHasSucceeded();
    private static native void dataLoaded(String dataSaved);

    /**
     * Tracks the billing service binding; a connection also triggers the background price fetch,
     * so fetched prices exist only after the service is bound.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            preparePrices();
        }
    };

    // get Price of item
    public static  String getPrice(int typeOfIAP) {
        // Stays empty when the query throws or the response code is nonzero.
        String price = "";

        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add("com.dorsalix.speedoflight.coinpack1");
        skuList.add("com.dorsalix.speedoflight.coinpack2");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            // A synchronous call to the billing service at API version 3, made on the caller's
            // thread.
            Bundle skuDetails = getInstance().mService.getSkuDetails(3, getInstance().getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                // typeOfIAP indexes the returned DETAILS_LIST directly, e.g. 0 picks the first
                // entry.
                String thisResponse = responseList.get(typeOfIAP);
                JSONObject object = new JSONObject(thisResponse);
                price = object.getString("price");

            }


        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return price;
    }

    /**
     * Filled by the preparePrices thread and read by getPriceWithString; each fetch replaces it
     * with a fresh empty list before adding prices.
     */
    static ArrayList <String> pricesList;

    // fetch the prices of all items in the background
    public static  void preparePrices() {
        Thread preparePricesThread = new Thread() {
            public void run() {
                try {
                    pricesList = new ArrayList<String>();

                    ArrayList<String> skuList = new ArrayList<String> ();
                    skuList.add("com.dorsalix.speedoflight.coinpack1");
                    skuList.add("com.dorsalix.speedoflight.coinpack2");
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                    try {
                        Bundle skuDetails = getInstance().mService.getSkuDetails(3, getInstance().getPackageName(), "inapp", querySkus);
                        int response = skuDetails.getInt("RESPONSE_CODE");

                        if (response == 0) {
                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                            // Prices are appended in the order the service lists them, one per
                            // detail entry.
                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                pricesList.add(object.getString("price"));
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        preparePricesThread.start();
    }

    public static String getPriceWithString(int priceIndex) {
        String price = "";

        // Until the fetch has filled an entry, fixed prices stand in: index 0 gives "$0.99", index
        // 1 gives "$1.49", and any other missing index gives the empty string.
        if (pricesList.size() <= priceIndex) {
            if (priceIndex == 0) {
                price = "$0.99";
            } else if (priceIndex == 1) {
                price = "$1.49";
            }
        } else {
            price = pricesList.get(priceIndex);
        }

        return price;
    }


    public static void purchaseItem(String itemId) {
        try {

            // Without a bound billing service the purchase is skipped with only a log line and no
            // result sent to native code.
            if (getInstance().mService == null) {
                Log.d("SpeedOfLight", "purchaseItem - mService is null");
            } else {
                // The last argument is the developer payload, sent empty.
                Bundle buyIntentBundle = getInstance().mService.getBuyIntent(3, getInstance().getPackageName(),
                        itemId, "inapp", "");

                // On a zero response the Play purchase screen opens and its outcome arrives in
                // onActivityResult under IAP_REQUEST_CODE; a nonzero response ends here without
                // notifying native code.
                if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    getInstance().startIntentSenderForResult(pendingIntent.getIntentSender(),
                            IAP_REQUEST_CODE, new Intent(), 0, 0, 0);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, such as leaderboards and achievements, are only passed to the
        // superclass.
        if (requestCode == IAP_REQUEST_CODE) {
            boolean InAppPurchaseSucceeded = false;
            String itemID = "";

            // RESPONSE_CODE defaults to 0 when absent; it only drives the analytics events, while
            // success depends on resultCode and on consumption.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (responseCode == 1) {        // Cancel purchase
                FlurryAgent.logEvent("Purchase CANCELED");
            } else if (responseCode == 0 || responseCode == 1) {

            } else {                // Problem of purchasing
                FlurryAgent.logEvent("Purchase ERROR");
            }

            if (resultCode == RESULT_OK) {
                try {
                    // The purchase is consumed right away so the same coin pack can be bought
                    // again; success is reported only when consumePurchase returns 0.
                    JSONObject jo = new JSONObject(purchaseData);
                    String purchaseToken = jo.getString("purchaseToken");
                    itemID = jo.getString("productId");

                    int response = mService.consumePurchase(3, getPackageName(), purchaseToken);

                    if (response == 0) {
                        InAppPurchaseSucceeded = true;
                    }
                } catch (JSONException e) {
                    Log.d("SpeedOfLight", "Failed to parse purchase data.");
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Native code receives 1 with the product ID on success, otherwise 0, with itemID
            // still empty if the purchase data was never parsed.
            int successValue = 0;
            if (InAppPurchaseSucceeded) {
                successValue = 1;
            }

            resultOfPurchaseOperation(successValue, itemID);
        }

    }
}
