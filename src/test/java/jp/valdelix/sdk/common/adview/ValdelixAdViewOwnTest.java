/*
 * Feeds own-ad list data to ValdelixAdViewOwn and checks what it derives: the ad type for a model
 * and location, the ads drawn for a type, an interstitial URL, and the JSON and page text built
 * from an ad. ValdelixAdViewOwn keeps its parsed data in static state. For that reason, setUp sets
 * the context and sandbox environment, initializes file storage and clears that data before each
 * test.
 */
package jp.valdelix.sdk.common.adview;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn.OwnParseList;
import jp.valdelix.sdk.common.network.PrintingHandler;
import jp.valdelix.sdk.common.util.StorageFileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The own ads (L-14 list) as the server sends them, and the page data made from them. */
@RunWith(RobolectricTestRunner.class)
public class ValdelixAdViewOwnTest {
	/**
	 * Holds an apostrophe, double quotes, $1, a backslash and a closing script tag, which JSON
	 * escaping, regex replacement or an HTML page could alter.
	 */
	private static final String TEXT = "Tom's \"$1\" \\ </script>";

	@Before
	public void setUp() {
		ValdelixSettings.setContext(RuntimeEnvironment.getApplication());
		ValdelixSettings.setEnvironment(Environment.SANDBOX);
		StorageFileManager.Initialize();
		ValdelixAdViewOwn.clearAllData();
	}

	/** An app of the list, on display now, its banners on a closed port. */
	private static JSONObject app(int id, int type, boolean banner) throws Exception {
		return new JSONObject().put("ad_id", id).put("ad_type", type).put("title", TEXT)
				.put("banner_url", banner ? "http://127.0.0.1:9/b" + id + ".png" : null).put("interstitial_banner_url", "http://127.0.0.1:9/i.png")
				.put("external_ad_disp_mng", new JSONObject().put("start_date", "2000-01-01 00:00:00").put("end_date", "2999-12-31 23:59:59"));
	}

	@Test
	public void theListGivesTheTypeForTheLocationTheTypeTwoAdAndAnInterstitialWithNoPriority() throws Exception {
		// Model 1 at main maps to type 2, and main has an interstitial frequency but an empty
		// priority list. The list holds ads 7, 8 and 9, of types 2, 5 and 3.
		JSONObject l14 = new JSONObject("{\"ad_model_setting_list\":[{\"ad_model\":1,\"ad_location\":\"main\",\"ad_type\":2}],"
				+ "\"interstitial_spec_list\":{\"ad_display_spec\":[],\"ad_location_display_spec\":[{\"ad_location\":\"main\",\"frequency_m\":1,\"frequency_n\":1}]},"
				+ "\"banner_display_status_list\":[{\"ad_model\":5,\"status\":1}]}")
				.put("list", new JSONArray().put(app(7, 2, true)).put(app(8, 5, true)).put(app(9, 3, false)));
		PrintingHandler parsed = new PrintingHandler("L14");
		ValdelixAdViewOwn.AdjsonparseL14(l14, parsed);
		assertEquals(l14, parsed.results.poll(1, SECONDS));
		assertEquals(2, ValdelixAdViewOwn.getAdType(1, "main"));
		// Ad 7 is the only ad of type 2, so the draw for type 2 must start with it.
		assertEquals(7, ValdelixAdViewOwn.getLotteryAdData(2).get(0).getAdId());
		PrintingHandler interstitial = new PrintingHandler("interstitial");
		ValdelixAdViewOwn.getopenInterstitialURL("main", interstitial, null);
		assertNotNull(interstitial.results.poll(10, SECONDS));
	}

	@Test
	public void pageDataKeepsTheServerTextAsSent() throws Exception {
		OwnParseList own = new OwnParseList();
		own.parsejson(app(7, 2, true));
		// getJSONData gives one object, so brackets make it the JSON array the page expects.
		String apps = "[" + own.getJSONData(1, "main", 1, true) + "]";
		assertEquals(TEXT, new JSONArray(apps).getJSONObject(0).getString("title"));

		File template = new File(StorageFileManager.getCacheDirPath(), "t.html");
		template.getParentFile().mkdirs();
		Files.write(template.toPath(), "var apps = [[SDK_APPS]];".getBytes(StandardCharsets.UTF_8));
		// Writes t.html with [[SDK_APPS]] replaced to _t.html in the same cache directory, ending
		// it with CRLF. The data must come through literally, with $1 and the backslash not taken
		// as a replacement pattern.
		ValdelixAdViewOwn.ReplaceTemplateFile("t.html", apps, null);
		String page = new String(Files.readAllBytes(new File(StorageFileManager.getCacheDirPath(), "_t.html").toPath()), StandardCharsets.UTF_8);
		assertEquals("var apps = " + apps + ";\r\n", page);
	}
}
