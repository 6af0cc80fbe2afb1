// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it keeps the current
// activity and writes each message meant for the game to the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Logs "object.method: message" under the tag "Unity", where a run reads what the game's
     * script would receive.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
