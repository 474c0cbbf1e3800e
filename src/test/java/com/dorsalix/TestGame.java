package com.dorsalix;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Starts SpeedOfLight as Android does, with the Play Store stand-in bound for the Intent that it binds. */
final class TestGame {
    static final String COINPACK1 = "com.dorsalix.speedoflight.coinpack1", COINPACK2 = "com.dorsalix.speedoflight.coinpack2";

    static PlayStore store(Map<String, String> catalogue) {
        return new PlayStore(RuntimeEnvironment.getApplication(), catalogue);
    }

    static ActivityController<SpeedOfLight> start(PlayStore store) throws InterruptedException {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                billing, new ComponentName("com.android.vending", "PlayStore"), store);
        ActivityController<SpeedOfLight> game = Robolectric.buildActivity(SpeedOfLight.class).setup();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == SpeedOfLight.class) {
                thread.join(); // preparePrices
            }
        }
        return game;
    }

    /** The game started with an empty store and signed in with that Google account. */
    static SpeedOfLight signedIn(String accountName) throws InterruptedException {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(accountName, "com.google"));
        SpeedOfLight game = start(store(Map.of())).get();
        SpeedOfLight.gameServicesSignIn();
        return game;
    }

    /** The Android log's messages under that tag; "cocos2dcpp" is what the native game received. */
    static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
