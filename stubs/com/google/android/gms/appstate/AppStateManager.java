package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play game services' cloud save (a game's server): each player's slots kept in memory,
 * and each GoogleApiClient, one device, with its own copy of a slot and the version it last had from the server.
 */
public final class AppStateManager {
    private static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

    /** A slot's data and version, on the server or as a device has it. */
    public static final class Slot {
        public byte[] data;
        public int version;
        boolean inConflict;
    }

    /** The server's slots, by player id and key: "player/key". */
    public static final Map<String, Slot> server = new HashMap<>();
    private static final Map<GoogleApiClient, Map<Integer, Slot>> devices = new WeakHashMap<>();

    public static void update(GoogleApiClient client, int stateKey, byte[] data) {
        Slot onServer = onServer(client, stateKey), onDevice = onDevice(client, stateKey);
        onDevice.data = data;
        if (onDevice.version == onServer.version) {
            onServer.data = data;
            onDevice.version = ++onServer.version;
        } else {
            onDevice.inConflict = true;
        }
    }

    public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
        Slot onServer = onServer(client, stateKey), onDevice = onDevice(client, stateKey);
        if (onDevice.inConflict) {
            return new PendingResult<>(new StateResult(new StateConflictResult(stateKey, onDevice.data,
                    onServer.data, Integer.toString(onServer.version))));
        }
        if (onServer.data == null) {
            return new PendingResult<>(new StateResult(new StateLoadedResult(stateKey, null,
                    new Status(STATUS_STATE_KEY_NOT_FOUND))));
        }
        onDevice.data = onServer.data;
        onDevice.version = onServer.version;
        return new PendingResult<>(new StateResult(new StateLoadedResult(stateKey, onServer.data, new Status(0))));
    }

    public static void resolve(GoogleApiClient client, int stateKey, String resolvedVersion, byte[] resolvedData) {
        Slot onServer = onServer(client, stateKey), onDevice = onDevice(client, stateKey);
        // A version that no longer matches the server's is dropped here with no result, whereas
        // Google Play services' resolve returns a pending result, which can carry a new conflict.
        if (Integer.parseInt(resolvedVersion) == onServer.version) {
            onServer.data = onDevice.data = resolvedData;
            onDevice.version = ++onServer.version;
            onDevice.inConflict = false;
        }
    }

    private static Slot onServer(GoogleApiClient client, int stateKey) {
        // Any state key and data of any size are accepted here, unlike Google Play services' cloud
        // save, which allows a small fixed number of keys and limits the data's size.
        return server.computeIfAbsent(Games.Players.getCurrentPlayerId(client) + "/" + stateKey, slot -> new Slot());
    }

    private static Slot onDevice(GoogleApiClient client, int stateKey) {
        return devices.computeIfAbsent(client, device -> new HashMap<>()).computeIfAbsent(stateKey, slot -> new Slot());
    }

    public static class StateResult {
        private final StateLoadedResult result;

        StateResult(StateLoadedResult result) {
            this.result = result;
        }

        public StateLoadedResult getLoadedResult() {
            return result instanceof StateConflictResult ? null : result;
        }

        public StateConflictResult getConflictResult() {
            return result instanceof StateConflictResult ? (StateConflictResult) result : null;
        }
    }

    public static class StateLoadedResult {
        private final int stateKey;
        private final byte[] localData;
        private final Status status;

        StateLoadedResult(int stateKey, byte[] localData, Status status) {
            this.stateKey = stateKey;
            this.localData = localData;
            this.status = status;
        }

        public int getStateKey() {
            return stateKey;
        }

        public byte[] getLocalData() {
            return localData;
        }

        public Status getStatus() {
            return status;
        }
    }

    /** The device's copy (local data) against the server's, and the server's version to resolve against. */
    public static class StateConflictResult extends StateLoadedResult {
        private final byte[] serverData;
        private final String resolvedVersion;

        StateConflictResult(int stateKey, byte[] localData, byte[] serverData, String resolvedVersion) {
            super(stateKey, localData, new Status(0));
            this.serverData = serverData;
            this.resolvedVersion = resolvedVersion;
        }

        public byte[] getServerData() {
            return serverData;
        }

        public String getResolvedVersion() {
            return resolvedVersion;
        }
    }
}
