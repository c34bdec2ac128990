package net.renrodex.android.unifiedpreference;

import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.util.List;

import org.holoeverywhere.preference.PreferenceActivity;
import org.xmlpull.v1.XmlPullParser;

/**
 * Settings activity whose headers come from the XML named by setHeaderRes, which must be called
 * before onCreate. Each header opens its fragment; the header's preferenceRes attribute names the
 * preferences that the fragment (a UnifiedPreferenceFragment) shows.
 */
public class UnifiedPreferenceActivity extends PreferenceActivity {
	static final String ARG_PREFERENCE_RES = "unified_preference_res";
	private static final String NS_RES_AUTO = "http://schemas.android.com/apk/res-auto";
	private int mHeaderRes = 0;

	public void setHeaderRes(int headerRes) {
		mHeaderRes = headerRes;
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(mHeaderRes, target);
		// The headers come in document order, so the n-th <header> tag belongs to target's n-th.
		XmlResourceParser parser = getResources().getXml(mHeaderRes);
		try {
			int index = 0;
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && "header".equals(parser.getName())) {
					Header header = target.get(index++);
					header.fragmentArguments = new Bundle();
					header.fragmentArguments.putInt(ARG_PREFERENCE_RES, parser.getAttributeResourceValue(NS_RES_AUTO, "preferenceRes", 0));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Error parsing headers", e);
		} finally {
			parser.close();
		}
	}
}
