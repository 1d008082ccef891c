/*
 * Connects Google Play Billing in-app purchases to one MogFunction callback. initialize builds the
 * billing client on the UI thread and connects. It then queries product details for the given ids,
 * retrying every five seconds until the query succeeds. On success it reports the product list,
 * replays owned purchases and sets initialized. Purchases started by purchase() come back through
 * onPurchasesUpdated, which checks the signature and reports PurchaseProcess with the purchase
 * token. The caller then passes that token to finishTransaction, which consumes consumables or
 * records non-consumables in shared preferences. Every result reaches the callback as a Result
 * ordinal followed by its arguments.
 */
package org.galmerix.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.math.BigDecimal;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galmerix.MogActivity;
import org.galmerix.MogActivityEvent;
import org.galmerix.MogFunction;

public class IAPManager implements MogActivityEvent.OnDestroyListener, PurchasesUpdatedListener {

    /**
     * Null until the UI-thread runnable in initialize runs. purchase, finishTransaction and
     * debugConsumeAll use it without a null check, so they must not be called before initialize.
     */
    private BillingClient billingClient;
    private MogActivity activity;
    private MogFunction callback;
    /**
     * Set only after the first successful detail query and its restore pass. It is volatile
     * because a billing callback writes it and isInitialized may read it from another thread.
     */
    private volatile boolean initialized = false;
    /**
     * When null or empty, verifyPurchase accepts every purchase without checking a signature.
     */
    private volatile String base64PublicKey;
    /**
     * Holds one info map per product, keyed by SKU and built by addToProductsMap. Its values form
     * the Initialized product list, and its ProductType entries decide how each purchase is
     * finished.
     */
    private Map<String, Map<String,Object> > productsMap = new HashMap<>();
    /**
     * Name of the SharedPreferences file in which finishTransaction sets each finished
     * non-consumable product id to true.
     */
    private static final String HAS_NONCONSUMABLE_ITEMS = "mog.iap.nonconsumable.hasitems";

    /**
     * Only the ordinal reaches the callback, as its first argument, so the order of these
     * constants is the contract with the receiver. Inserting or reordering constants changes the
     * numbers it sees.
     */
    private enum  Result{
        Initialized,
        PurchaseProcess,
        Purchased,
        PurchaseFailed,
        Restored,
        RestoreFailed,
    }

    /**
     * Keys read from the product maps given to initialize and written into the maps sent back with
     * Initialized.
     */
    private class ProductKeys {
        public static final String ProductId = "productId";
        public static final String ProductType = "productType";
        public static final String LocalizedPrice = "localizedPrice";
        public static final String LocalizedPriceString = "localizedPriceString";
        public static final String CurrencyCode = "currencyCode";
        public static final String LocalizedTitle = "localizedTitle";
        public static final String LocalizedDescription = "localizedDescription";
        public static final String RequestCode = "requestCode";
    }

    /**
     * Values expected under productType in the initialize input. Only Consumable is consumed;
     * every other type takes the preference-flag path in finishTransaction and
     * restorePurchasedItems.
     */
    public class IAPProductType{
        public static final int Consumable = 1;
        public static final int NonConsumable = 2;
        public static final int Subscription = 3;
    }

    /**
     * Passed as the second callback argument with PurchaseFailed, followed by a message string.
     */
    public class IAPErrorCode {
        public static final int None = 0;
        public static final int Cancelled = 1;
        public static final int NetworkConnectionFailed = 2;
        public static final int PaymentNotAllowed = 3;
        public static final int NotAvailable = 4;
        public static final int ClientInvalid = 5;
        public static final int PaymentInvalid = 6;
        public static final int ProductIdInvalid = 7;
        public static final int Unknown = 8;
    }

    public IAPManager(MogActivity activity)
    {
        this.activity = activity;
        // Registering lets onDestroy end the billing connection when the activity is destroyed.
        this.activity.registerActivityEventListener(this);
    }

    public void initialize(final List<Object> productIds,
                           String base64PublicKey, final MogFunction callback)
    {
        // Callback and key are stored at once, but the client is built later on the UI thread, so
        // billing calls made straight after this can still find it null.
        this.callback = callback;
        this.base64PublicKey = base64PublicKey;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                billingClient = BillingClient.newBuilder(activity)
                        .setListener(IAPManager.this)
                        .build();

                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int responseCode) {
                        // The setup response code is not checked. If setup failed, the detail
                        // query fails too and the retry path in initializeProducts keeps trying.
                        initializeProducts(productIds);
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        });
    }

    /**
     * Each input element must be a Map holding productId as a String and productType as an
     * Integer; other value types throw ClassCastException. For a duplicate id, the later type wins
     * in productTypeMap.
     */
    private void initializeProducts(final List<Object> productIds) {

        Map<String, Integer> productTypeMap = new HashMap<>();

        List<String> skuList = new ArrayList<> ();

        for (Map product : (List<Map>) (List) productIds)
        {
            String productId = (String) product.get(ProductKeys.ProductId);
            Integer productType = (Integer) product.get(ProductKeys.ProductType);
            skuList.add(productId);
            productTypeMap.put(productId, productType);
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Every product is queried as INAPP, including those typed Subscription.
        params.setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode,
                                                     List<SkuDetails> skuDetailsList) {
                        if(responseCode == BillingClient.BillingResponse.OK)
                        {
                            for(SkuDetails sku: skuDetailsList)
                            {
                                // Ids the store does not return are missing from skuDetailsList,
                                // so they never reach productsMap.
                                Integer productType = productTypeMap.get(sku.getSku());
                                addToProductsMap(sku, productType);
                            }

                            // The list follows HashMap iteration order, not the order of the input
                            // ids.
                            List<Object> products = new ArrayList<Object>
                                    (productsMap.values());
                            // Initialized is sent before restorePurchasedItems, so the receiver
                            // has the product list before any replayed PurchaseProcess arrives.
                            callback.invoke(Result.Initialized.ordinal(), products);
                            restorePurchasedItems();
                            initialized = true;
                        }
                        else
                        {
                            // The no-argument Handler posts to the current thread's looper. It
                            // retries every 5000 ms with no limit until the query returns OK.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initializeProducts(productIds);
                                }
                            }, 5000);
                        }
                    }
                });
    }

    /**
     * Replays owned purchases from the client's purchase cache as PurchaseProcess so the caller
     * can finish them through finishTransaction. A consumable is replayed whenever it is still
     * owned, which means not yet consumed. A non-consumable is replayed only while its preference
     * flag is false. Purchases that fail verification are skipped without a callback.
     */
    private void restorePurchasedItems()
    {
        Purchase.PurchasesResult result =
                billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        for(Purchase purchase : result.getPurchasesList())
        {
            if(!verifyPurchase(purchase))
            {
                continue;
            }

            Map<String, Object> productInfo = productsMap.get(purchase.getSku());

            String productId = (String) productInfo.get(ProductKeys.ProductId);
            Integer productType = (Integer) productInfo.get(ProductKeys.ProductType);

            // productType is unboxed here, so the comparison is by int value.
            if(productType == IAPProductType.Consumable)
            {
                callback.invoke(Result.PurchaseProcess.ordinal(),
                        purchase.getSku(), productType, purchase.getPurchaseToken());
            }
            else
            {
                SharedPreferences prefs = activity.getApplicationContext()
                        .getSharedPreferences(HAS_NONCONSUMABLE_ITEMS, Context.MODE_PRIVATE);
                boolean hasItems = prefs.getBoolean(productId, false);
                if(!hasItems)
                {
                    callback.invoke(Result.PurchaseProcess.ordinal(),
                            purchase.getSku(), productType, purchase.getPurchaseToken());
                }
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Checks the purchase's original JSON, as UTF-8 bytes, against its base64 signature with
     * SHA1withRSA, using the key decoded as a base64 X.509 public key. Any exception, such as a
     * malformed key or signature, returns false. So a bad key rejects every purchase, while a
     * missing key accepts every one.
     */
    private boolean verifyPurchase(Purchase purchase)
    {
        String key = base64PublicKey;
        if(key == null || key.isEmpty())
        {
            return true;
        }
        try
        {
            byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private void addToProductsMap(SkuDetails sku, Integer productType)
    {
        Map<String, Object> productInfo = new HashMap<String, Object>();
        productInfo.put(ProductKeys.ProductId, sku.getSku());
        productInfo.put(ProductKeys.ProductType, productType);

        long priceMicros = sku.getPriceAmountMicros();
        // The divisor is a power of ten, so the division is always exact and cannot throw
        // ArithmeticException. For example, 1990000 micros gives "1.99" and 5000000 gives "5".
        String priceAmount = new BigDecimal(priceMicros)
                                .divide(new BigDecimal("1000000")).toString();
        productInfo.put(ProductKeys.LocalizedPrice, priceAmount);
        productInfo.put(ProductKeys.LocalizedPriceString, sku.getPrice());
        productInfo.put(ProductKeys.CurrencyCode, sku.getPriceCurrencyCode());
        productInfo.put(ProductKeys.LocalizedTitle, sku.getTitle());
        productInfo.put(ProductKeys.LocalizedDescription, sku.getDescription());
        productsMap.put(sku.getSku(), productInfo);
    }

    /**
     * Receives the outcome of flows started by purchase(). A non-OK code or a null list counts as
     * failure.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if(responseCode != BillingClient.BillingResponse.OK || purchases == null)
        {
            switch (responseCode)
            {
                // These two codes send no callback, so the receiver gets no result for that
                // purchase attempt.
                case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                    break;

                case BillingClient.BillingResponse.USER_CANCELED:
                {
                    callback.invoke(Result.PurchaseFailed.ordinal(),
                            IAPErrorCode.Cancelled, "User cancelled");
                    break;
                }

                case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                {
                    callback.invoke(Result.PurchaseFailed.ordinal(),
                            IAPErrorCode.NotAvailable, "Service unavailable");
                    break;
                }

                case BillingClient.BillingResponse.DEVELOPER_ERROR:
                {
                    callback.invoke(Result.PurchaseFailed.ordinal(),
                            IAPErrorCode.ClientInvalid, "Developer error");
                    break;
                }

                // ERROR, ITEM_ALREADY_OWNED and ITEM_NOT_OWNED all report ClientInvalid and differ
                // only in the message.
                case BillingClient.BillingResponse.ERROR:
                {
                    callback.invoke(Result.PurchaseFailed.ordinal(),
                            IAPErrorCode.ClientInvalid, "Error");
                    break;
                }

                case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                {
                    callback.invoke(Result.PurchaseFailed.ordinal(),
                            IAPErrorCode.ClientInvalid, "Item already owned");
                    break;
                }

                case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                {
                    callback.invoke(Result.PurchaseFailed.ordinal(),
                            IAPErrorCode.ClientInvalid, "Item not owned");
                    break;
                }

                default:
                {
                    callback.invoke(Result.PurchaseFailed.ordinal(),
                            IAPErrorCode.Unknown, "Unknown error");
                    break;
                }
            }

        }
        else
        {
            // Each verified purchase is only reported here. It stays owned and unrecorded until
            // the caller passes its token to finishTransaction.
            for(Purchase purchase : purchases)
            {
                if(!verifyPurchase(purchase))
                {
                    callback.invoke(Result.PurchaseFailed.ordinal(),
                            IAPErrorCode.PaymentInvalid, "Invalid purchase signature");
                    continue;
                }

                Map<String, Object> productInfo = productsMap.get(purchase.getSku());
                Integer productType = (Integer) productInfo.get(ProductKeys.ProductType);

                callback.invoke(Result.PurchaseProcess.ordinal(),
                        purchase.getSku(), productType, purchase.getPurchaseToken());
            }
        }
    }

    public void purchase(final String productId)
    {
        // The result arrives later in onPurchasesUpdated. Only a non-OK return from
        // launchBillingFlow itself is reported here, as Unknown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                        .setSku(productId)
                        .setType(BillingClient.SkuType.INAPP);

                int response = billingClient.launchBillingFlow(activity, builder.build());

                if(response != BillingClient.BillingResponse.OK)
                {
                    callback.invoke(Result.PurchaseFailed.ordinal(),
                            IAPErrorCode.Unknown, "Unknown error");
                }
            }
        });
    }

    public void restore()
    {
        //We do restore when starting IAP component
        callback.invoke(Result.Restored.ordinal());
    }

    /**
     * receipt is the purchase token sent with PurchaseProcess. If no owned purchase matches it, or
     * the match fails verification, no callback is sent.
     */
    public void finishTransaction(final String receipt)
    {
        Purchase.PurchasesResult result =
                billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        for(Purchase purchase : result.getPurchasesList())
        {
            if(!purchase.getPurchaseToken().equals(receipt))
            {
                continue;
            }

            if(!verifyPurchase(purchase))
            {
                break;
            }

            Map<String, Object> productInfo = productsMap.get(purchase.getSku());

            final String productId = (String) productInfo.get(ProductKeys.ProductId);
            final Integer productType = (Integer) productInfo.get(ProductKeys.ProductType);

            // For consumables, Purchased is reported inside the consume callback whatever
            // responseCode it gets.
            if(productType == IAPProductType.Consumable)
            {
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        callback.invoke(Result.Purchased.ordinal(), productId);
                    }
                };

                billingClient.consumeAsync(receipt, listener);
            }
            else
            {
                SharedPreferences.Editor editor =
                        activity.getApplicationContext()
                                .getSharedPreferences(HAS_NONCONSUMABLE_ITEMS,
                                        Context.MODE_PRIVATE).edit();
                editor.putBoolean(productId, true);
                // commit writes synchronously, so the flag is stored before Purchased is reported.
                // Later restore passes then skip this product.
                editor.commit();
                callback.invoke(Result.Purchased.ordinal(), productId);
            }
            // A token identifies a single purchase, so the search stops after the first match.
            break;
        }
    }

    /**
     * Consumes every owned NonConsumable purchase so it can be bought again. It does not clear the
     * preference flags, and it returns early if no product details have loaded.
     */
    public void debugConsumeAll()
    {
        if(productsMap == null || productsMap.size() == 0)
        {
            return;
        }

        Purchase.PurchasesResult result =
                billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        for(Purchase purchase : result.getPurchasesList())
        {
            Map<String, Object> productInfo = productsMap.get(purchase.getSku());
            Integer productType = (Integer) productInfo.get(ProductKeys.ProductType);

            if(productType != IAPProductType.NonConsumable)
            {
                continue;
            }

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(int responseCode, String purchaseToken) {

                }
            };

            billingClient.consumeAsync(purchase.getPurchaseToken(), listener);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        // The client is null if the activity is destroyed before initialize's runnable has run.
        if(billingClient == null)
        {
            return;
        }
        billingClient.endConnection();
    }
}
