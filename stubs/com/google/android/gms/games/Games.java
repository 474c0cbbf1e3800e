package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Play game services (a game's server): players, leaderboards and achievements kept in memory. */
public final class Games {

    public static final class Players {
        /** The player's id is the signed-in account's name; the display name is its part before '@'. */
        public static String getCurrentPlayerId(GoogleApiClient client) {
            return client.getAccount().name;
        }

        public static Player getCurrentPlayer(GoogleApiClient client) {
            return new Player(getCurrentPlayerId(client).split("@")[0]);
        }
    }

    public static final class Leaderboards {
        /** Each player's best score on each leaderboard. */
        public static final Map<String, Map<String, Long>> bestScores = new HashMap<>();

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            ofPlayer(bestScores, client).merge(leaderboardId, score, Math::max);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }
    }

    public static final class Achievements {
        /** Each player's achievements: those unlocked, and the steps of those incremented. */
        public static final Map<String, Map<String, Boolean>> unlocked = new HashMap<>();
        public static final Map<String, Map<String, Integer>> steps = new HashMap<>();

        public static void unlock(GoogleApiClient client, String id) {
            ofPlayer(unlocked, client).put(id, true);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            ofPlayer(steps, client).merge(id, numSteps, Integer::sum);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }

    /** A game services player. */
    public static final class Player {
        private final String displayName;

        Player(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private static <V> Map<String, V> ofPlayer(Map<String, Map<String, V>> all, GoogleApiClient client) {
        return all.computeIfAbsent(Players.getCurrentPlayerId(client), player -> new HashMap<>());
    }
}
