/*
 * Holds a settings header's fields. `getTitle` returns the text of `titleRes` when it is nonzero
 * and falls back to the literal `title` otherwise.
 */
package net.renrodex.android.unifiedpreference;

import android.content.res.Resources;

public class LegacyHeader {
    public int iconResId;
    public int titleRes;
    public CharSequence title;
    public String fragment;
    public String summary;
    public int preferenceRes;

    public CharSequence getTitle(Resources res) {
        if (titleRes != 0)
            return res.getText(titleRes);
        return title;
    }
}
