/*
 * Base for full-screen web dialogs. onCreate sets the style before the dialog is built;
 * onCreateDialog inflates the layout, enables JavaScript, installs the subclass's client and loads
 * the subclass's URL through the subclass's loader. Subclasses supply getURL, loadURL and
 * getWebViewClient. getToyHeader gives headers a loader can send, NPWebViewClient calls back after
 * each finished page so a subclass decides whether back is offered, and hasFilePermission is a
 * flag subclasses set.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.NPAccount;

/**
 * Full-screen dialog holding one web view and a back button that goes back in its history. The
 * theme comes from the "android:theme" argument.
 */
public abstract class NPWebDialogFullScreen extends DialogFragment {

    protected WebView currentWebView;
    protected View backButton;
    protected boolean hasFilePermission = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created, or getArguments returns null and
        // this throws; a missing key gives 0, the default theme.
        setStyle(STYLE_NORMAL, getArguments().getInt("android:theme"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        initContent(dialog);
        return dialog;
    }

    public void initContent(Dialog root) {
        root.setContentView(R.layout.npa_web_dialog_fullscreen);
        currentWebView = (WebView) root.findViewById(R.id.web_view);
        backButton = root.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentWebView.goBack();
            }
        });
        currentWebView.getSettings().setJavaScriptEnabled(true);
        // The client is installed before loading, so the first page's finish already reaches it.
        currentWebView.setWebViewClient(getWebViewClient());
        loadURL(getURL());
    }

    public abstract String getURL();

    public abstract void loadURL(String url);

    public abstract WebViewClient getWebViewClient();

    /** The request headers: the account's language as Accept-Language. */
    public Map<String, String> getToyHeader() {
        Map<String, String> headers = new HashMap<>();
        // Only the language part goes in, e.g. "en" for an en_US device.
        headers.put("Accept-Language", NPAccount.getInstance().getLocale().getLocaleCode());
        return headers;
    }

    /** Checks, when each page has finished, whether back is offered. */
    public abstract class NPWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            checkCanGoBack(view, url);
        }

        public abstract void checkCanGoBack(WebView view, String url);
    }
}
