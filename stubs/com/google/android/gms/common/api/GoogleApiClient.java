package com.google.android.gms.common.api;

import android.accounts.Account;

/** Stand-in for Google Play services' client: one device's connection, signed in with a Google account. */
public class GoogleApiClient {
    private Account account;

    public void connect(Account account) {
        this.account = account;
    }

    public void disconnect() {
        account = null;
    }

    public boolean isConnected() {
        return account != null;
    }

    public Account getAccount() {
        return account;
    }
}
