// Stand-in for Google Analytics v2 (outside code that can't be had): it sends nothing and keeps
// the app's opt-out.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    private boolean mAppOptOut = false;

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }
}
