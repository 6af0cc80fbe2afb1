/*
 * Robolectric tests of the game's native activity: launch and notification taps, the back key, the
 * network check, social links, and handing activity results to Unity. launch builds the activity
 * from the package's launch intent with the given extras added and runs setup, so each test begins
 * with a created and resumed activity.
 */
package com.callalin.mabinogi.heroes.mobile.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HeroesMobileNativeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity the way the launcher does. */
    static ActivityController<HeroesMobileNativeActivity> launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(HeroesMobileNativeActivity.class, intent.putExtras(extras)).setup();
    }

    private int storedType() {
        // The NotifiType the activity stores in the package-named preferences; 0 when never
        // stored.
        return app.getSharedPreferences(app.getPackageName(), 0).getInt("NotifiType", 0);
    }

    @Test
    public void launchAndNotificationTapsCancelNotificationsAndStoreTheTappedType() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notifications under ids 0 and 1, which the push tests use, must both be cancelled by the
        // launch.
        manager.notify(0, new Notification());
        manager.notify(1, new Notification());

        ActivityController<HeroesMobileNativeActivity> controller = launch(new Intent().putExtra("NotifiType", 3));
        assertEquals(0, shadowOf(manager).size());
        assertEquals(3, storedType());
        ActivityInfo info = app.getPackageManager().getActivityInfo(controller.get().getComponentName(), 0);
        // singleTask makes later taps reach the running activity through onNewIntent, which the
        // next steps drive.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);

        manager.notify(1, new Notification());
        // A NotifiType of 0 still cancels notifications but leaves the stored 3; a non-zero type,
        // 2 next, replaces it.
        controller.newIntent(new Intent().putExtra("NotifiType", 0));
        assertEquals(0, shadowOf(manager).size());
        assertEquals(3, storedType());
        controller.newIntent(new Intent().putExtra("NotifiType", 2));
        assertEquals(2, storedType());
    }

    @Test
    public void backKeyIsSwallowed() {
        Activity activity = launch(new Intent()).get();
        // Down and up are both sent so a handler on either phase is exercised.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void networkStateIsTrueWhenMobileOrWifiIsConnected() {
        launch(new Intent());
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // True when either is connected: mobile off with Wi-Fi on gives true, both off false,
        // mobile on with Wi-Fi off true.
        setNetwork(manager, ConnectivityManager.TYPE_MOBILE, false);
        setNetwork(manager, ConnectivityManager.TYPE_WIFI, true);
        assertTrue(HeroesMobileNativeActivity.GetNetworkState());
        setNetwork(manager, ConnectivityManager.TYPE_WIFI, false);
        assertFalse(HeroesMobileNativeActivity.GetNetworkState());
        setNetwork(manager, ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(HeroesMobileNativeActivity.GetNetworkState());
        // A Wi-Fi-only tablet has no mobile network.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no mobile network info and Wi-Fi down, the check answers false rather than
        // throwing.
        assertFalse(HeroesMobileNativeActivity.GetNetworkState());
    }

    private static void setNetwork(ConnectivityManager manager, int type, boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Network info with the given type, subtype 0, available, and CONNECTED or DISCONNECTED.
        shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    @Test
    public void socialPagesOpenInTheirAppWhenInstalledElseInTheBrowser() {
        Activity activity = launch(new Intent()).get();
        // With neither app installed, the links are the public web pages, started from the
        // activity.
        HeroesMobileNativeActivity.OpenFaceBook();
        assertEquals("https://www.facebook.com/mabi.heroes/", shadowOf(activity).getNextStartedActivity().getDataString());
        HeroesMobileNativeActivity.OpenTwitter();
        assertEquals("https://twitter.com/MabiHeroes", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once these package names are installed, the app-specific URIs are used instead.
        install("com.facebook.katana");
        install("com.twitter.android");
        HeroesMobileNativeActivity.OpenFaceBook();
        assertEquals("fb://page/200355056668758", shadowOf(activity).getNextStartedActivity().getDataString());
        HeroesMobileNativeActivity.OpenTwitter();
        assertEquals("twitter://user?user_id=151351064", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void activityResultsReachUnity() {
        // Request 7 with RESULT_OK, which is -1, reaches Unity in the JSON that
        // NPAccountForUnity.onActivityResult builds.
        launch(new Intent()).get().onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals("NPAccount.OnActivityResult: {\"requestCode\":7,\"resultCode\":-1}",
                ShadowLog.getLogsForTag("Unity").get(0).msg);
    }
}
