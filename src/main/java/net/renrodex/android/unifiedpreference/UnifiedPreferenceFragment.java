package net.renrodex.android.unifiedpreference;

import android.os.Bundle;

import org.holoeverywhere.preference.PreferenceFragment;

/**
 * Shows the preferences that its header names (UnifiedPreferenceActivity hands them on as an
 * argument).
 */
public class UnifiedPreferenceFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getArguments().getInt(UnifiedPreferenceActivity.ARG_PREFERENCE_RES));
	}
}
