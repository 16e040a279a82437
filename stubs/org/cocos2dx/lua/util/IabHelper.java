package org.cocos2dx.lua.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Google Play in-app billing helper (a billing service, not here). Setup and the
 * inventory query succeed with nothing owned. A purchase starts Play's purchase screen as an
 * activity for result, and its answer through handleActivityResult is unpaid: only a test's own
 * call to {@link #letNextPurchaseGoThrough} makes the next purchase go through.
 */
public class IabHelper {
    public static final String TAG = "IabHelper";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static String sNextPurchaseSignature;

    /** For a test only: the next purchase answered RESULT_OK goes through, with this signature. */
    public static void letNextPurchaseGoThrough(String signature) {
        sNextPurchaseSignature = signature;
    }

    public Context mService;
    private final Context mContext;
    private boolean mDebugLog;
    private String mAsyncOperation;
    private int mRequestCode;
    private String mPurchaseSku;
    private String mPurchasePayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The key is ignored here, so no signature is checked; Play's billing helper verifies each
     * purchase against this key.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Calls back at once here; Play's billing helper first binds to the billing service and
     * answers later.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mService = mContext;
        logDebug("setup done");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Ignores both SKU lists and answers at once on the caller's thread, unlike the helper, which
     * queries Play on a background thread.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotAsync("queryInventory");
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        checkNotAsync("launchPurchaseFlow");
        mAsyncOperation = "launchPurchaseFlow";
        mRequestCode = requestCode;
        mPurchaseSku = sku;
        mPurchasePayload = extraData;
        mPurchaseListener = listener;
        // A plain activity here, where the helper starts Play's buy intent sender for result.
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncOperation = null;
        String signature = sNextPurchaseSignature;
        sNextPurchaseSignature = null;
        if (resultCode != Activity.RESULT_OK || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not paid."), null);
            return true;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", UUID.randomUUID().toString());
            json.put("packageName", mContext.getPackageName());
            json.put("productId", mPurchaseSku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", mPurchasePayload);
            json.put("purchaseToken", UUID.randomUUID().toString());
            Purchase purchase = new Purchase(json.toString(), signature);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (Exception e) {
            Log.e(TAG, "purchase data fail", e);
        }
        return true;
    }

    /**
     * Consumes nothing on a server and calls back at once here, where the helper consumes on a
     * background thread.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkNotAsync("consume");
        logDebug("consumed " + purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }

    public void disposeWhenFinished() {
        mService = null;
        mPurchaseListener = null;
        mAsyncOperation = null;
        logDebug("disposed");
    }

    private void checkNotAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
