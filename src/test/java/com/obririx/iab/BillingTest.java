/*
 * One long Robolectric scenario for the in-app billing plugin, driven the way a game calls it.
 * Each plugin call runs on its own thread while the main looper is pumped, and the callback text
 * printed to standard output is then checked. The scenario starts with setup and list errors while
 * no billing service exists, then binds a fake store service. It goes on to a cancelled purchase,
 * a purchase signed with the game's key and one signed with a different key, and ends with a
 * dialog. Each step depends on state left by earlier ones, so their order matters.
 */
package com.obririx.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Plugin plugin;

	/** The game's call, made from a thread of its own while the main looper runs. */
	private String game(Runnable call) throws Exception {
		// The buffer is emptied first, so only output produced by this call is returned.
		out.reset();
		Thread t = new Thread(call);
		t.start();
		// The loop runs at least 100 rounds, about half a second, and keeps going while the call's
		// thread is alive. Work the call posts to the main thread and the replies it waits for
		// both get processed.
		for (int i = 0; i < 100 || t.isAlive(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		}
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// When the call started the purchase screen, the screen is built here, and its result code
		// and intent are handed to the plugin as an activity result.
		if (screen != null && screen.getComponent().getClassName().equals(PurchaseActivity.class.getName())) {
			Activity store = Robolectric.buildActivity(PurchaseActivity.class, screen).setup().get();
			shadowOf(plugin).receiveResult(screen, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
		}
		return out.toString();
	}

	private static String sign(PrivateKey key, String data) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(key);
		// getBytes uses the platform charset, which for this ASCII JSON gives the same bytes as
		// UTF-8.
		s.update(data.getBytes());
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	@Test
	public void billingJobs() throws Exception {
		// Output is captured for the whole test, and game resets the buffer for each call.
		System.setOut(new PrintStream(out, true));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair game = gen.generateKeyPair();
		// A second key pair, whose public key the plugin never receives, signs the forged
		// purchase.
		KeyPair forger = gen.generateKeyPair();
		plugin = Robolectric.buildActivity(Plugin.class).setup().get();
		// The amount 120000000 comes back in the list as price_num 120, that is, divided by one
		// million.
		InAppBillingService.addProduct("gem100", "100 Gems", "¥120", 120000000, "JPY");

		// Only the game's public key is passed to the plugin, encoded as unwrapped Base64.
		game(() -> Plugin.onIabInit(Base64.encodeToString(game.getPublic().getEncoded(), Base64.NO_WRAP), "Shop"));
		// An empty item list is answered with 1801, while the one-item list that follows is
		// accepted with 0.
		assertTrue(game(() -> Plugin.onSetItemList("{\"items\":[]}")).contains("\"return\":1801"));
		assertTrue(game(() -> Plugin.onSetItemList("{\"items\":[{\"shop_item_id\":\"7\",\"iab_product_id\":\"gem100\",\"name\":\"Gems\"}]}")).contains("\"return\":0"));
		// no billing service on the device
		assertTrue(game(Plugin::onGetList).contains("{\"function\":\"GetList\",\"return\":1001"));

		// Until this intent resolves and binds, billing calls find no service. The bound service
		// is built over the plugin activity.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = InAppBillingService.class.getName();
		shadowOf(plugin.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", info.serviceInfo.name), new InAppBillingService(plugin));

		// The list result is a JSON string nested inside the callback JSON, which is why the
		// quotes are escaped twice.
		assertTrue(game(Plugin::onGetList).contains("\\\"price\\\":\\\"¥120\\\",\\\"price_num\\\":\\\"120\\\",\\\"purchase\\\":0"));
		assertTrue(game(() -> Plugin.onGetCurrency("gem100")).contains("\"return\":0,\"result\":\"JPY\""));
		assertTrue(game(Plugin::onGetItem).contains("\"function\":\"GetItem\",\"return\":0,\"result\":\"{\\\"gem100\\\":0}\""));
		assertEquals("¥120", Plugin.onGetPrice("gem100"));
		// Buying before any payload has been set is expected to give 1201.
		assertTrue(game(() -> Plugin.onBuyItem("gem100")).contains("\"return\":1201"));
		game(Plugin::onGetList);
		game(() -> Plugin.onSetPayload("order-1"));
		// unpaid: the store's purchase screen ends cancelled
		assertTrue(game(() -> Plugin.onBuyItem("gem100")).contains("{\"function\":\"BuyItem\",\"return\":1,"));
		assertTrue(game(() -> Plugin.onPurchase("gem100")).contains("\"return\":2,"));
		assertTrue(game(() -> Plugin.onConsume("gem100")).contains("\"return\":1401"));

		// a purchase that the test signs with the game's key
		String data = "{\"orderId\":\"o1\",\"packageName\":\"jp.obririx.cxwv\",\"productId\":\"gem100\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"order-1\",\"purchaseToken\":\"t1\"}";
		// The payload inside the signed data matches the one set above, and the signature comes
		// from the game's key. BuyItem therefore succeeds, reporting the shop item ID 7 as
		// article_id.
		InAppBillingService.setPurchase("gem100", data, sign(game.getPrivate(), data));
		assertTrue(game(() -> Plugin.onBuyItem("gem100")).contains("BuyItem\",\"return\":0,\"result\":\"{\\\"article_id\\\":\\\"7\\\",\\\"price\\\":\\\"¥120\\\""));
		// Right after this purchase, Purchase reports 1701, and Consume then succeeds and echoes
		// the product ID.
		assertTrue(game(() -> Plugin.onPurchase("gem100")).contains("\"function\":\"Purchase\",\"return\":1701"));
		assertTrue(game(() -> Plugin.onConsume("gem100")).contains("{\"function\":\"Consume\",\"return\":0,\"result\":\"gem100\"}"));

		// a purchase signed with another key fails the signature check
		String forged = data.replace("t1", "t2");
		InAppBillingService.setPurchase("gem100", forged, sign(forger.getPrivate(), forged));
		game(() -> Plugin.onSetPayload("order-2"));
		assertTrue(game(() -> Plugin.onBuyItem("gem100")).contains("\"function\":\"BuyItem\",\"return\":1901"));
		String unfinished = game(() -> Plugin.onPurchase("gem100"));
		assertTrue(unfinished.contains("\"function\":\"Purchase\",\"return\":1901"));
		assertFalse(unfinished.contains("1701"));

		// The dialog is built on the main thread, which game keeps pumping, so it is already
		// showing when game returns.
		game(() -> Plugin.onDialog("Shop", "Thank you"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Thank you", shadowOf(dialog).getMessage().toString());
	}
}
