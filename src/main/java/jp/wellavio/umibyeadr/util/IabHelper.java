/*
 * Wraps the in-app billing service behind callbacks. startSetup binds through a ServiceConnection,
 * and once connected, queryInventoryAsync, launchPurchaseFlow and consume call the service held in
 * mService. Only one async operation may run at a time: flagStartAsync claims the slot under the
 * object's lock, and flagEndAsync frees it when the inventory thread ends, when a purchase cannot
 * start, or when handleActivityResult takes the purchase screen's result. Purchases are passed on
 * only after verifyPurchase accepts them, and inventory callbacks and early purchase failures are
 * posted to the main thread through mHandler.
 */
package jp.wellavio.umibyeadr.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of Google Play's in-app billing service, version 3: binds to it, queries the inventory,
 * runs the purchase flow and consumes purchases. A purchase counts only if its signature verifies
 * against the app's public key (SHA1withRSA over the purchase data).
 */
public class IabHelper {
    /**
     * IabResult.isSuccess accepts only this code, and getResponseCode also returns it when a
     * bundle has no RESPONSE_CODE.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Reported when no service resolves, when the bind fails, or when the connected binder gives a
     * null interface.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Negative codes are the helper's own.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Used when a reply cannot be parsed as JSON or when the purchase result intent is null.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * Used when the purchase screen returns a purchase that fails the signature check; inventory
     * items that fail are dropped with a warning instead.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    /**
     * Used when startIntentSenderForResult cannot send the buy intent.
     */
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    /**
     * Used for any result code other than RESULT_OK from the purchase screen, not only an explicit
     * cancel.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Passed as the API version on every service call.
     */
    static final int API_VERSION = 3;
    /**
     * Item type passed on every service call, so only in-app items are queried, bought or checked
     * for support.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inv is null whenever result is a failure, so callers must check result first.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * info is null on every failure; only a verified and parsed purchase comes with a success
         * result.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an async operation starts while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    /**
     * Always the application context, so the helper does not hold on to an activity.
     */
    Context mContext;
    /**
     * Base64 X.509 public key, decoded again on each verifyPurchase call.
     */
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread posts
     * them.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected sets it; cleared again on disconnect or dispose.
     */
    IInAppBillingService mService;
    /**
     * Non-null only while a bind is in place, so disposeWhenFinished unbinds only a connection
     * that was bound.
     */
    ServiceConnection mServiceConn;
    // Name of the async operation that runs, or null.
    String mAsyncOperation;
    // The last inventory query's items, which the short form of queryInventoryAsync repeats.
    boolean mQuerySkuDetails;
    List<String> mItemSkus;
    /**
     * Request code of the running purchase flow; handleActivityResult ignores results with any
     * other code.
     */
    int mRequestCode;
    /**
     * Non-null only between a started purchase screen and its result; handleActivityResult treats
     * it as the sign that a purchase is pending.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * Binds to the billing service. The listener gets a failure when no service resolves or the
     * bind fails, else whether in-app items are supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The package makes the intent explicit, which bindService requires on newer Android
        // versions.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                // A null result here makes the check below keep the unavailable result.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                try {
                    if (mService != null) {
                        // A non-zero reply is passed through as the result code, so the listener
                        // sees the service's own reason.
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK) ? "Setup successful." : "In-app billing is not supported.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // Runs on the thread that delivers the connection, which for bindService is the
                // main thread.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service handle is dropped; mServiceConn stays set so
                // disposeWhenFinished can still unbind.
                mService = null;
            }
        };

        // A missing billing service is detected here and reported at once, before any bind is
        // tried.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // Short-circuit order matters: bindService runs only when a service resolves.
        if (services == null || services.isEmpty() || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that disposeWhenFinished never unbinds a connection that was never made.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Unbinds from the billing service. */
    public void disposeWhenFinished() {
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // With the listener gone, a later handleActivityResult returns false instead of calling
        // back after dispose.
        mPurchaseListener = null;
    }

    /**
     * Queries the owned purchases and, when asked, the details of the listed items on a thread of
     * its own; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus, List<String> subsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before any field changes when another operation holds the flag.
        flagStartAsync("refresh inventory");
        mQuerySkuDetails = querySkuDetails;
        mItemSkus = itemSkus;
        // Captured now so the worker keeps the service that was bound at call time, even if
        // dispose clears mService meanwhile.
        final IInAppBillingService service = mService;
        new Thread(() -> {
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            Inventory inv = null;
            try {
                inv = queryInventory(service, querySkuDetails, itemSkus);
            } catch (IabException e) {
                result = e.getResult();
            }
            // Freed before posting, so the listener may start the next async operation straight
            // away.
            flagEndAsync();
            final IabResult finalResult = result;
            final Inventory finalInv = inv;
            mHandler.post(() -> listener.onQueryInventoryFinished(finalResult, finalInv));
        }).start();
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The long form ignores subsSkus, so null is passed.
        queryInventoryAsync(mQuerySkuDetails, mItemSkus, null, listener);
    }

    /**
     * Blocking call. It reads owned purchases page by page and keeps only those whose signature
     * verifies, then optionally fetches the listings for itemSkus. Any non-OK code, remote failure
     * or bad JSON aborts the call with an IabException.
     */
    Inventory queryInventory(IInAppBillingService service, boolean querySkuDetails, List<String> itemSkus) throws IabException {
        Inventory inv = new Inventory();
        String packageName = mContext.getPackageName();
        try {
            // Null asks for the first page.
            String continueToken = null;
            do {
                Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // This list runs parallel to dataList: entry i signs purchase i.
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < dataList.size(); i++) {
                    if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                        Purchase p = new Purchase(dataList.get(i));
                        // Keyed by product id, so a later entry for the same sku replaces an
                        // earlier one.
                        inv.mPurchaseMap.put(p.mSku, p);
                    } else {
                        Log.w(TAG, "Purchase signature verification failed. Not adding item.");
                    }
                }
                // An empty or absent token ends the loop; two pages, for example, take two
                // getPurchases calls, the second with the first page's token.
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));

            // Skipped when details are off or the list is null or empty, which leaves mSkuMap
            // empty.
            if (querySkuDetails && itemSkus != null && !itemSkus.isEmpty()) {
                Bundle query = new Bundle();
                // Copied because putStringArrayList takes only an ArrayList.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(itemSkus));
                Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                int response = getResponseCode(details);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    throw new IabException(response, "Error refreshing inventory (querying item details).");
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails d = new SkuDetails(json);
                    inv.mSkuMap.put(d.mSku, d);
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        logDebug("Inventory query finished.");
        return inv;
    }

    /**
     * Gets the buy intent and starts it for a result. A failure to start it is posted to the main
     * thread, so the listener is never called before this returns.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Claimed before the service call; every failing path below frees it again.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // Needs a bound mService; extraData is sent as the developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Both are stored before the screen starts, so an early onActivityResult still
                // finds them.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The flag stays claimed here; handleActivityResult frees it when the screen
                // returns.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // For example, an unknown sku gets the service's non-zero code here.
            failure = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Cleared so that a stray activity result cannot call the listener as well.
        mPurchaseListener = null;
        flagEndAsync();
        final IabResult result = failure;
        // info is null on every failure path here.
        mHandler.post(() -> listener.onIabPurchaseFinished(result, null));
    }

    /**
     * Reads the purchase screen's result and calls the purchase listener. Returns false for any
     * request code but the purchase flow's own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Read into a local before the field is cleared, so the callback below still has it.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Leaves other activity results, and results after dispose, to the caller.
        if (listener == null || requestCode != mRequestCode) return false;
        mPurchaseListener = null;
        // Freed before the listener runs, so the listener may start another operation.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A null intent counts as a bad response; an intent without extras yields OK, because
        // getResponseCode treats a null bundle as success.
        int response = (data == null) ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        // Checked first, so any non-OK resultCode wins: RESULT_CANCELED with null data, for
        // example, gives USER_CANCELLED.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled (result " + resultCode + ").");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Empty data or an empty signature fails here, before any JSON parsing.
            if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        // Called on the caller's thread, unlike the posted failures of launchPurchaseFlow.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes the purchase; throws IabException when the service refuses. */
    public void consume(Purchase itemInfo) throws IabException {
        try {
            // Synchronous: the caller's thread waits on the service, and the token comes from the
            // purchase JSON.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), itemInfo.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error consuming sku " + itemInfo.mSku);
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.", e);
        }
    }

    // The bundle's RESPONSE_CODE; the service leaves it out on success.
    static int getResponseCode(Bundle b) {
        // A null bundle counts as having no code.
        Object o = (b == null) ? null : b.get("RESPONSE_CODE");
        // Read through Number, so a code stored as Integer or Long works; Integer 3, for example,
        // gives 3.
        return (o == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    /**
     * Returns false for empty input, a key that fails to decode, bad Base64 or a signature that
     * does not match; it does not throw for any of these.
     */
    boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signed bytes are the UTF-8 encoding of the purchase JSON exactly as the service
            // sent it.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException comes from Base64.decode on malformed input.
            return false;
        }
    }

    /**
     * Synchronized so that the check and the set are atomic between the inventory thread and the
     * main thread.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null)
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
        mAsyncOperation = operation;
    }

    /**
     * Synchronized as well, so the next flagStartAsync on another thread sees the cleared value.
     */
    synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }
}
