/*
 * Builds AlertDialogs for an activity: plain information, yes/no questions, a premium upsell,
 * numbered errors, HTML content in a WebView, and a startup dialog chosen from values stored in
 * shared preferences. Most builders put the text in a padded TextView used as the dialog's view,
 * and skip showing anything when the activity is finishing. The upsell dialog routes its positive
 * button to doPremiumUpgrade on the application's billing helper. doStartupDialog shows at most
 * one dialog per call. It chooses that dialog from a stored version code, a premium-thanks flag, a
 * rated flag and a wrapping usage counter, and writes each key back before it shows anything.
 */
package com.ixnovex.common.utils;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixnovex.ticketpocket.MyApplication;
import com.ixnovex.ticketpocket.R;
import com.ixnovex.ticketpocket.SettingsActivity;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.TextView;

/**
 * webContentDialog turns JavaScript on, and needs it for its javascript: recolouring URL, so the
 * lint warning for that setting is silenced class-wide.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DialogHelper {

    /**
     * A null listener on OK means the button only dismisses the dialog.
     */
    public static void infoDialog(final Activity activity, String title, String message) {

        // A dialog attached to a finishing activity has no valid window to show in, so nothing is
        // shown then.
        if (!activity.isFinishing()) {
            TextView txtMessage = new TextView(activity);
            txtMessage.setText(message);
            // setPadding takes raw pixels, not density-independent units.
            txtMessage.setPadding(16, 8, 16, 8);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(title);

            builder.setView(txtMessage);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton(activity.getString(android.R.string.ok), null);

            builder.create().show();
        }
    }

    /**
     * Only the positive button runs caller code; the negative button, given a null listener, just
     * dismisses.
     */
    public static void questionDialog(final Activity activity, String title, String message, String posBtnCap, String negBtnCap, DialogInterface.OnClickListener posBtnClkHandler) {

        if (!activity.isFinishing()) {
            TextView txtMessage = new TextView(activity);
            txtMessage.setText(message);
            txtMessage.setPadding(16, 8, 16, 8);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(title);

            builder.setView(txtMessage);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(posBtnCap, posBtnClkHandler);
            builder.setNegativeButton(negBtnCap, null);

            builder.create().show();
        }
    }

    public static void upgradeToPremiumDialog(final Activity activity, String optTitle) {
        if (!activity.isFinishing()) {
            TextView txtMessage = new TextView(activity);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // optTitle is placed inside a sentence, so an optTitle of "export" reads "This export
            // is available only in the premium edition."
            txtMessage.setText("This " + optTitle + " is available only in the premium edition.\n\nDo you want to upgrade now?");
            txtMessage.setPadding(16, 8, 16, 8);

            builder.setTitle("Premium upgrade");

            builder.setView(txtMessage);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MyApplication) activity.getApplication()).getInAppBillingService().doPremiumUpgrade(activity);
                }
            });
            // Declining only dismisses; nothing is stored, so the upsell appears again the next
            // time a caller asks.
            builder.setNegativeButton(activity.getString(android.R.string.no), null);
            builder.create().show();
        }
    }

    public static void errorDialog(final Activity activity, int errorCode, String errMsg, String errMsgExtra) {

        // errorCode 101 with errMsg "Timeout" gives "Error #101: Timeout"; a non-null extra is
        // added after a blank line.
        String tmpErrorMessage = "Error #" + errorCode + ": " + errMsg;
        if (errMsgExtra != null) {
            tmpErrorMessage += "\n\n" + errMsgExtra;
        }

        // Goes through infoDialog, so the finishing-activity check applies here too.
        infoDialog(activity, "Oops! Error!!", tmpErrorMessage);
    }


    /**
     * The HTML string is the dialog body; the dark-theme colours are applied only after the page
     * loads, by running script in the page.
     */
    public static void webContentDialog(final Activity activity, String title, String webcontent) {
        final WebView webView = new WebView(activity);
        // loadData takes the markup itself, with its MIME type and encoding, rather than a URL.
        webView.loadData(webcontent, "text/html", "UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // contentEquals is case-sensitive, so only a theme text of exactly "Dark" triggers
                // the recolour; other themes keep the page's default colours.
                if (SettingsActivity.getThemeText(view.getContext()).contentEquals("Dark")) {
                    // Runs after onPageFinished, so the document body exists when its background
                    // and text colours are set.
                    webView.loadUrl("javascript:document.body.style.backgroundColor = '#000000';document.body.style.color='#FFFFFF';");
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title);

        builder.setView(webView);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(activity.getString(android.R.string.ok), null);

        builder.create().show();
    }


    /**
     * Branches are tried in order: first run, then an unthanked premium user, then a changed
     * version, then the rating countdown. Because only one branch runs per call, a user who
     * upgraded sees the premium thanks first. That branch leaves the stored version code
     * untouched, so the changelog still appears on the next launch.
     */
    public static void doStartupDialog(final Activity activity) {
        if (!activity.isFinishing()) {
            // A missing key reads as 0, which the first branch treats as a first run.
            int oldVerCode = PreferenceManager.getDefaultSharedPreferences(activity).getInt("oVersionCode", 0);
            int currentVerCode = UtilsHelper.getCurrentVersionCode(activity);
            if (oldVerCode == 0) {
                // Storing the current code at once means the welcome shows only once; commit
                // writes before returning.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("oVersionCode", currentVerCode).commit();
                infoDialog(activity, "Welcome", "Welcome! Thanks for choosing our app.\n\nPlease feel free to explore the options and functionality of this app. For more features, You can upgrade to premium edition if you haven't done so.\n\nWe will be more than happy to receive your feedback.\n\nEnjoy!!" +
                        "\r\n\r\nNote: You are using Beta version of the app, we do have some quality issues. We are working on it to make it better!! Thanks for your understanding and appreciate your support.");
            } else if ((((MyApplication) activity.getApplication()).getInAppBillingService().isPremiumActivitied()) && (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("opremiumshown", false))) {
                // The flag is set before the dialog is shown, so the thanks appear once even if
                // the dialog is dismissed without being read.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("opremiumshown", true).commit();
                String addMsg = "<B>Thanks for upgrading to premium edition.</B> You had made a right choice!<BR><BR>Now you can enjoy the below premium features";
                // The intro HTML is joined with what UtilsHelper.getRawData returns for "premium".
                webContentDialog(activity, "Upgraded to Premium edition", addMsg + UtilsHelper.getRawData(activity, "premium"));
            } else if (oldVerCode != UtilsHelper.getCurrentVersionCode(activity)) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("oVersionCode", currentVerCode).commit();
                // Storing the new code on the line above limits the changelog to one showing per
                // version change.
                webContentDialog(activity, "What's new", UtilsHelper.getRawData(activity, "changelog"));
            } else if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("oratedone", false)) {

                // The first read defaults to 1, so it becomes 2 and the mask yields 0 on the 15th
                // counted launch, then on every 16th after that.
                int usageCnt = PreferenceManager.getDefaultSharedPreferences(activity).getInt("ousagecnt", (1));
                usageCnt = (usageCnt + 1) & 0x0F;// wraps every 16 runs; the rate prompt shows when it reaches zero
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("ousagecnt", usageCnt).commit();

                if (usageCnt == 0) {
                    // Analytics records a screen view each time the prompt appears; the button
                    // handlers record separate views.
                    EasyTracker.getTracker().sendView("/About/pa_app_market_rate/dialog");
                    TextView txtMessage = new TextView(activity);
                    txtMessage.setText("We hope that you are enjoying " + activity.getString(R.string.app_name) + " app, Would you mind taking a momment to rate it on Google Play?\n\nYour ratings and comments will make a meaningful difference to us! It will take less than a minute.\n\nWe appreciate your support.\n\nDo you want to rate now?");
                    txtMessage.setPadding(16, 8, 16, 8);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Rate on Google Play");
                    builder.setView(txtMessage);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EasyTracker.getTracker().sendView("/About/pa_app_market_rate/rate");
                            // Setting oratedone ends the countdown branch permanently; Cancel sets
                            // it too, while Later sets nothing, so the prompt returns after 16
                            // more counted launches.
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("oratedone", true).commit();
                            try {
                                PackageInfo tmpAppPackageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                                Intent iMarketRate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + tmpAppPackageInfo.packageName));
                                iMarketRate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                // If the package lookup fails or no app handles the URI, the
                                // exception is caught and ignored, and the dialog simply closes.
                                activity.startActivity(iMarketRate);
                            } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EasyTracker.getTracker().sendView("/About/pa_app_market_rate/cancel");
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("oratedone", true).commit();
                        }
                    });
                    builder.setNeutralButton("Later", null);
                    builder.create().show();
                }
            }
        }
    }

    public static void showUnderDevelopment(final Activity activity) {
        // Shared placeholder text for features callers have not wired up yet.
        infoDialog(activity, "Feature comming soon", "This feature is under development and will be made available to you soon!");
    }

}
