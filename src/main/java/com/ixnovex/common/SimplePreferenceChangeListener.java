/*
 * Shows a preference's value as its summary: setupListener writes the starting value, either a
 * string or an int, then installs a listener that copies the text of each new value into the
 * summary and always accepts the change.
 */
package com.ixnovex.common;

import org.holoeverywhere.preference.Preference;

public class SimplePreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newVal) {
        preference.setSummary(newVal.toString());
        return true;
    }

    public static void setupListener(Preference pref, String val){
        pref.setSummary(val);
        pref.setOnPreferenceChangeListener(new SimplePreferenceChangeListener());
    }

    public static void setupListener(Preference pref, int val){
        pref.setSummary(String.valueOf(val));
        pref.setOnPreferenceChangeListener(new SimplePreferenceChangeListener());
    }
}
