package kr.co.callalin.toy.api.request;

import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;

public class NXToyRequestType {
    /** The page server's base URL from the manifest, with no trailing slash. */
    public static String getPageServerURL() {
        return NPCommonPrefCtl.getInstance().getMetaData("NPAPageServerURL");
    }
}
