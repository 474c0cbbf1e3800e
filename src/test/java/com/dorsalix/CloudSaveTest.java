/*
 * Drives cloud save through the game's static entry points against the in-memory slot server. A
 * saved string loads back into the native game, an empty save fails to load, and a conflict
 * between two clients is merged field by field.
 */
package com.dorsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {

    @Test
    public void aSaveLoadsBackIntoTheGameAndAnEmptyOneFails() throws Exception {
        TestGame.signedIn("save@gmail.com");

        SpeedOfLight.updateState("1;2;3");
        SpeedOfLight.loadState();
        SpeedOfLight.updateState("");
        SpeedOfLight.loadState();

        // The other cocos2dcpp entry is the sign-in notice, and the failed load after the empty
        // save adds none, so there are two.
        assertEquals("dataLoaded(1;2;3)", TestGame.log("cocos2dcpp").get(1));
        assertEquals(2, TestGame.log("cocos2dcpp").size());
        assertTrue(TestGame.log("Speed of Light").contains("saveData - LOAD STATE FAILED"));
    }

    @Test
    public void aConflictWithAnotherDeviceResolvesToTheLargerFields() throws Exception {
        TestGame.signedIn("two@gmail.com");
        GoogleApiClient otherDevice = new GoogleApiClient();
        otherDevice.connect(new Account("two@gmail.com", "com.google"));
        // The other client writes first and moves the server slot from version 0 to 1, so the
        // game's own client, still at 0, is marked in conflict when it next updates.
        AppStateManager.update(otherDevice, 0, "5;1;9".getBytes("UTF-8"));

        SpeedOfLight.updateState("3;4;2");
        SpeedOfLight.loadState();
        SpeedOfLight.loadState();

        // Each field keeps its maximum: 5 against 3, 1 against 4 and 9 against 2 give 5;4;9,
        // written with a trailing separator.
        assertEquals("dataLoaded(5;4;9;)", TestGame.log("cocos2dcpp").get(1));
    }

    @Test
    public void resolveConflictTakesTheLargerOfEachFieldOrTheServersCopyWhenLayoutsDiffer() throws Exception {
        SpeedOfLight game = TestGame.start(TestGame.store(java.util.Map.of())).get();

        assertEquals("7;5;0;", game.resolveConflict("7;2;0", "1;5;0"));
        // Three fields against two do not line up, so the second argument, the server's copy, is
        // returned unchanged.
        assertEquals("1;5", game.resolveConflict("7;2;0", "1;5"));
    }
}
