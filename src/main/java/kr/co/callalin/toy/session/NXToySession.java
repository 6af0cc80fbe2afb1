/*
 * Snapshot of the signed-in session, read from the preferences once at construction; later edits
 * need a new instance.
 */
package kr.co.callalin.toy.session;

import android.content.SharedPreferences;

public class NXToySession {
    private final String npsn;
    private final String nptoken;
    private final String accountId;
    private final int type;

    public NXToySession(SharedPreferences pref) {
        npsn = pref.getString("npsn", "");
        nptoken = pref.getString("npToken", "");
        accountId = pref.getString("accountId", "");
        // Missing keys give "" and type 0, never null.
        type = pref.getInt("loginType", 0);
    }

    public String getNpsn() {
        return npsn;
    }

    public String getNptoken() {
        return nptoken;
    }

    public String getAccountId() {
        return accountId;
    }

    public int getType() {
        return type;
    }
}
