/*
 * Signs in through the game's static entry points with an account added to the shadow
 * AccountManager, then checks what reaches the native game's log, the analytics log and the
 * in-memory leaderboards, achievements and save slots. TestGame.signedIn starts the activity with
 * an empty store and signs in with the first Google account. Without an account the same calls
 * must leave all of these untouched.
 */
package com.dorsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

    @Test
    public void signInWithAGoogleAccountTellsTheGameAndAnalytics() throws Exception {
        TestGame.signedIn("ana@gmail.com");

        assertTrue(SpeedOfLight.gameServicesIsSignedIn());
        assertTrue(TestGame.log("cocos2dcpp").contains("notifyLoginHasSucceeded()"));
        String event = TestGame.log("FlurryAgent").get(0);
        // The parameters print as a map, whose entry order is not fixed, so only the prefix and
        // each entry are checked.
        assertTrue(event, event.startsWith("LogIn successful with user {")
                && event.contains("Player ID=ana@gmail.com") && event.contains("Player Name=ana"));
    }

    @Test
    public void withoutAnAccountSignInFailsAndScoresLeaveNoTrace() throws Exception {
        // No account is added, so the sign-in finds no Google account and fails.
        TestGame.start(TestGame.store(Map.of()));
        SpeedOfLight.gameServicesSignIn();
        // These maps are static and may hold other tests' entries, so their text before and after
        // is compared instead of checking that they are empty.
        String before = "" + Games.Leaderboards.bestScores + Games.Achievements.unlocked + Games.Achievements.steps;

        SpeedOfLight.updateTopScoreLeaderboard("top", 10);
        SpeedOfLight.unlockAchievement("first");
        SpeedOfLight.incrementAchievement("many", 1);

        assertFalse(SpeedOfLight.gameServicesIsSignedIn());
        assertEquals(before, "" + Games.Leaderboards.bestScores + Games.Achievements.unlocked + Games.Achievements.steps);
        assertEquals(0, TestGame.log("cocos2dcpp").size());
    }

    @Test
    public void signOutSavesTheGamesStringFirst() throws Exception {
        TestGame.signedIn("out@gmail.com");
        SpeedOfLight.updateState("4;0;2");
        SpeedOfLight.loadState(); // the game now holds "4;0;2"

        SpeedOfLight.gameServicesSignOut();

        AppStateManager.Slot slot = AppStateManager.server.get("out@gmail.com/0");
        // Version 2: the save from updateState moves the slot from 0 to 1, and the load brings the
        // device copy to 1, so the save on sign-out matches and moves it to 2. That save has to
        // come before disconnecting, since the slot is looked up by the signed-in account's name.
        assertEquals("4;0;2 2", new String(slot.data, "UTF-8") + " " + slot.version);
        assertFalse(SpeedOfLight.gameServicesIsSignedIn());
        assertTrue(TestGame.log("cocos2dcpp").contains("notifyLogoutHasSucceeded()"));
    }

    @Test
    public void leaderboardKeepsTheBestScoreAndAchievementsAddUp() throws Exception {
        TestGame.signedIn("best@gmail.com");

        SpeedOfLight.updateTopScoreLeaderboard("top", 300);
        // The lower second score does not replace 300, because submitScore keeps the maximum; the
        // increments of 2 and 3 add up to 5.
        SpeedOfLight.updateTopScoreLeaderboard("top", 200);
        SpeedOfLight.unlockAchievement("first");
        SpeedOfLight.incrementAchievement("many", 2);
        SpeedOfLight.incrementAchievement("many", 3);

        assertEquals("{top=300}", "" + Games.Leaderboards.bestScores.get("best@gmail.com"));
        assertEquals("{first=true}", "" + Games.Achievements.unlocked.get("best@gmail.com"));
        assertEquals("{many=5}", "" + Games.Achievements.steps.get("best@gmail.com"));
    }

    @Test
    public void screensStartForResultWithTheirRequestCodes() throws Exception {
        SpeedOfLight game = TestGame.signedIn("eyes@gmail.com");
        SpeedOfLight.showLeaderboards("top");
        SpeedOfLight.getAllLeaderboardsIntent();
        SpeedOfLight.showAchievements();

        String started = "";
        for (IntentForResult screen; (screen = shadowOf(game).getNextStartedActivityForResult()) != null; ) {
            // Intents without the leaderboard extra print null, so only the single-leaderboard
            // screen shows its id.
            started += screen.intent.getAction() + " " + screen.intent.getStringExtra("leaderboardId") + " " + screen.requestCode + ", ";
        }
        // Both leaderboard screens use request code 5001 and the achievements screen 5002;
        // getAllLeaderboardsIntent starts its screen as well as building it.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS null 5002, " // newest first
                + "com.google.android.gms.games.SHOW_LEADERBOARDS null 5001, com.google.android.gms.games.SHOW_LEADERBOARD top 5001, ", started);
    }
}
