/*
 * Full-screen web dialog that opens the support pages for the signed-in account and passes client
 * details to page scripts. newInstance stores the dialog theme and the caller's metadata JSON in
 * the arguments. onCreate caches the account, session, locale and country, which getURL and the
 * JSON builders read, so those run only after onCreate. After each page finishes loading, the
 * WebView client injects an npaInfo object whose functions return JSON built here. On
 * report-writing pages it also requests external-storage read access and records the outcome in
 * hasFilePermission.
 */
package kr.co.callalin.toy.android.ui.board;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.listener.NPRuntimePermissionListener;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.session.NXToySession;

import org.json.JSONException;
import org.json.JSONObject;

public class NPCSDialog extends NPWebDialogFullScreen {

    public static final String TAG = "NPCSDialog";

    private NPAccount account;
    private NXToySession session;
    private String locale;
    private String country;

    private static final String KEY_META_DATA = "metaData";

    /**
     * The metadata string is parsed later by getMetaInfo. A non-empty string that is not a JSON
     * object makes that parse throw, and the info then lacks gameMetaInfo.
     */
    public static NPCSDialog newInstance(String metaData) {
        NPCSDialog csDialog = new NPCSDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", R.style.ToyDialogTheme);
        bundle.putString(KEY_META_DATA, metaData);
        csDialog.setArguments(bundle);
        return csDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = NPAccount.getInstance();
        session = NXToySessionManager.getInstance(getActivity()).getSession();
        locale = account.getLocale().getLocaleCode();
        country = account.getCountry().getCountryCode();
    }

    @Override
    public void initContent(Dialog root) {
        super.initContent(root);
    }

    @Override
    public String getURL() {
        // The URL carries the client id, npsn and np_token and redirects to /cc, the page that
        // checkCanGoBack treats as home.
        String url = NXToyRequestType.getPageServerURL() + "/auth?" +
                "client_id=" + NPCommonPrefCtl.getInstance().getServiceClientId() +
                "&npsn=" + session.getNpsn() +
                "&np_token=" + session.getNptoken() +
                "&redirect_uri=/cc";
        return url;
    }

    @Override
    public void loadURL(String url) {
        // Every load sends the headers from getToyHeader.
        currentWebView.loadUrl(url, getToyHeader());
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new NPWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Each builder returns JSON text that is inlined as a JavaScript object literal,
                // so the functions return objects, not strings. The object is rebuilt on every
                // page finish because a new page starts without earlier globals.
                String strJSBridge = "javascript:npaInfo = { " +
                        "getInfoData: function() { " + "return " + getMetaInfo() + "; }," +
                        "getAcceptLanguage: function() { " + "return " + getLanguage() + "; }," +
                        "getEmailAddr: function() {" + "return " + getEmailAddress() + "; }" +
                        " }";
                view.loadUrl(strJSBridge);
                // Only on OS release strings starting with "4." is a toyClientJS shim added that
                // forwards popImage to window.Android.open.
                if(Build.VERSION.RELEASE.startsWith("4.")){
                    String script4 = "javascript:toyClientJS = { popImage: function(popupId) { return window.Android.open(popupId); } }";
                    view.loadUrl(script4);
                }

                NXLog.debug("url : " + url);
                // This is a substring match, so any URL containing cc/report/write? triggers the
                // permission request, again on each load of such a page.
                if(url.contains("cc/report/write?")){
                    requestExternalStoragePermission();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void checkCanGoBack(WebView view, String url) {
                // An exact match with the /cc home URL clears history and hides the back button.
                // Other pages only ever show the button when there is history; they never hide it.
                if(url.equals(NXToyRequestType.getPageServerURL() + "/cc")) {
                    view.clearHistory();
                    if(backButton != null)
                        backButton.setVisibility(View.GONE);
                } else {
                    if(view.canGoBack() && backButton != null) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }

    /**
     * A JSONException stops filling at that point, but the partly filled object is still returned.
     * gameMetaInfo is an empty object when no metadata was passed.
     */
    private String getMetaInfo() {
        JSONObject jsonData = new JSONObject();
        String metaData = getArguments().getString(KEY_META_DATA, "");

        try {
            jsonData.put("language", locale);
            jsonData.put("country", country);

            jsonData.put("os", "Android " + Build.VERSION.RELEASE);
            jsonData.put("device", Build.MODEL);
            jsonData.put("sdk", "1.3.40");

            if(NXStringUtil.isNotNull(metaData)) {
                JSONObject metaDataJson  = new JSONObject(metaData);
                jsonData.put("gameMetaInfo", metaDataJson);
            } else {
                jsonData.put("gameMetaInfo", new JSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData.toString();
    }

    /**
     * The emailAddr key is always present: it holds the session account id for login type 4 and an
     * empty string otherwise.
     */
    private String getEmailAddress() {
        JSONObject jsonData = new JSONObject();
        try {
            // login type 4: e-mail account
            if (account.getLoginType() == 4) {
                jsonData.put("emailAddr", session.getAccountId());
            } else {
                jsonData.put("emailAddr", "");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return jsonData.toString();
    }

    private String getLanguage() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("language", locale);
            jsonData.put("country", country);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData.toString();
    }
    /**
     * Asks at runtime only when READ_EXTERNAL_STORAGE is declared in the manifest.
     * hasFilePermission is set false when it is not declared, or when the grant check on the
     * listener's result fails. The result arrives later through the listener under request code
     * 100002.
     */
    private void requestExternalStoragePermission() {
        final Activity activity = getActivity();
        final NXRuntimePermissionManager permissionManager = NXRuntimePermissionManager.getInstance();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        int requestCode = 100002;


        if (permissionManager.isPermissionFromManifest(activity, permissions[0])) {
            account.requestPermissions(activity, permissions, requestCode, null, new NPRuntimePermissionListener() {
                @Override
                public void onResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (NXRuntimePermissionManager.isGrantsAllPermission(grantResults)) {
                        NXLog.debug("Has External Storage");
                        hasFilePermission = true;
                    } else {
                        hasFilePermission = false;
                    }
                }
            });
        } else {
            hasFilePermission = false;
        }
    }

}
