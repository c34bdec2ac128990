/*
 * Static helpers shared by the app's activities. They read raw text resources, query the app's own
 * version code, run an activity's start-up in stages through an AsyncTask, build shortcut, share,
 * SMS and launcher intents, wire preference screens, and copy text to and from the clipboard on
 * both old and new clipboard APIs. The methods keep no state of their own; each works only on the
 * Context, Activity or PreferenceActivity passed in. doLazyLoading is the only one that runs over
 * time, calling the Lazyinitializer stages on the UI thread in a fixed order. The dialog form of
 * createShortcut collects a name and then hands off to the Intent-building overload.
 */
package com.ixnovex.common.utils;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.ixnovex.common.interfaces.Lazyinitializer;
import com.ixnovex.ticketpocket.MyApplication;
import com.ixnovex.ticketpocket.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceCategory;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/* Generic utility and helper class */

public class UtilsHelper {
	
	public static final String TRAINS_AT_A_GLANCE_PACKAGE_NAME = "com.ixnovex.trainsataglance";
	
	/* function will read data from raw folder. */
	public static String getRawData(Context c, String file) {

		// The resource is looked up by name in the raw folder, so file is the name without
		// extension. rid is 0 when no such resource exists, and then null is returned, as it also
		// is on any IOException.
		String result = null;
		try {
			String packName = c.getApplicationContext().getPackageName();
			Resources res = c.getApplicationContext().getResources();
			int rid = res.getIdentifier(file, "raw", packName);
			if (rid != 0) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						res.openRawResource(rid), "UTF-8"));

				String inputLine;
				StringBuffer response = new StringBuffer();

				// readLine drops line terminators and none are put back, so a file with the lines
				// "a" and "b" comes back as "ab".
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				result = response.toString();
			}
		} catch (IOException e) {
		}
		return result;
	}

	/* Grab the current version code */
	public static int getCurrentVersionCode(Context context) {
		// Stays 0 if the package lookup fails, so callers get 0 rather than an exception.
		int currentVersion = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			currentVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// unlikely error for end user since we are finding out about
			// ourselves.
		}
		return currentVersion;
	}
	
	public static void doLazyLoading(final MyApplication myApplication,
			final Activity activity, final boolean isMainActivity) {
		// Run the activity's initialisation in stages, one every 100 ms.
		new AsyncTask<Void, Integer, Void>() {
	 
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// onPreExecute runs on the UI thread before the background loop starts, so the
				// application's lazy creation is done before any stage below runs.
				myApplication.doLazyCreate();
			}
			@Override
			protected Void doInBackground(Void... arg0) {
				
				// Counts down from 6 to 1, publishing each number before sleeping 100 ms. Stage 6
				// therefore arrives almost at once and stage 1 about 500 ms later, and the UI
				// thread stays free between stages.
				for (int i = 6; i > 0; i--) {
					publishProgress(i);
		 
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		 
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				
				// onProgressUpdate runs on the UI thread, so each stage may touch views. The
				// activity must implement Lazyinitializer or the cast throws ClassCastException.
				// The order is global init, listeners, premium setup from the billing state,
				// delayed listeners, final init, then the startup dialog.
				switch (values[0]) {
				case 6:
					((Lazyinitializer) activity).doGlobalInit();
					break;
				case 5:
					((Lazyinitializer) activity).doUIsListenersInit();
					break;
				case 4:
					((Lazyinitializer) activity).doPremiumSetup(myApplication.
							 getInAppBillingService().isPremiumActivitied());
					break;
				case 3:
					((Lazyinitializer) activity).doUIsListenersDelayedInit();
					break;
				case 2:
					((Lazyinitializer) activity).doFinalInit();
					break;
				case 1:
					// Only the main activity shows the startup dialog; for any other activity the
					// sequence ends with doFinalInit.
					if(isMainActivity == true)
						DialogHelper.doStartupDialog(activity);
					break;
				}
			}
		}.execute((Void) null);
	}

	/* A utility function to create short cut on the desktop */

	public static void createShortcut(final Activity activity, String appName,
			int appIconID, Intent appIntent) {

		// The dialog asks for the shortcut name, prefilled with appName and fully selected so that
		// typing replaces it.
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle("Create shortcut");

		final EditText editTextView = new EditText(activity);
		editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
		editTextView.setText(appName);
		editTextView.selectAll();
		// The EditText goes into the edittext_container of the inflated preference_dialog_edittext
		// layout, and that layout's message view gets the label.
		View view = activity.getLayoutInflater().inflate(
				R.layout.preference_dialog_edittext, null);
		((ViewGroup) view.findViewById(R.id.edittext_container)).addView(
				editTextView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		((TextView) view.findViewById(R.id.message))
				.setText("Shortcut Name");
		alert.setView(view);

		// Copied into finals so the anonymous click listener can capture them.
		final int appIconResID = appIconID;

		final Intent intent = appIntent;
		alert.setPositiveButton("Create",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String shortCutName = editTextView.getText()
								.toString();
						// An empty name creates nothing and shows no toast. Otherwise the
						// broadcasting overload is called with pReturnIntent false.
						if (shortCutName.length() > 0) {
							createShortcut(activity, shortCutName,
									Intent.ShortcutIconResource.fromContext(
											activity, appIconResID),
									intent, false);
							Toast.makeText(activity,
									"Shortcut " + shortCutName + " created!",
									Toast.LENGTH_LONG).show();
						}
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alert.show();
	}

	public static Intent createShortcut(Context context, String name,
			Intent.ShortcutIconResource icon, Intent intent, boolean pReturnIntent) {

		// Builds the launcher's install-shortcut broadcast. The duplicate extra set to false asks
		// the launcher not to add a second copy of an existing shortcut.
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		shortcutintent.putExtra("duplicate", false);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// In case we want to create the shortcut and retrieve it later on
		if (!pReturnIntent)
			context.sendBroadcast(shortcutintent);
		else
			return shortcutintent;
		// Reached only after broadcasting. The method returns null when pReturnIntent is false and
		// the unsent Intent when it is true.
		return null;

	}

	/*
	 * Generate Intent for sharing the application link over Social media.
	 */

	public static void doAppShareAction(final Context context,	final String subject, final String text) {
		// A null subject leaves EXTRA_SUBJECT out, while the text is always sent. The chooser
		// title is fixed.
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        if (subject != null)
        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(shareIntent, "Share using"));
	}
	
	@SuppressWarnings("unused")
	public static Intent getLauncherIntent(Context context, String packageName) {
		// getLaunchIntentForPackage gives null when the package has no launcher entry, and that
		// null is returned unchanged.
		Intent launchApp = null;
		PackageManager pm = context.getPackageManager();
		launchApp = pm.getLaunchIntentForPackage(packageName);
		if (launchApp != null) {
			launchApp.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		return launchApp;
	}
	
	
	public static Preference setOnPreferenceClickListener(String key, PreferenceActivity activity) {

		// The activity itself is cast to the click listener, so it must implement
		// Preference.OnPreferenceClickListener. The preference is returned so callers can
		// configure it further.
		Preference tmpPreference = activity.findPreference(key);

		tmpPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);

		return tmpPreference;

	}

	public static void removePreference(String Preferencekey, String category,
			PreferenceActivity activity) {

		// category must be the key of a PreferenceCategory holding the preference named by
		// Preferencekey; the cast fails for any other preference type.
		PreferenceCategory tmpprefCategory = (PreferenceCategory) activity
				.findPreference(category);

		Preference tmpPreference = activity.findPreference(Preferencekey);

		tmpprefCategory.removePreference(tmpPreference);

	}
	
	public static void sendSMS(Context ctx, String phoneNumber, String msgBody) {
		// Opens the SMS composer with the recipient and body prefilled rather than sending
		// directly. Any exception, such as having no activity to handle the intent, is caught and
		// reported with a long toast.
		try {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("address", phoneNumber);
			sendIntent.putExtra("sms_body", msgBody);
			sendIntent.setType("vnd.android-dir/mms-sms");
			ctx.startActivity(sendIntent);
		} catch (Exception e) {
			Toast.makeText(ctx,
					"SMS failed, please try again later!",
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	public static boolean isFileExists(String databasePath){
		// Reports only whether something exists at the path, so a directory also counts.
		File dbFile = new File(databasePath);
		return (dbFile != null) ? dbFile.exists() : false;
	}
	
	@SuppressWarnings("deprecation")
	public static void setClipboardText(final Context ctx, String label, String text) {
		
		// API level 11 brought android.content.ClipboardManager and ClipData. Older devices use
		// the text-only android.text manager, which has no use for label.
		if(Build.VERSION.SDK_INT < 11){
			ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
		else{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		    ClipData clip = ClipData.newPlainText(label, text);
		    clipboard.setPrimaryClip(clip);
		}
	}

	@SuppressWarnings("deprecation")
	public static String getClipboardText(Context ctx) {
		
		// Stays null when the clipboard is empty or holds no text.
		String tmpData = null;
		
		if(Build.VERSION.SDK_INT < 11){
			ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
			
			if(clipboard.hasText()) {
				CharSequence tmpText = clipboard.getText();
				if(tmpText != null)
					tmpData = tmpText.toString();
			}
		}
		else{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		    
			if(clipboard.hasPrimaryClip()) {
				ClipData clip = clipboard.getPrimaryClip();
				if(clip != null) {
					// Only the first item of the primary clip is read; any further items are
					// ignored.
					CharSequence tmpText = clip.getItemAt(0).getText();
					if(tmpText != null)
						tmpData = tmpText.toString();
				}
			}
		}
		return tmpData;
	}
}
