package kr.co.callalin.npaccount;

import android.app.Activity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kr.co.callalin.npaccount.listener.NPRuntimePermissionListener;
import kr.co.callalin.npaccount.session.NXToySessionManager;

public class NPAccount {
    private static NPAccount instance;
    private final Map<Integer, NPRuntimePermissionListener> permissionListeners = new HashMap<>();

    public static synchronized NPAccount getInstance() {
        if (instance == null) {
            instance = new NPAccount();
        }
        return instance;
    }

    public DeviceLocale getLocale() {
        return new DeviceLocale();
    }

    public DeviceLocale getCountry() {
        return new DeviceLocale();
    }

    /** The signed-in session's login type; 4 is an e-mail account. */
    public int getLoginType() {
        return NXToySessionManager.getInstance(NPAccountForUnity.getActivity()).getSession().getType();
    }

    /**
     * Asks Android and keeps the listener until the result for requestCode comes back through
     * NPAccountForUnity. No rationale is shown here: callers pass null.
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, String rationale, NPRuntimePermissionListener listener) {
        permissionListeners.put(requestCode, listener);
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NPRuntimePermissionListener listener = permissionListeners.remove(requestCode);
        if (listener != null) {
            listener.onResult(requestCode, permissions, grantResults);
        }
    }

    /** The device's locale, e.g. language "en" and country "US". */
    public static class DeviceLocale {
        private final Locale locale = Locale.getDefault();

        public String getLocaleCode() {
            return locale.getLanguage();
        }

        public String getCountryCode() {
            return locale.getCountry();
        }
    }
}
