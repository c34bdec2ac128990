/*
 * Wraps version 3 of the Google Play in-app billing service. The constructor binds to the service,
 * and each refresh of owned items sets the business model and consumes repeatable SKUs.
 * doBuyInAppItem launches Play's purchase screen with a request code. The hosting activity must
 * pass onActivityResult on to handleIAPonActivityResult, which parses the purchase, notifies both
 * listeners and refreshes again. Events go to two listener slots: an app-wide one given at
 * construction and an activity one set later. Calls that use mInAppBillingService need the bind to
 * have completed, and onTerminate releases the binding.
 */
package com.ixnovex.common.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixnovex.common.interfaces.IAPOnChangeListener;

import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPHelper {
    /**
     * Donation SKUs are consumed whenever a refresh finds them owned, so Play allows buying them
     * again.
     */
    public static final String IAP_SKU_DONATE_099 = "donate_099";
    public static final String IAP_SKU_DONATE_249 = "donate_249";
    public static final String IAP_SKU_DONATE_499 = "donate_499";
    /**
     * The only SKU matched by name that is kept rather than consumed; owning it switches the model
     * to premium.
     */
    public static final String IAP_SKU_PREIMUM_UPGRADE = "premium_upgrade";

    /**
     * Request codes passed to startIntentSenderForResult; handleIAPonActivityResult claims results
     * only for these two.
     */
    public static final int IAP_DONATE_RC_CODE = 5555;
    public static final int IAP_PREIMUM_RC_CODE = 5005;

    public enum APP_BUSINESS_MODEL{
        APP_BM_FREE,APP_BM_PREIMUM, APP_BM_PAID
    };
    /**
     * Starts as free; a refresh that finds the premium SKU sets premium, and nothing in this class
     * sets it back.
     */
    private APP_BUSINESS_MODEL mAppBusModel = APP_BUSINESS_MODEL.APP_BM_FREE;
    /**
     * Null until onServiceConnected fires and again after a disconnect.
     */
    private IInAppBillingService mInAppBillingService = null;
    private ServiceConnection mInAppBillingServiceConn = null;
    private IAPOnChangeListener mActivityOnChangeListener = null;
    private IAPOnChangeListener mAppOnChangeListener = null;

    private Context mcontext;

    /**
     * bindService is asynchronous, so the first owned-items refresh happens in onServiceConnected,
     * not here; appListener may be null, because every callback site checks for null.
     */
    public IAPHelper(Context context, IAPOnChangeListener appListener) {
        mcontext = context;
        mAppOnChangeListener = appListener;

        mInAppBillingServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mInAppBillingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mInAppBillingService = IInAppBillingService.Stub.asInterface(service);
                // Refreshing right after connecting lets premium state and listeners update as
                // soon as the service is available.
                updateInAppProducts();
            }
        };

        // Android 5 and later take only an explicit service intent: the package names Play.
        context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mInAppBillingServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void setOnChangeListener(IAPOnChangeListener activityListener) {
        mActivityOnChangeListener = activityListener;
    }

    public void onTerminate() {

        if (mInAppBillingServiceConn != null) {
            // Uses the context that did the binding, as unbindService requires.
            mcontext.unbindService(mInAppBillingServiceConn);
        }
    }

    public APP_BUSINESS_MODEL getAppBusModel(){
        return mAppBusModel;
    }

    public boolean isPremiumActivitied(){
        // Either premium or paid counts as premium; free does not.
        return ((APP_BUSINESS_MODEL.APP_BM_PREIMUM == mAppBusModel)||(APP_BUSINESS_MODEL.APP_BM_PAID == mAppBusModel));
    }

    /**
     * Same check, but when premium is missing and upgrade is true it also shows the upsell dialog,
     * with optTitle naming the locked feature.
     */
    public boolean isPremiumActivitied(Activity activity, boolean upgrade, String optTitle){
        boolean premium = false;
        if((APP_BUSINESS_MODEL.APP_BM_PREIMUM == mAppBusModel)||(APP_BUSINESS_MODEL.APP_BM_PAID == mAppBusModel)){
            premium = true;
        }
        else{
            if(upgrade){
                DialogHelper.upgradeToPremiumDialog(activity,optTitle);
            }
        }
        return premium;
    }


    /**
     * consumePurchase is a blocking call into the Play service, so each consumption runs on its
     * own new thread; the service reference is captured when ConsumeSKU is called.
     */
    public void ConsumeSKU(final String purchaseToken) {
        class SKUConsumer extends Thread {
            private IInAppBillingService mInAppBillingService=null;
            private String mPurchaseToken;

            public SKUConsumer(IInAppBillingService inAppBillingService, String purchaseToken) {
                mInAppBillingService=inAppBillingService;
                mPurchaseToken=purchaseToken;
            }

            public void run() {
                super.run();
                try {
                    // Arguments are API version 3, this app's package name and the token
                    // identifying the purchase.
                    mInAppBillingService.consumePurchase(3, mcontext.getPackageName(), mPurchaseToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        SKUConsumer skuConsumer = new SKUConsumer(mInAppBillingService, purchaseToken);
        skuConsumer.start();
    }

    /**
     * Records an analytics view, refreshes owned items, then asks Play for a buy intent of type
     * "inapp". The returned PendingIntent is launched with skuResCode, so the result reaches the
     * activity's onActivityResult under that code.
     */
    public void doBuyInAppItem(final Activity activity, int skuResCode, String sku) {
        EasyTracker.getInstance().setContext(activity);
        EasyTracker.getTracker().sendView("/IAP/" + sku);
        updateInAppProducts();
        try {
            // The last argument is the developer payload, which Play returns with the purchase
            // data.
            Bundle buyIntentBundle = mInAppBillingService.getBuyIntent(3, mcontext.getPackageName(), sku, "inapp", "ixnovex/dblrssknvpklsvksbm");

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if ((pendingIntent != null) || (activity.isFinishing())) {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        skuResCode, new Intent(), 0, 0, 0);
            } else {
                // Reached when Play gives no BUY_INTENT and the activity is not finishing.
                DialogHelper.errorDialog(activity, 101, "Unable to process your request at this time, Make sure that you are connected to Internet and try again later.", null);
            }
       }
        catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true for both IAP request codes even when the purchase was cancelled or failed, so
     * the caller can skip its own handling; every other code returns false.
     */
    public boolean handleIAPonActivityResult(int requestCode, int resultCode, Intent data){
        boolean handled = false;
        switch (requestCode) {

            case IAP_DONATE_RC_CODE:
            case IAP_PREIMUM_RC_CODE:
                handled = true;
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                // The activity's result is RESULT_OK; Play's RESPONSE_CODE for a completed purchase is 0.
                if(resultCode==Activity.RESULT_OK && responseCode==0) {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    try {
                        // A missing productId or purchaseToken throws JSONException, which is
                        // logged and skips the listeners and the refresh.
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        String purchaseToken = jo.getString("purchaseToken");
                        Toast.makeText(mcontext, "congratulations! you had made an successfull in-app purchase : "+sku, Toast.LENGTH_SHORT).show();
                        if (mAppOnChangeListener != null) {
                            // The listeners' return values are ignored here; consumption is
                            // decided in the refresh below.
                            mAppOnChangeListener.onIAP_sku_purchased(sku,purchaseToken);
                        }
                        if (mActivityOnChangeListener != null) {
                            mActivityOnChangeListener.onIAP_sku_purchased(sku,purchaseToken);
                        }

                        // The re-query is what consumes a new donation and switches the model
                        // after a premium purchase.
                        updateInAppProducts();

                    } catch (JSONException e) {
                        Log.d("Donate", "Failed to parse purchase data.");
                        e.printStackTrace();
                    }
                }

            break;
        }
        return handled;
    }



    /**
     * Runs synchronously on the calling thread; the null continuation token means only the first
     * page of owned items is read.
     */
    private void updateInAppProducts() {
        try {
            Bundle ownedItems = mInAppBillingService.getPurchases(3, mcontext.getPackageName(), "inapp", null);

            // Play's response code 0 means the query succeeded; any other code skips the SKU
            // handling and the change callbacks.
            int response = ownedItems.getInt("RESPONSE_CODE");

            if (response == 0) {
                // The SKU list and purchase-data list are parallel, read by the same index.
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String sku = ownedSkus.get(i);
                    if(sku.equals(IAP_SKU_PREIMUM_UPGRADE)) {
                        mAppBusModel = APP_BUSINESS_MODEL.APP_BM_PREIMUM;
                    }
                    else {
                        JSONObject tmpJo = new JSONObject(purchaseDataList.get(i));
                        String purchaseToken = tmpJo.optString("purchaseToken");
                        if(sku.equals(IAP_SKU_DONATE_099)||(sku.equals(IAP_SKU_DONATE_249))||(sku.equals(IAP_SKU_DONATE_499))) {
                            ConsumeSKU(purchaseToken);
                        }
                        else {
                            // Either listener returning true is enough to consume: with |=, an app
                            // listener's true survives an activity listener's false.
                            boolean consumeSkuFlag = false;
                            if(mAppOnChangeListener!=null) {
                                consumeSkuFlag = mAppOnChangeListener.onIAP_sku_purchased(sku, purchaseToken);
                            }
                            if(mActivityOnChangeListener!=null) {
                                consumeSkuFlag |= mActivityOnChangeListener.onIAP_sku_purchased(sku, purchaseToken);
                            }
                            if(consumeSkuFlag) {
                                ConsumeSKU(purchaseToken);
                            }
                         }
                    }
                }
                // Both change callbacks fire after the loop, even when nothing is owned.
                if(mAppOnChangeListener!=null) {
                    mAppOnChangeListener.onIAP_Changed();
                }

                if(mActivityOnChangeListener!=null) {
                    mActivityOnChangeListener.onIAP_Changed();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            // A malformed purchase entry stops the loop there and skips both onIAP_Changed calls.
            e.printStackTrace();
        }
    }

    public void doPremiumUpgrade(final Activity activity) {
        doBuyInAppItem(activity, IAP_PREIMUM_RC_CODE, IAP_SKU_PREIMUM_UPGRADE);
    }

    /**
     * Uses a stored allowance of 5: each call while it is positive decrements it and returns
     * false, so the first five calls return false and the sixth and later return true.
     */
    public static boolean isFreeLimitOver(Activity Activity) {
        int oflcnt = PreferenceManager.getDefaultSharedPreferences(Activity).getInt("oflcnt", 5);
        boolean retVaule = false;
        if (oflcnt > 0) {
            PreferenceManager.getDefaultSharedPreferences(Activity).edit().putInt("oflcnt", (oflcnt - 1)).commit();
        }
        else{
            retVaule = true;
        }
        return retVaule;
    }
}
