/*
 * Wraps a billing library connection for listing owned one-time (in-app) purchases. startSetup
 * connects and posts an IabResult built from the library's response code; setupDone records
 * whether that answer was OK. queryInventoryAsync asks for owned purchases, keeps the paid ones
 * whose JSON signature passes verifyPurchase, parses each into a Purchase inside a SkuCache and
 * posts the result. Both listener calls go through mainHandler, so listeners run on the main
 * thread. In this document, PremiumHelper and BaseBillingActivity start a query only from a
 * successful setup callback, and dispose ends the connection.
 */
package evbetra.app.speakerlouder90.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Lists the owned in-app purchases through the billing library's BillingClient, keeping only
 * those whose signature verifies against the app's public key. Listeners run on the main looper.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Set from the setup answer; a disconnect or dispose clears it again.
     */
    public boolean setupDone = false;
    /**
     * Set just before a query starts and cleared on the main looper when its result is delivered,
     * so a second query is refused until the first listener has been reached.
     */
    public boolean asyncInProgress = false;

    private final String base64PublicKey;
    private final BillingClient billingClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
        // New purchases are delivered to this listener; they are read back by queryInventoryAsync.
        this.billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener((result, purchases) -> { })
                .build();
    }

    /**
     * The IabResult carries the library code unchanged, so its isSuccess (code 0) matches
     * BillingResponseCode.OK.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                int code = result.getResponseCode();
                setupDone = code == BillingClient.BillingResponseCode.OK;
                IabResult iabResult = new IabResult(code, setupDone ? "Setup successful."
                        : "Billing setup failed: " + result.getDebugMessage());
                mainHandler.post(() -> listener.onSetupFinished(iabResult));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection only clears the flag; nothing here reconnects, and the setup
                // listener is not called again.
                setupDone = false;
            }
        });
    }

    /**
     * Throws IabException while an earlier query has not answered yet.
     */
    public void queryInventoryAsync(final InventoryListener listener) throws IabException {
        // The flag is checked and set without a lock; only the posted task below clears it.
        if (asyncInProgress) {
            throw new IabException("Can't query inventory: another query is in progress.");
        }
        asyncInProgress = true;
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            // A null purchase list leaves this SkuCache empty, and the listener still gets it
            // together with the response code.
            SkuCache inventory = new SkuCache();
            if (purchases != null) {
                for (com.android.billingclient.api.Purchase p : purchases) {
                    // Only paid (not pending) purchases with a verified signature count.
                    if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
                            || !verifyPurchase(p.getOriginalJson(), p.getSignature())) {
                        continue;
                    }
                    // A purchase whose JSON does not parse is logged and dropped; the rest are
                    // still added.
                    try {
                        inventory.addPurchase(new Purchase(BillingClient.SkuType.INAPP,
                                p.getOriginalJson(), p.getSignature()));
                    } catch (JSONException e) {
                        Log.e(TAG, "Unreadable purchase: " + p.getOriginalJson(), e);
                    }
                }
            }
            IabResult iabResult = new IabResult(result.getResponseCode(),
                    "Inventory: " + result.getDebugMessage());
            mainHandler.post(() -> {
                // Cleared before the listener runs, so the listener itself may start another
                // query.
                asyncInProgress = false;
                if (listener != null) {
                    listener.onInventoryFinished(iabResult, inventory);
                }
            });
        });
    }

    /**
     * Checks the store's SHA1withRSA signature of json against the public key; any failure (bad
     * key, bad signature) counts as not verified.
     */
    public boolean verifyPurchase(String json, String signature) {
        // The key is decoded and parsed on every call; a malformed key throws, and the catch below
        // then makes every purchase fail verification.
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(json.getBytes(StandardCharsets.UTF_8));
            // The signature is Base64 with DEFAULT flags like the key; a null json or signature
            // throws and also ends in false.
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.w(TAG, "Purchase signature does not verify");
        } catch (Exception e) {
            Log.w(TAG, "Purchase signature not verified: " + e);
        }
        return false;
    }

    /** Always false: the library delivers purchases to its own listener, not onActivityResult. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        billingClient.endConnection();
        // The helper now reads as not set up; nothing in this class reconnects the ended client.
        setupDone = false;
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        /**
         * inv is never null: with no qualifying purchase it is an empty SkuCache.
         */
        void onInventoryFinished(IabResult result, SkuCache inv);
    }

    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }
}
