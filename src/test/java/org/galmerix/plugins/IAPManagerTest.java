/*
 * Tests IAPManager against BillingClient's static catalogue and owned collections, which hold the
 * store's products and the user's purchases and are reset before each test. Purchases are signed
 * with a fresh RSA key, so a signature check can be made to pass or fail. The first number in each
 * engine call names the event: 1 a purchase handed on, 2 a finished transaction, 3 an error with
 * code and text, 4 restore done. The first call carries the product list.
 */
package org.galmerix.plugins;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galmerix.MogActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IAPManagerTest {
	/**
	 * Set up once per test instance, so each test has a resumed activity to give IAPManager.
	 */
	private final ActivityController<MogActivity> controller = Robolectric.buildActivity(MogActivity.class).setup();
	private final Recorder engine = new Recorder();
	private KeyPair keys;
	private String publicKey;

	@Before
	public void openTheStore() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key is enough to sign test purchases. The public key is passed on as Base64
		// of its X.509 encoding.
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		// The collections are static, so they are cleared here, or purchases from an earlier test
		// would carry into this one.
		BillingClient.catalogue.clear();
		BillingClient.owned.clear();
		BillingClient.catalogue.put("gems", new SkuDetails("{\"productId\":\"gems\",\"price\":\"¥120\","
				+ "\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\",\"title\":\"Gems\",\"description\":\"100 gems\"}"));
		BillingClient.catalogue.put("noads", new SkuDetails("{\"productId\":\"noads\",\"price\":\"¥360\","
				+ "\"price_amount_micros\":360500000,\"price_currency_code\":\"JPY\",\"title\":\"No ads\",\"description\":\"Removes ads\"}"));
	}

	/** A purchase as the store gives it, signed over its own JSON, or over another for a bad signature. */
	private Purchase purchase(String sku, String token, boolean validSignature) throws Exception {
		String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		// Appending a space changes the signed bytes, so the signature no longer matches the JSON
		// the Purchase carries.
		signature.update((validSignature ? json : json + " ").getBytes("UTF-8"));
		return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
	}

	private IAPManager start(String key) {
		IAPManager iap = new IAPManager(controller.get());
		// In the expected values Consumable becomes product type 1 and NonConsumable becomes 2.
		iap.initialize(List.of(Map.of("productId", "gems", "productType", IAPManager.IAPProductType.Consumable),
				Map.of("productId", "noads", "productType", IAPManager.IAPProductType.NonConsumable)), key, engine.as(""));
		return iap;
	}

	@Test
	public void startHandsOnProductsAndVerifiedOwnedPurchasesAndFinishingEndsThem() throws Exception {
		BillingClient.owned.addAll(List.of(purchase("gems", "t1", true), purchase("noads", "t2", true), purchase("gems", "t3", false)));
		IAPManager iap = start(publicKey);
		assertTrue(iap.isInitialized());
		// Prices are converted from micros, so 120000000 gives 120 and 360500000 gives 360.5,
		// while localizedPriceString keeps the store's text.
		assertEquals(Set.of(
				Map.of("productId", "gems", "productType", 1, "localizedPrice", "120", "localizedPriceString", "¥120",
						"currencyCode", "JPY", "localizedTitle", "Gems", "localizedDescription", "100 gems"),
				Map.of("productId", "noads", "productType", 2, "localizedPrice", "360.5", "localizedPriceString", "¥360",
						"currencyCode", "JPY", "localizedTitle", "No ads", "localizedDescription", "Removes ads")),
				new HashSet<>((List<?>) engine.args.get(0)[1]));
		// t3 was signed over other bytes, so it is not handed on. The two verified purchases
		// follow the product list call.
		assertEquals(List.of("[1, gems, 1, t1]", "[1, noads, 2, t2]"), engine.calls.subList(1, 3));

		iap.finishTransaction("t1");
		iap.finishTransaction("t2");
		iap.finishTransaction("t3");
		// Only t1 and t2 report finished, and finishing t3 reports nothing.
		assertEquals(List.of("[2, gems]", "[2, noads]"), engine.calls.subList(3, 5));
		// Only the consumable t1 leaves the owned list. The non-consumable t2 and the unverified
		// t3 stay.
		assertEquals(List.of("t2", "t3"), BillingClient.owned.stream().map(Purchase::getPurchaseToken).toList());

		engine.calls.clear();
		start(publicKey);
		// On a second start, t2 is still owned but not handed on again and t3 still fails the
		// check, so the single call is the product list.
		assertEquals("the finished non-consumable is not handed on again", 1, engine.calls.size());
	}

	@Test
	public void withoutAPublicKeyEveryPurchaseCountsAsVerified() throws Exception {
		// With an empty key, even this purchase with a bad signature is handed on.
		BillingClient.owned.add(purchase("gems", "t1", false));
		start("");
		assertEquals("[1, gems, 1, t1]", engine.calls.get(1));
	}

	@Test
	public void buyingHandsOnOnlyAPaidAndVerifiedPurchase() throws Exception {
		IAPManager iap = start(publicKey);
		engine.calls.clear();
		iap.purchase("gems");
		// payNextFlow queues a purchase for the next purchase flow. The first purchase ran with
		// nothing queued and came back as user cancelled.
		BillingClient.payNextFlow(purchase("gems", "t4", true));
		iap.purchase("gems");
		BillingClient.payNextFlow(purchase("noads", "t5", false));
		iap.purchase("noads");
		// A bad signature turns into error 6 with its own text, and the purchase is not handed on.
		assertEquals(List.of("[3, 1, User cancelled]", "[1, gems, 1, t4]", "[3, 6, Invalid purchase signature]"), engine.calls);
	}

	@Test
	public void eachBillingErrorComesBackWithItsCodeAndText() {
		IAPManager iap = start(publicKey);
		engine.calls.clear();
		for (int code : new int[] {BillingResponse.FEATURE_NOT_SUPPORTED, BillingResponse.SERVICE_DISCONNECTED,
				BillingResponse.OK, BillingResponse.USER_CANCELED, BillingResponse.SERVICE_UNAVAILABLE,
				BillingResponse.BILLING_UNAVAILABLE, BillingResponse.DEVELOPER_ERROR, BillingResponse.ERROR,
				BillingResponse.ITEM_ALREADY_OWNED, BillingResponse.ITEM_NOT_OWNED}) {
			iap.onPurchasesUpdated(code, null);
		}
		// Of the first three codes only one reports, as 8 Unknown error, and the other two report
		// nothing. Billing unavailable also gives 8. Developer error, error and the two ownership
		// codes share 5, each with its own text.
		assertEquals(List.of("[3, 8, Unknown error]", "[3, 1, User cancelled]", "[3, 4, Service unavailable]",
				"[3, 8, Unknown error]", "[3, 5, Developer error]", "[3, 5, Error]", "[3, 5, Item already owned]",
				"[3, 5, Item not owned]"), engine.calls);
	}

	@Test
	public void restoreReportsRestored() {
		start(publicKey).restore();
		// Restore reports 4 as its last call.
		assertEquals("[4]", engine.calls.get(engine.calls.size() - 1));
	}

	@Test
	public void debugConsumeAllConsumesOnlyNonConsumables() throws Exception {
		BillingClient.owned.addAll(List.of(purchase("gems", "t1", true), purchase("noads", "t2", true)));
		start(publicKey).debugConsumeAll();
		// The non-consumable t2 is consumed and leaves the owned list, while the consumable t1
		// stays.
		assertEquals(List.of("t1"), BillingClient.owned.stream().map(Purchase::getPurchaseToken).toList());
	}

	@Test
	public void theActivitysDestroyEndsTheBillingConnection() {
		IAPManager iap = start(publicKey);
		controller.pause().stop().destroy();
		iap.purchase("gems");
		// After destroy the billing connection is closed, so a purchase fails with 8 Unknown
		// error.
		assertEquals("[3, 8, Unknown error]", engine.calls.get(engine.calls.size() - 1));
	}
}
