package kr.co.callalin.npaccount.session;

import android.content.Context;

import kr.co.callalin.toy.session.NXToySession;

/**
 * The signed-in session, which signing in leaves in the preferences named PREF_NAME: "npsn",
 * "npToken" and "accountId" as strings, "loginType" as an int.
 */
public class NXToySessionManager {
    public static final String PREF_NAME = "NXToySession";
    private static NXToySessionManager instance;
    private Context context;

    public static synchronized NXToySessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new NXToySessionManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public NXToySession getSession() {
        return new NXToySession(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE));
    }
}
