/*
 * Robolectric tests of NPCSDialog, a web dialog built on NPWebDialogFullScreen: the URL and
 * headers it loads, the npaInfo script injected when pages finish, when back shows, and the
 * storage permission round trip. setUp registers the activity with NPAccountForUnity, since
 * session and manifest settings are read through it.
 */
package kr.co.callalin.toy.android.ui.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.callalin.mabinogi.heroes.mobile.next.HeroesMobileNativeActivity;

import kr.co.callalin.npaccount.NPAccountForUnity;
import kr.co.callalin.npaccount.session.NXToySessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NPCSDialogTest {
    private static final String SERVER = "http://localhost:8080";
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HeroesMobileNativeActivity.class).setup().get();
        NPAccountForUnity.getInstance(activity);
    }

    /** The session that signing in leaves behind. */
    private void signIn(int loginType) {
        // Writes the keys NXToySession reads: npsn 1001, token tok, and the given login type.
        activity.getSharedPreferences(NXToySessionManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("npsn", "1001").putString("npToken", "tok").putString("accountId", "hero@example.com")
                .putInt("loginType", loginType).commit();
    }

    private NPCSDialog show(String metaData) {
        FragmentManager manager = activity.getFragmentManager();
        NPCSDialog.newInstance(metaData).show(manager, NPCSDialog.TAG);
        // Runs the show transaction now so the fragment and its dialog exist when looked up.
        manager.executePendingTransactions();
        return (NPCSDialog) manager.findFragmentByTag(NPCSDialog.TAG);
    }

    /** Does the web view's part: the page is in the history and has finished. */
    private static ShadowWebView finish(NPCSDialog dialog, String url) {
        ShadowWebView web = shadowOf(dialog.currentWebView);
        // The entry is pushed before onPageFinished so the back check sees the page as it would
        // after a real navigation.
        web.pushEntryToHistory(url);
        web.getWebViewClient().onPageFinished(dialog.currentWebView, url);
        return web;
    }

    @Test
    public void opensTheAuthPageWithTheToyHeaders() {
        signIn(1);
        NPCSDialog dialog = show("{}");
        assertTrue(dialog.getDialog().isShowing());
        ShadowWebView web = shadowOf(dialog.currentWebView);
        // The auth URL carries the session's npsn and token and redirects to /cc; Accept-Language
        // is the default locale's en.
        assertEquals(SERVER + "/auth?client_id=heroes-mobile&npsn=1001&np_token=tok&redirect_uri=/cc", web.getLastLoadedUrl());
        assertEquals("en", web.getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertTrue(dialog.currentWebView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void finishedPagesGetTheNpaInfoBridge() {
        signIn(4);
        // Finishing /cc loads a javascript: URL defining npaInfo, whose data holds en and US and
        // the metadata JSON as gameMetaInfo.
        String bridge = finish(show("{\"server\":\"kr\"}"), SERVER + "/cc").getLastLoadedUrl();
        assertTrue(bridge.startsWith("javascript:npaInfo = { getInfoData: function() { return {\"language\":\"en\",\"country\":\"US\""));
        assertTrue(bridge.contains("\"gameMetaInfo\":{\"server\":\"kr\"}"));
        // Login type 4 is an e-mail account, so its account id is offered as emailAddr.
        assertTrue(bridge.contains("return {\"emailAddr\":\"hero@example.com\"}"));

        signIn(1);
        activity = Robolectric.buildActivity(HeroesMobileNativeActivity.class).setup().get();
        // Metadata that is not JSON is left out, and the non-e-mail login gives an empty address.
        bridge = finish(show("not json"), SERVER + "/cc").getLastLoadedUrl();
        assertFalse(bridge.contains("gameMetaInfo"));
        assertTrue(bridge.contains("return {\"emailAddr\":\"\"}"));
    }

    @Test
    public void backIsHiddenAtCcAndShownOnLaterPagesThatCanGoBack() {
        signIn(1);
        NPCSDialog dialog = show("{}");
        ShadowWebView web = finish(dialog, SERVER + "/cc");
        // At /cc the history is cleared and back is hidden.
        assertTrue(web.wasClearHistoryCalled());
        assertEquals(View.GONE, dialog.backButton.getVisibility());
        web.pushEntryToHistory(SERVER + "/cc"); // a web view keeps its current page when history is cleared

        // A later page with /cc behind it can go back, so back shows, and a click calls goBack
        // once.
        finish(dialog, SERVER + "/cc/faq");
        assertEquals(View.VISIBLE, dialog.backButton.getVisibility());
        dialog.backButton.performClick();
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void theReportPageAsksForStorageAndTheActivityHandsBackTheAnswer() {
        signIn(1);
        NPCSDialog dialog = show("{}");
        // A report write page asks for storage; the activity's answer must reach the dialog, which
        // records the grant.
        finish(dialog, SERVER + "/cc/report/write?id=1");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE[0], request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(dialog.hasFilePermission);

        finish(dialog, SERVER + "/cc/report/write?id=2");
        // The next report page asks again under the same request code, and a denial clears the
        // flag.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(dialog.hasFilePermission);

        dialog.hasFilePermission = true;
        // With the permission gone from the manifest, the next report page clears the flag and
        // requests nothing: the last request stays the earlier one.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        request = shadowOf(activity).getLastRequestedPermission();
        finish(dialog, SERVER + "/cc/report/write?id=3");
        assertFalse(dialog.hasFilePermission);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }
}
