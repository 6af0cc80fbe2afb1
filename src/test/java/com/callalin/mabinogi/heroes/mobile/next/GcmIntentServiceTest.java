/*
 * Robolectric tests of how a push reaches the player: a broadcast goes through
 * GcmBroadcastReceiver to GcmIntentService, which posts a notification, forwards the message to
 * Unity, or drops it. setUp makes the screen non-interactive so each test starts in the background
 * case. The alarm switches and counters live in the package-named preferences that the tests write
 * and read.
 */
package com.callalin.mabinogi.heroes.mobile.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import java.net.URLEncoder;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager manager;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        manager = app.getSystemService(NotificationManager.class);
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
        // In the background: the screen is off.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
    }

    /**
     * The meta JSON is built by hand, e.g. push(2, "Bob") gives
     * {"Type":2,"ToName":"Hero","FromName":"Bob"}.
     */
    private static Bundle push(int type, String fromName) {
        Bundle extras = new Bundle();
        extras.putString("message", "sent text");
        extras.putString("meta", "{\"Type\":" + type + ",\"ToName\":\"Hero\",\"FromName\":\"" + fromName + "\"}");
        return extras;
    }

    /** GCM's broadcast reaches the receiver, which hands it to the service under a wake lock. */
    private void deliver(Bundle extras) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName()).putExtras(extras));
        // Runs the queued broadcast so the receiver has started the service before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly, so the work finishes before the assertions.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private String text(int id) {
        // Null when nothing is active, so a test can assert that nothing was posted.
        return manager.getActiveNotifications().length == 0 ? null
                : shadowOf(manager).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void backgroundMessagesPostACountedNotificationThatOpensTheActivity() throws Exception {
        deliver(push(3, "Ann"));
        Notification first = shadowOf(manager).getNotification(1);
        assertEquals("sent text", text(1));
        assertEquals("Heroes Mobile", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, first.number);

        deliver(push(4, "Ann"));
        // A second message replaces the text with a summary carrying the count 2, kept in
        // NotifiCnt.
        assertEquals("새로운 알림이 2개 있습니다.", text(1));
        assertEquals(2, prefs.getInt("NotifiCnt", 0));

        shadowOf(manager).getNotification(1).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(HeroesMobileNativeActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens the native activity with NotifiType 1, not either message's type.
        assertEquals(1, tap.getIntExtra("NotifiType", 0));
    }

    @Test
    public void whispersPostUnderIdZeroAndFriendOnlyModeLetsOnlyListedFriendsThrough() throws Exception {
        deliver(push(1, "Eve"));
        assertEquals("[Hero]에게 새로운 귓속말이 있습니다.", text(0));
        // Types 1 and 2 are whispers posted under id 0; cancelAll empties the manager for the next
        // check.
        manager.cancelAll();

        // With both keys at 1, a whisper needs its sender in MyFriends; with no list yet, Bob is
        // dropped.
        prefs.edit().putInt("whisperAlram", 1).putInt("whisperOnlyFriend", 1).commit();
        deliver(push(2, "Bob"));
        assertNull(text(0));
        // The list is stored URL-encoded and comma-separated: Eve is not in it, Bob is.
        prefs.edit().putString("MyFriends", URLEncoder.encode("Ann,Bob", "utf-8")).commit();
        deliver(push(2, "Eve"));
        assertNull(text(0));
        deliver(push(2, "Bob"));
        assertEquals("[Hero]에게 새로운 귓속말이 있습니다.", text(0));
        // Only the two posted whispers count: the first and Bob's last one.
        assertEquals(2, prefs.getInt("TalkNotifiCnt", 0));
    }

    @Test
    public void aTypeWhoseAlarmIsOffPostsNothing() {
        // With these three keys at 1, none of types 3, 4 and 5 posts, and the counter stays 0.
        prefs.edit().putInt("letterAlram", 1).putInt("tradeAlram", 1).putInt("eventAlram", 1).commit();
        deliver(push(3, "Ann"));
        deliver(push(4, "Ann"));
        deliver(push(5, "Ann"));
        assertEquals(0, shadowOf(manager).size());
        assertEquals(0, prefs.getInt("NotifiCnt", 0));
    }

    @Test
    public void inTheForegroundMessagesGoToUnityAndGoogleMessagesAreOnlyLogged() throws Exception {
        // An interactive screen alone is not enough; the game's activity must also top a running
        // task.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        // The screen is on but the game has no task: it is in the background.
        deliver(push(3, "Ann"));
        assertEquals("sent text", text(1));
        manager.cancelAll();

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, HeroesMobileNativeActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

        // Now the game tops the task, so the message goes to Unity instead of a notification.
        deliver(push(3, "Ann"));
        String sent = ShadowLog.getLogsForTag("Unity").get(0).msg;
        assertTrue(sent.startsWith("NPAccount.OnReceiveNotification: "));
        JSONObject json = new JSONObject(sent.substring(sent.indexOf('{')));
        assertEquals("sent text", json.getString("message"));
        assertEquals(3, json.getJSONObject("meta").getInt("Type"));

        // A message from google.com/iid with CMD RST_FULL is only logged: Unity still has one
        // message and nothing is posted.
        Bundle google = push(3, "Ann");
        google.putString("CMD", "RST_FULL");
        google.putString("from", "google.com/iid");
        deliver(google);
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
        assertEquals("Messsage from google", ShadowLog.getLogsForTag(GcmIntentService.TAG).get(0).msg);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void localPushRoutesTheSameWayAndCancelsId100() {
        manager.notify(100, new Notification());
        Bundle local = push(5, "Ann");
        local.putBoolean("isLocalPush", true);
        // onLocalPush takes the same extras as a remote push and also cancels notification 100.
        GcmIntentService.onLocalPush(app, local);
        assertEquals("sent text", text(1));
        assertNull(shadowOf(manager).getNotification(100));

        // Without meta the text is still posted.
        local.remove("meta");
        local.putString("message", "no meta");
        GcmIntentService.onLocalPush(app, local);
        assertEquals("no meta", text(1));
    }
}
