package com.google.example.games.basegameutils;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.GoogleApiClient;

import org.cocos2dx.lib.Cocos2dxActivity;

/** Stand-in for Google's BaseGameUtils activity: signs in to the game services with the device's Google account. */
public abstract class BaseGameActivity extends Cocos2dxActivity {
    private final GoogleApiClient apiClient = new GoogleApiClient();

    /** requestedClients: the services that the client asks for; here all of them are served. */
    protected BaseGameActivity(int requestedClients) {
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return apiClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            onSignInFailed();
        } else {
            apiClient.connect(accounts[0]);
            onSignInSucceeded();
        }
    }

    public void signOut() {
        apiClient.disconnect();
    }

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();
}
