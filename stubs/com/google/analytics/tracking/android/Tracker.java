// Stand-in for Google Analytics v2 (outside code that can't be had): it sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {
    public void sendView(String appScreen) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
