/*
 * Checks the ad manager against the shared Chartboost: an interstitial appears only once init and
 * startSession have run, and the back key closes it exactly once. A second init and startSession,
 * started on another thread, must end within five seconds while the main looper is run.
 */
package com.dorsalix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.chartboost.ChartboostManager;
import com.chartboost.sdk.Chartboost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChartboostManagerTest {

    @Test
    public void anInterstitialShowsOnlyInASessionAndBackTakesItDown() throws Exception {
        SpeedOfLight game = TestGame.start(TestGame.store(Map.of())).get();
        ChartboostManager ads = ChartboostManager.getInstance();
        ads.showInterstitial();
        // No session has been opened yet, so showInterstitial copies a false sessionOpen and back
        // has nothing to consume.
        assertFalse(ads.onBackPressed());

        ads.init("app-id", "app-signature");
        ads.startSession();
        ads.showInterstitial();

        assertSame(game, Chartboost.sharedChartboost().activity);
        assertTrue(ads.onBackPressed());
        assertFalse(ads.onBackPressed());

        Thread gl = new Thread(() -> { ads.init("app-id", "app-signature"); ads.startSession(); });
        gl.start();
        Thread.sleep(200);
        // The loop runs queued main-looper tasks until the thread ends or five seconds pass. If
        // the thread waits on work posted to the main thread, that work runs only when a
        // Robolectric test idles the looper.
        for (long end = System.nanoTime() + 5_000_000_000L; gl.isAlive() && System.nanoTime() < end; ) {
            shadowOf(game.getMainLooper()).idle();
        }
        assertFalse(gl.isAlive());
    }
}
