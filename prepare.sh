#!/usr/bin/env bash
# Build step run by Maven (generate-sources) with the folder that holds the copied libraries.
# Unpacks the HoloEverywhere and ActionBarSherlock apklibs, makes the eight one-line changes that
# they need to compile against android-all 15 and run on the JVM and one that mends a fault of
# theirs, adds their BuildConfig classes, links all resources with Debian's aapt (R.java and
# resources.ap_) and lays out what Robolectric reads from the test class path (androidx.test
# monitor classes, test_config.properties).
set -euo pipefail
L=$1
ROOT=$(cd "$(dirname "$0")" && pwd)
rm -rf "$L/holo" "$L/holoprefs" "$L/abs" "$L/gen" "$L/testcp"
for n in holo holoprefs abs; do mkdir -p "$L/$n" && unzip -q -o "$L/zip/$n.zip" -d "$L/$n"; done

# change FILE SUBSTITUTION: applies a perl substitution; fails the build when it changes nothing
change() {
	perl -0pi -e "\$n += $2; END { exit(\$n ? 0 : 1) }" "$1" || { echo "prepare.sh: nothing changed in $1 by $2" >&2; exit 1; }
}
H=$L/holo/src/org/holoeverywhere
A=$L/abs/src/com/actionbarsherlock
for f in FastScroller ListView GridView; do
	change "$H/widget/$f.java" 's/reportScrollStateChange\(/reportHoloScrollStateChange(/g'
done
change "$H/widget/LinearLayout.java" 's/protected boolean isLayoutRtl\(\)/public boolean isLayoutRtl()/'
change "$H/widget/ProgressBar.java" 's/protected Drawable getCurrentDrawable\(\)/public Drawable getCurrentDrawable()/'
change "$H/widget/ProgressBar.java" 's/^(\s+)synchronized void setProgress\(int progress, boolean fromUser\)/$1public synchronized void setProgress(int progress, boolean fromUser)/m'
change "$H/widget/ExpandableListView.java" 's/super\(in\.readParcelable\(/super((android.os.Parcelable) in.readParcelable(/'
change "$A/widget/SearchView.java" 's/(\s)ensureImeVisible\(this, true\)/$1SearchView.ensureImeVisible(this, true)/'
change "$H/LayoutInflater.java" 's/\n\s*packageName = Package\.getPackage\(packageName\)\.getName\(\);//'
change "$A/ActionBarSherlock.java" 's/(\s+)return ctor\.newInstance\(activity, flags\);/$1ctor.setAccessible(true);$1return ctor.newInstance(activity, flags);/'
# HoloEverywhere's JSON preferences clear() removes keys from the JSONObject while iterating over
# them, which fails on the second key (android's org.json hands out its map's own iterator).
change "$L/holoprefs/src/org/holoeverywhere/preference/_SharedPreferencesImpl_JSON.java" 's/object\.remove\(key\);/iterator.remove();/'
for p in org.holoeverywhere com.actionbarsherlock; do
	printf 'package %s;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = false;\n}\n' "$p" \
		> "$L/$( [ $p = org.holoeverywhere ] && echo holo || echo abs )/src/${p//.//}/BuildConfig.java"
done

mkdir -p "$L/gen" "$L/testcp/com/android/tools"
aapt package -f -m --auto-add-overlay \
	--extra-packages org.holoeverywhere:org.holoeverywhere.preference:com.actionbarsherlock \
	-M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" -S "$L/holoprefs/res" \
	-S "$L/holo/res" -S "$L/abs/res" -A "$ROOT/src/main/assets" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$L/gen" -F "$L/resources.ap_"

unzip -p "$L/zip/monitor.zip" classes.jar > "$L/monitor.jar"
unzip -q -o "$L/monitor.jar" -d "$L/testcp" -x 'META-INF/*'
cat > "$L/testcp/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$L/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.ixnovex.ticketpocket
EOF
