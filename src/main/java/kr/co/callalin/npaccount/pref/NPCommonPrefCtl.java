package kr.co.callalin.npaccount.pref;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import kr.co.callalin.npaccount.NPAccountForUnity;

/**
 * Settings that the app ships as meta-data in its manifest.
 */
public class NPCommonPrefCtl {
    private static final NPCommonPrefCtl instance = new NPCommonPrefCtl();

    public static NPCommonPrefCtl getInstance() {
        return instance;
    }

    public String getServiceClientId() {
        return getMetaData("NPAServiceClientID");
    }

    /** The application's meta-data string under name, "" when there is none. */
    public String getMetaData(String name) {
        Activity activity = NPAccountForUnity.getActivity();
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString(name, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
