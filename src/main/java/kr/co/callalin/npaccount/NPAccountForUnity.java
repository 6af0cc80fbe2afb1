package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account SDK's entry for Unity, which the game calls first. The activity last given to
 * getInstance is the Context that the SDK reads its settings and session with.
 */
public class NPAccountForUnity {
    private static NPAccountForUnity instance;
    private static Activity activity;

    public static synchronized NPAccountForUnity getInstance(Activity activity) {
        NPAccountForUnity.activity = activity;
        if (instance == null) {
            instance = new NPAccountForUnity();
        }
        return instance;
    }

    public static Activity getActivity() {
        return activity;
    }

    /** The result goes to NPAccount, which answers the listener that asked. */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        NPAccount.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Hands the request and result codes to Unity's NPAccount object as JSON. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        JSONObject json = new JSONObject();
        try {
            json.put("requestCode", requestCode);
            json.put("resultCode", resultCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("NPAccount", "OnActivityResult", json.toString());
    }
}
