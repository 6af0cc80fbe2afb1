// Stand-in for the analytics SDK's activity tracker; the SDK is not served. It keeps the resumed
// activity.
package com.nexonm.nxsignal;

import android.app.Activity;

public class NxActivityManager {
    private static final NxActivityManager INSTANCE = new NxActivityManager();
    private Activity resumedActivity;

    public static NxActivityManager getInstance() {
        return INSTANCE;
    }

    public void onResumeUpdate(Activity activity) {
        resumedActivity = activity;
    }
}
