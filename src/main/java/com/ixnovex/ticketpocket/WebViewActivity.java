/*
 * Shows one web page in an embedded WebView, driven by intent extras for title, URL, content type,
 * an optional data Bundle and a launch-mode flag. UtilsHelper.doLazyLoading calls back the
 * Lazyinitializer methods: doUIsListenersInit sets up the views, web settings and clients, and
 * doUIsListenersDelayedInit loads the page through handleNewIntent, which onNewIntent also uses.
 * The WebViewClient callbacks swap the stop and refresh menu items, using the plain items normally
 * and the "Ex" items in fullscreen. After a successful load, two content types inject JavaScript
 * to fill and submit a form. Premium state from the billing service decides whether the ad view is
 * shown.
 */
package com.ixnovex.ticketpocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixnovex.common.interfaces.IAPOnChangeListener;
import com.ixnovex.common.interfaces.Lazyinitializer;
import com.ixnovex.common.utils.DialogHelper;
import com.ixnovex.common.utils.UtilsHelper;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Toast;

public class WebViewActivity extends Activity implements IAPOnChangeListener, Lazyinitializer
{
	/**
	 * Extra keys shared by getWebViewIntent, doStartActivity and the get... readers; home-screen
	 * shortcuts store intents built with these keys, so renaming one stops those shortcuts passing
	 * that value.
	 */
	private static final String WEBVIEW_EXTRA_TITLE = "WVETitle";
	private static final String WEBVIEW_EXTRA_URL = "WVEUrl";
	private static final String WEBVIEW_EXTRA_CONTENT_TYPE = "WVEContentType";
	private static final String WEBVIEW_EXTRA_LAUNCH_MODE = "WVELaunchMode";
	private static final String WEBVIEW_EXTRA_DATA = "WVEData";

	/**
	 * Key under which callers put the PNR string into the data Bundle; getWebViewPNRData reads it
	 * for WEBVCT_TRAIN_ENQUIRY.
	 */
	public static final String WEBVIEW_EXTRA_DATA_PNR = "WVEDataPNR";

	/**
	 * Travels in the intent as its ordinal, so reordering constants changes what stored intents
	 * and shortcuts open as.
	 */
	public enum WebViewContentType { WEBVCT_GENERAL_DEFAULT, WEBVCT_GENERAL_GDOCS, WEBVCT_IRCTC_BOOKING, WEBVCT_TRAIN_ENQUIRY };

	/**
	 * Theme id from SettingsActivity.setupTheme; onResume compares it with ThemeManager's default
	 * theme.
	 */
	private int mThemeID;
	private String mTitle = null;
	private String mURL = null;
	private WebViewContentType mWebViewContentType = WebViewContentType.WEBVCT_GENERAL_DEFAULT;
	private ProgressBar mLoadProgress = null;
	private WebView myWebView = null;
	private View mAdmob = null;
	/**
	 * Initial scale passed to setInitialScale; it holds 100 only until doUIsListenersInit reads
	 * the stored setting.
	 */
	private int mWebZoomlevel = 100;
	private Bundle mData = null;

	/**
	 * Stays true until doFinalInit; while set, onMenuItemSelected ignores items and onResume skips
	 * its refresh, because views may not be set up yet.
	 */
	private boolean mInitInProgressFlag = true;
	/**
	 * Set by onReceivedError and cleared when a new load makes the progress bar visible again;
	 * onPageFinished skips form filling while it is set.
	 */
	private boolean mPageLoadErrorFlag = false;
	/**
	 * True from onPageStarted until onPageFinished or onReceivedError; doFullScreen uses it to
	 * choose stop items or refresh items.
	 */
	protected boolean mPageStartedLoadingFlag = false;
	private boolean mFullScreenFlag = false;
	/**
	 * Lets the PNR form submit only once per intent; handleNewIntent sets it back to true.
	 */
	private boolean mAutoSubmitFlag = true;

	/**
	 * These stay null until onCreateOptionsMenu runs, so the WebViewClient callbacks check for
	 * null. doFullScreen is reached only from a menu item or from back while already fullscreen,
	 * both after the menu exists.
	 */
	private MenuItem mBackMenuItem = null;
	private MenuItem mStopMenuItem = null;
	private MenuItem mRefreshMenuItem = null;
	private MenuItem mStopMenuItemEx = null;
	private MenuItem mRefreshMenuItemEx = null;
	private MenuItem mReturnFullscreen = null;
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of this activity.
	 * createFlag adds FLAG_ACTIVITY_NEW_TASK, as a shortcut launch needs. No launch-mode extra is
	 * set here, so a shortcut's intent reads it as false.
	 */
	public static Intent getWebViewIntent(Context context, String title, String url, WebViewContentType webViewContentType, boolean createFlag, Bundle data)
	{
		Intent i = new Intent(context, WebViewActivity.class);

		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra(WebViewActivity.WEBVIEW_EXTRA_TITLE, title);
		i.putExtra(WebViewActivity.WEBVIEW_EXTRA_URL, url);
		i.putExtra(WebViewActivity.WEBVIEW_EXTRA_CONTENT_TYPE, webViewContentType.ordinal());
		if (null != data) i.putExtra(WebViewActivity.WEBVIEW_EXTRA_DATA, data);
		if (createFlag) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return i;
	}

	/**
	 * lauchMode true makes the home action call MainActivity.doGoUp with false.
	 */
	public static void doStartActivity(Context context, String title, String url, WebViewContentType webViewContentType, boolean createFlag, Bundle data, boolean lauchMode)
	{
		Intent i = WebViewActivity.getWebViewIntent(context, title, url, webViewContentType, createFlag, data);

		i.putExtra(WebViewActivity.WEBVIEW_EXTRA_LAUNCH_MODE, lauchMode);
		
		context.startActivity(i);
	}
	
	private boolean isLaunchModeActive(Intent intent)
	{
		// Intents from getWebViewIntent always carry extras, so getExtras() is non-null for them;
		// a missing key yields false.
		return intent.getExtras().getBoolean(WebViewActivity.WEBVIEW_EXTRA_LAUNCH_MODE, false);
	}

	private String getWebUrl(Intent intent)
	{
		return intent.getStringExtra(WebViewActivity.WEBVIEW_EXTRA_URL);
	}

	private String getWebTitle(Intent intent)
	{
		return intent.getStringExtra(WebViewActivity.WEBVIEW_EXTRA_TITLE);
	}

	private WebViewContentType getWebViewContentType(Intent intent)
	{
		// A missing extra falls back to the default's ordinal; for example, ordinal 3 maps to
		// WEBVCT_TRAIN_ENQUIRY.
		return WebViewContentType.values()[intent.getIntExtra(WebViewActivity.WEBVIEW_EXTRA_CONTENT_TYPE, WebViewContentType.WEBVCT_GENERAL_DEFAULT.ordinal())];
	}

	private Bundle getWebViewData(Intent intent)
	{
		return intent.getBundleExtra(WebViewActivity.WEBVIEW_EXTRA_DATA);
	}

	private String getWebViewPNRData(Intent intent)
	{
		// Reads the PNR from the data Bundle, so the caller must supply a Bundle for the train
		// enquiry type.
		return getWebViewData(intent).getString(WebViewActivity.WEBVIEW_EXTRA_DATA_PNR);
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String jsEscape(String value)
	{
		if (null == value) return value;
		// Backslashes are doubled first so the backslash added before each quote is not doubled
		// again: a\b becomes a\\b and it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Must run before handleNewIntent, which loads into myWebView, and before doPremiumSetup,
	 * which uses mAdmob.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void doUIsListenersInit()
	{
		mLoadProgress = (ProgressBar) findViewById(R.id.load_progress);
		mLoadProgress.setProgress(0);
	
		mAdmob = findViewById(R.id.admobview);
		
	    myWebView = (WebView) findViewById(R.id.main_webview);
	    mWebZoomlevel = SettingsActivity.getWebZoom(this);
	    myWebView.setInitialScale(mWebZoomlevel);
		
		final WebSettings myWebViewSettings = myWebView.getSettings();
        myWebViewSettings.setBuiltInZoomControls(true);
        myWebViewSettings.setJavaScriptEnabled(true);
        myWebViewSettings.setAppCacheEnabled(false);
        myWebViewSettings.setSaveFormData(false);
        myWebViewSettings.setLoadsImagesAutomatically(SettingsActivity.isImagesLoadingEnabled(this));
        myWebViewSettings.setSavePassword(false);
        // Reads the content type from the intent because mWebViewContentType is only set later in
        // handleNewIntent; GDOCS pages keep the default user agent.
        if (WebViewContentType.WEBVCT_GENERAL_GDOCS != getWebViewContentType(getIntent()))
        	if (SettingsActivity.isRequestDesktopSite(this)) myWebViewSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/28.0.1468.0 Safari/537.36");
        myWebViewSettings.setBlockNetworkImage(false);
        myWebViewSettings.setPluginState(WebSettings.PluginState.ON);
        
        myWebView.setWebChromeClient(new WebChromeClient()
        {
       		@Override
       		public void onProgressChanged(WebView view, int progress)
       		{
       			// At 100 the bar hides. Any lower value re-shows it, and the switch from hidden to
       			// visible marks a new load, which clears the previous error flag.
       			mLoadProgress.setProgress(progress);
       			if (100 == progress)
       			{
       				mLoadProgress.setVisibility(View.GONE);
       			}
       			else
       			{
       				if (mLoadProgress.getVisibility() != View.VISIBLE)
       				{
       					mLoadProgress.setVisibility(View.VISIBLE);
       	    			mPageLoadErrorFlag = false;
       				}
       			}
       		}

        	// Pop alert
        	@Override
        	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        	{
        		Toast.makeText(WebViewActivity.this, "Message:" + message, Toast.LENGTH_LONG).show();
        		// The toast adds to the normal handling; super returns false, so the WebView still
        		// shows its own alert dialog.
        		return super.onJsAlert(view, url, message, result);
   	 		}
		});

        myWebView.setWebViewClient(new WebViewClient()
        {
        	@Override
        	public void onScaleChanged(WebView view, float oldScale, float newScale)
        	{
        		super.onScaleChanged(view, oldScale, newScale);
       			// Stores the pinch zoom through SettingsActivity.setWebZoom; onResume compares
       			// getWebZoom against mWebZoomlevel to decide on a reload.
       			SettingsActivity.setWebZoom(WebViewActivity.this, newScale);
        	}

        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        	{
        		// Flags are set first so that an onPageFinished for the failed load sees the error
        		// and skips form filling.
        		mPageLoadErrorFlag = true;
        		mPageStartedLoadingFlag = false;
        		
        		super.onReceivedError(view, errorCode, description, failingUrl);

        		// Ensure UI is visible then error box 
        		if (null != mStopMenuItem) mStopMenuItem.setVisible(false);
        		if (null != mStopMenuItemEx) mStopMenuItemEx.setVisible(false);

        		// Refresh becomes available again in whichever variant fits the current mode,
        		// plain or fullscreen.
        		if (null != mRefreshMenuItem) mRefreshMenuItem.setVisible(!mFullScreenFlag);  
        		if (null != mRefreshMenuItemEx) mRefreshMenuItemEx.setVisible(mFullScreenFlag); 
        		
	        	DialogHelper.errorDialog(WebViewActivity.this, errorCode, description, "URL:" + failingUrl);
			}

        	@Override
        	public void onPageFinished(WebView view, String url)
        	{
        		super.onPageFinished(view, url);

        		mPageStartedLoadingFlag = false;
        		
        		// Ensure UI is visible
        		if (null != mStopMenuItem) mStopMenuItem.setVisible(false);
        		if (null != mStopMenuItemEx) mStopMenuItemEx.setVisible(false);
       		
        		if (null != mRefreshMenuItem) mRefreshMenuItem.setVisible(!mFullScreenFlag);  
        		if (null != mRefreshMenuItemEx) mRefreshMenuItemEx.setVisible(mFullScreenFlag); 
        		
        		// Form automation runs only when no error was seen since this load started.
        		if (!mPageLoadErrorFlag)
        		{
        			switch (mWebViewContentType)
        			{
        			case WEBVCT_GENERAL_DEFAULT:
        			case WEBVCT_GENERAL_GDOCS:
        				break;
        				
        			case WEBVCT_IRCTC_BOOKING:
        				// Only these two exact URLs count as the login page; any other path or
        				// query on the site is ignored.
        				if (url.contentEquals("https://www.irctc.co.in/") || url.contentEquals("https://www.irctc.co.in/mobile"))
        				{
        					String userName = SettingsActivity.getIRCTCLoginUsername(WebViewActivity.this);
        					String password = SettingsActivity.getIRCTCLoginPassword(WebViewActivity.this);
        					// Both stored credentials are required; otherwise a setup dialog built
        					// from raw resource "steps2configure" is shown and an analytics event
        					// is sent.
        					if (userName == null || userName.length() == 0 || password == null || password.length() == 0)
        					{
        						DialogHelper.webContentDialog(WebViewActivity.this, "Please configure", UtilsHelper.getRawData(WebViewActivity.this, "steps2configure"));
        						EasyTracker.getTracker().sendEvent("ui_action", "Configure", "NoLoginCredentials", 0L);
        					}
        					else
        					{
        						if (userName != null && userName.length() > 0 )
        						{
        							// The javascript: loads run in order, filling the user name,
        							// then the password, then submitting the login form.
        							view.loadUrl("javascript:document.LoginForm.userName.value = '" + jsEscape(userName) + "';");
        							if (password != null && password.length() > 0 )
        							{
        								view.loadUrl("javascript:document.LoginForm.password.value = '" + jsEscape(password) + "';");
        								view.loadUrl("javascript:document.LoginForm.submit();");
        								Toast.makeText(WebViewActivity.this, "Peforming automatic login...", Toast.LENGTH_LONG).show();
        							}
        						}
        					}
        				}
        				break;
        				
        			case WEBVCT_TRAIN_ENQUIRY:
        				// Matches any URL containing the page name, so query strings still match.
        				if (url.contains("pnr_status.html"))
        				{
        					// The PNR field is refilled on every finished load of the status page,
        					// but the form is submitted only once per intent. A result
        					// page that reloads the same URL therefore cannot loop.
        					view.loadUrl("javascript:document.pnr_stat.lccp_pnrno1.value = '" + jsEscape(getWebViewPNRData(getIntent())) + "';");
        					if (mAutoSubmitFlag)
        						view.loadUrl("javascript:document.pnr_stat.submit();");
        					// Cleared after the first fill, so a result page reloaded at the same
        					// URL gets the field filled but is not submitted again.
        					mAutoSubmitFlag = false;
        				}
        				break;
        				
        			default:
        				break;
        			}

        		}
        		
				return ;
			}

        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon)
        	{
        		super.onPageStarted(view, url, favicon);

        		mPageStartedLoadingFlag = true;
        		
        		// Hide refresh UI, show stop UI
        		if (null != mRefreshMenuItem) mRefreshMenuItem.setVisible(false);
        		if (null != mRefreshMenuItemEx) mRefreshMenuItemEx.setVisible(false);
        		
        		// Shows the stop variant that fits the current mode, plain or fullscreen, and
        		// hides both refresh items.
        		if (null != mStopMenuItem) mStopMenuItem.setVisible(!mFullScreenFlag);  
        		if (null != mStopMenuItemEx) mStopMenuItemEx.setVisible(mFullScreenFlag); 
        		
        		return ;
        	}

		});
	}

	/**
	 * Registers this activity for billing changes and shows the ad view only when premium is off;
	 * mAdmob comes from doUIsListenersInit.
	 */
	@Override
	public void doPremiumSetup(boolean activatePremiumServices)
	{
		((MyApplication)getApplication()).getInAppBillingService().setOnChangeListener(this);

		if (activatePremiumServices)
			mAdmob.setVisibility(View.GONE);
		else
			mAdmob.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new extras: the PNR lookup, the home
		// action and onCreateOptionsMenu.
		setIntent(intent);
		handleNewIntent(intent);
	}

	@Override
	public void doUIsListenersDelayedInit()
	{
		handleNewIntent(getIntent());
	}
	
	/**
	 * Copies the extras into fields that the shortcut and open actions reuse, re-arms the one-time
	 * PNR submit, and loads the URL.
	 */
	private void handleNewIntent(Intent intent)
	{
		mTitle = getWebTitle(intent);
		mURL = getWebUrl(intent);
		mWebViewContentType = getWebViewContentType(intent);
		mData = getWebViewData(intent);
		mAutoSubmitFlag = true;
		
		setTitle(mTitle);
		getSupportActionBar().setTitle(mTitle);
		
		myWebView.loadUrl(mURL);
		
		return ;
	}

	@Override
	public void doGlobalInit()
	{

		return;
	}
	
	@Override
	public void doFinalInit()
	{
		// From here on, menu handling and onResume's refresh are active.
		mInitInProgressFlag = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the layout inflates with it.
		mThemeID = SettingsActivity.setupTheme(this);

		setContentView(R.layout.web_view_layout);
		
		// Setup ActionBar
		ActionBar abs = getSupportActionBar();
		abs.setTitle(R.string.app_name);
		abs.setDisplayShowTitleEnabled(true);
		abs.setDisplayUseLogoEnabled(true);
		abs.setDisplayHomeAsUpEnabled(true);

		// Views and the WebView are set up later through the Lazyinitializer callbacks, not here.
		UtilsHelper.doLazyLoading((MyApplication)getApplication(), this, false); // Async initializations

		return;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.web_menu, menu);
		mBackMenuItem = menu.findItem(R.id.action_back);
		// The back item appears only when the back-nav preference is on; in that mode the hardware
		// back key finishes instead of stepping back in history.
		mBackMenuItem.setVisible(SettingsActivity.getWebBackNav(this));
		mRefreshMenuItem = menu.findItem(R.id.action_refresh);
		mRefreshMenuItemEx = menu.findItem(R.id.action_refresh_ex);
		mStopMenuItem = menu.findItem(R.id.action_stop);
		mStopMenuItemEx = menu.findItem(R.id.action_stop_ex);
		mReturnFullscreen = menu.findItem(R.id.action_return_fullscreen);

		mStopMenuItem.setVisible(false);
		mStopMenuItemEx.setVisible(false);
		mRefreshMenuItemEx.setVisible(false);
		mReturnFullscreen.setVisible(false);

		// WEBVCT_IRCTC_BOOKING falls through, so both it and WEBVCT_TRAIN_ENQUIRY hide the
		// shortcut and open-in-browser items.
		switch (getWebViewContentType(getIntent()))
		{
		case WEBVCT_GENERAL_DEFAULT:
			
			break;
			
		case WEBVCT_IRCTC_BOOKING:
			
		case WEBVCT_TRAIN_ENQUIRY:
			menu.findItem(R.id.action_create_shortcut).setVisible(false);
			menu.findItem(R.id.action_open).setVisible(false);
			break;
			
		default:
			break;
		
		}

		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onStart()
    {
        super.onStart();
        
        // Google Analytics start and stop calls are paired across onStart and onStop.
        EasyTracker.getInstance().activityStart(this); // Google Analytics
        
        return ;
    }

	@Override
	protected void onStop()
	{
		super.onStop();
		
        EasyTracker.getInstance().activityStop(this); // Google Analytics
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Skipped until init is done, since myWebView and mAdmob may still be null.
		if (!mInitInProgressFlag)
		{
			if (mThemeID != ThemeManager.getDefaultTheme())
				mThemeID = SettingsActivity.setupTheme(this, this);
			else
				if (mWebZoomlevel != SettingsActivity.getWebZoom(this))
				{
					mWebZoomlevel = SettingsActivity.getWebZoom(this);
					myWebView.setInitialScale(SettingsActivity.getWebZoom(this));
					myWebView.reload();
				}

			if (null != mBackMenuItem) mBackMenuItem.setVisible(SettingsActivity.getWebBackNav(WebViewActivity.this));

			((MyApplication)getApplication()).getInAppBillingService().setOnChangeListener(this);
			
			// The listener is re-registered here and cleared in onPause, so billing changes update
			// the ad view only while in the foreground.
			if (((MyApplication)getApplication()).getInAppBillingService().isPremiumActivitied()) findViewById(R.id.admobview).setVisibility(View.GONE);
			else findViewById(R.id.admobview).setVisibility(View.VISIBLE);
		}

		return ;
	}
	
	@Override
	protected void onPause()
	{
		((MyApplication)getApplication()).getInAppBillingService().setOnChangeListener(null);
		
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When the billing service handles the result, the activity restarts so the premium state
		// is reapplied.
		if (((MyApplication)getApplication()).getInAppBillingService().handleIAPonActivityResult(requestCode, resultCode, data))
		{
			ThemeManager.restart(this, false);
		}
	}

	@Override
	public void onIAP_Changed()
	{
		if (((MyApplication)getApplication()).getInAppBillingService().isPremiumActivitied())
		{
			findViewById(R.id.admobview).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.admobview).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onIAP_sku_purchased(String sku, String purchaseToken)
	{
		// No SKU-specific handling happens here.
		return false;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean handled = true;
		
		// Items are ignored, returning false, until doFinalInit has run.
		if (mInitInProgressFlag)
		{
			handled = false;
			return handled;
		}

        switch (item.getItemId())
        {
        case android.R.id.home:
        	// doGoUp gets the negated launch-mode flag before this activity finishes.
        	MainActivity.doGoUp(this, !isLaunchModeActive(getIntent()));
			finish();
            break;
            
    	case R.id.action_refresh:
    	case R.id.action_refresh_ex:
    		myWebView.reload();
    		break;
    	
    	case R.id.action_stop:
    	case R.id.action_stop_ex:
    		myWebView.stopLoading();
    		break;
    		
    	case R.id.action_fullscreen:
    	case R.id.action_return_fullscreen:
    		// Premium-gated; the analytics view is sent whether or not fullscreen was toggled.
    		if (((MyApplication)getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "option"))
    		{
        		doFullScreen(!mFullScreenFlag);
    		}
    		EasyTracker.getTracker().sendView("/DocFullScreen/"); // Google Analytics
    		break;

		case R.id.action_create_shortcut:
			if (((MyApplication)getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "option"))
			{
				// The shortcut intent uses createFlag true, so it starts in a new task, and it
				// carries the current data Bundle.
				UtilsHelper.createShortcut(this, mTitle, R.drawable.ic_launcher, WebViewActivity.getWebViewIntent(this, mTitle, mURL, mWebViewContentType, true, mData));
			}
			break;
			
		case R.id.action_open:
			if (((MyApplication)getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "option"))
			{
				Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mURL));
				startActivity(openIntent);
			}
			break;
			
		case R.id.action_back:
			if (myWebView.canGoBack()) myWebView.goBack();
			break;
		case R.id.action_forward:
			if (myWebView.canGoForward()) myWebView.goForward();
			break;
			
        default:
            handled = super.onMenuItemSelected(featureId, item);
            break;
        }

		return handled;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		boolean handled = true;
		
        // Back is handled in priority order: leave fullscreen, then step back in web history when
        // the back-nav preference is off, otherwise finish.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
        	if (mFullScreenFlag)
        	{
        		doFullScreen(false);
        		return handled;
        	}

			// Handle user preference
			if (!SettingsActivity.getWebBackNav(this))
			{
				if (null == myWebView)
					return handled;

				if (myWebView.canGoBack())
	            {
	                myWebView.goBack();
	                return handled;
	            }
			}

        	// Reached with the preference on, or with no history left; after finish the key still
        	// goes to super.
        	finish();
        }

		handled = super.onKeyDown(keyCode, event);
        return handled;
    }
	
	/**
	 * Toggles the action bar, ad view and window flags, then re-syncs the stop and refresh pairs
	 * to the new mode.
	 */
	private void doFullScreen(boolean enable)
	{
		mFullScreenFlag = enable;
		mReturnFullscreen.setVisible(mFullScreenFlag);
		
		if (mFullScreenFlag)
		{
			Toast.makeText(this, "Press back to return from fullscreen", Toast.LENGTH_SHORT).show();
			getSupportActionBar().hide();
			mAdmob.setVisibility(View.GONE);
			// FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are swapped together, since a leftover
			// force-not-fullscreen flag would keep the status bar visible.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else
		{
			getSupportActionBar().show();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// On leaving fullscreen, the ad returns only when premium is not active.
			if (!((MyApplication)getApplication()).getInAppBillingService().isPremiumActivitied()) mAdmob.setVisibility(View.VISIBLE);
		}
		
		// During a load the stop item fits the new mode, otherwise the refresh item does; for
		// example, fullscreen while loading shows only action_stop_ex.
		if (mPageStartedLoadingFlag)
		{
			mRefreshMenuItem.setVisible(false);
			mRefreshMenuItemEx.setVisible(false);
			mStopMenuItem.setVisible(!mFullScreenFlag);
			mStopMenuItemEx.setVisible(mFullScreenFlag);
		}
		else
		{
			mRefreshMenuItem.setVisible(!mFullScreenFlag);
			mRefreshMenuItemEx.setVisible(mFullScreenFlag);
			mStopMenuItem.setVisible(false);
			mStopMenuItemEx.setVisible(false);
		}
		
		return ;
	}
}
