/*
 * Drives the Unity plugin's recommend and reward calls from a Robolectric game activity against
 * the local ValdelixAdServer, and checks what the game hears. The plugin reports by printing
 * "UnitySendMessage <object>.<method> <value>" lines, so setUp redirects System.out into a buffer
 * that await polls while idling the main looper. Each test first initializes with app id 1001 and
 * a user id. It then opens screens or ad areas and calls the WebView callbacks by hand, since no
 * real page loads. ANSWERS and the SDK settings are static, so tearDown restores the one answer a
 * test edits and stops the server.
 */
package jp.obririx.unity.valdelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obririx.iab.Plugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.reward.RewardNetworkConsts;
import jp.valdelix.sdk.reward.RewardNetworkCore;
import jp.valdelix.server.ValdelixAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The recommend and reward jobs from the game, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecommendRewardTest {
	private static final String REWARD_BANNER = "/reward/app/banner_status";
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Read as each test instance is made, before the test edits the map, so tearDown can put the
	 * usual reward-banner answer back for the tests that follow.
	 */
	private final String rewardBanner = ValdelixAdServer.ANSWERS.get(REWARD_BANNER);
	private PrintStream console;
	private Activity game;
	private UnityValdelixPlugin plugin;

	@Before
	public void setUp() throws Exception {
		console = System.out;
		// Autoflush makes each printed line reach the buffer at once, so await sees a message as
		// soon as it is sent.
		System.setOut(new PrintStream(out, true));
		game = Robolectric.buildActivity(Plugin.class).setup().get();
		ValdelixAdServer.start(game);
		plugin = new UnityValdelixPlugin(game);
	}

	@After
	public void tearDown() {
		ValdelixAdServer.ANSWERS.put(REWARD_BANNER, rewardBanner);
		ValdelixAdServer.stop();
		System.setOut(console);
	}

	/**
	 * Waits about 10 s at most (400 rounds of 25 ms). Each round runs the tasks posted to the main
	 * looper, where results are delivered. The final assertion shows the whole captured output if
	 * the message never came.
	 */
	private void await(String message) throws InterruptedException {
		for (int i = 0; i < 400 && !out.toString().contains("UnitySendMessage Obj." + message); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(out.toString(), out.toString().contains("UnitySendMessage Obj." + message));
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so each started screen is returned
	 * once. After about 10 s with none, the method gives null.
	 */
	private Intent awaitActivity() throws InterruptedException {
		Intent started = null;
		for (int i = 0; i < 400 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			started = shadowOf(game).getNextStartedActivity();
		}
		return started;
	}

	/** The login URL as the server reads it, its return URL (rturl) decoded as well. */
	private static String decoded(String url) throws Exception {
		// Two passes undo the nested encoding: for example %253A becomes %3A and then a colon.
		return URLDecoder.decode(URLDecoder.decode(url, "UTF-8"), "UTF-8");
	}

	private void initialize() throws InterruptedException {
		plugin.initialize("1001", "1", "Obj", "OnInit");
		await("OnInit success");
		plugin.setUserId("user42");
	}

	@Test
	public void bannerIsOnOrOffFromTheServerKeptUntilItExpiresAndAnErrorGivesItsCode() throws Exception {
		initialize();
		plugin.isEnableRecommendBanner("RECTANGLE", "Obj", "OnBanner");
		await("OnBanner on");
		// Flipping the status field in the stored answer makes the reward banner call report off.
		ValdelixAdServer.ANSWERS.put(REWARD_BANNER, rewardBanner.replace("\"status\":1", "\"status\":0"));
		plugin.isEnableRewardBanner("Obj", "OnRewardBanner");
		await("OnRewardBanner off");

		// With the server stopped, RECTANGLE still answers on from what the first call kept.
		// SQUARE was never asked, so it fails with a numeric code.
		ValdelixAdServer.stop();
		plugin.isEnableRecommendBanner("RECTANGLE", "Obj", "OnKept");
		await("OnKept on");
		plugin.isEnableRecommendBanner("SQUARE", "Obj", "OnSquare");
		await("OnSquare 1060");
	}

	@Test
	public void unreadCountAndInstallableFlagComeFromTheServer() throws Exception {
		initialize();
		plugin.getRecommendUnreadCount("LIST", "main", "Obj", "OnUnread");
		await("OnUnread success=3");
		plugin.getRewardInstallableFlag("Obj", "OnInstallable");
		await("OnInstallable yes");
	}

	@Test
	public void listScreenOpensOnTheSdkUrlAndTheGameHearsOpenedThenClosed() throws Exception {
		ValdelixSettings.setIsInitialized(false); // a fresh process: nothing initialized yet
		plugin.openRecommendList("LIST", "main", "Obj", "OnList");
		// Before initialize, the open call answers with a code and starts no screen.
		await("OnList 1010");
		initialize();
		plugin.openRecommendList("LIST", "main", "Obj", "OnList");
		// The list opens as ValdelixWebViewActivity. Its url extra is a login URL whose return URL
		// leads to the list index, carrying is_sdk=1, the location and the lower-case model.
		Intent started = awaitActivity();
		assertEquals(ValdelixWebViewActivity.class.getName(), started.getComponent().getClassName());
		String url = started.getStringExtra("url");
		assertTrue(url, decoded(url).contains("/recommend/login?udid=") && decoded(url).contains("rturl=http://127.0.0.1"));
		assertTrue(url, decoded(url).contains("/recommend/app/index?is_sdk=1&ad_location=main&ad_model=list"));

		Activity screen = Robolectric.buildActivity(ValdelixWebViewActivity.class, started).setup().get();
		WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// No page loads under Robolectric, so the finished callback is called directly; it is what
		// makes the game hear opened.
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		await("OnList opened");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "valdelix://ext-app:80/close");
		assertTrue(screen.isFinishing());
		// The finished screen's result is passed back to the game with receiveResult, after which
		// the game hears closed.
		shadowOf(game).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		await("OnList closed");

		plugin.openRewardList("main", "Obj", "OnRewardList");
		url = awaitActivity().getStringExtra("url");
		assertTrue(url, decoded(url).contains("/reward/login?udid=") && decoded(url).contains("/reward/app/index?ad_location=main"));
	}

	@Test
	public void adAreaSitsOverTheGameAtTheMarginsAndHidesShowsAndCloses() throws Exception {
		initialize();
		// The four numbers are the left, top, right and bottom margins, checked below. BOTTOM is
		// sent as vertical_align=2.
		plugin.openRecommendAdArea("RECTANGLE", "main", 10, 20, 30, 40, "BOTTOM", "Obj", "OnArea");
		ValdelixAdViewCore area = null;
		// Polls until the first view on the ad view stack exists and has been given a URL, since
		// the area is built on the main looper after the server answers.
		for (int i = 0; i < 400 && (area == null || shadowOf(area).getLastLoadedUrl() == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			area = ValdelixAdViewUtils.getAllAdViewStack().isEmpty() ? null : ValdelixAdViewUtils.getAllAdViewStack().get(0);
		}
		String url = shadowOf(area).getLastLoadedUrl();
		assertTrue(url, decoded(url).contains("/recommend/app/index?is_sdk=1&ad_location=main&ad_model=rectangle&vertical_align=2"));
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) area.getLayoutParams();
		assertEquals("10,20,30,40", margins.leftMargin + "," + margins.topMargin + "," + margins.rightMargin + "," + margins.bottomMargin);
		// The area sits in a parent view added to the activity's content view, over the game;
		// closing later removes that parent.
		View over = (View) area.getParent();
		assertEquals(game.findViewById(android.R.id.content), over.getParent());

		shadowOf(area).getWebViewClient().onPageFinished(area, url);
		await("OnArea opened");
		assertEquals(View.VISIBLE, area.getVisibility());
		// 0 hides the area as GONE, and 1 shows it again.
		plugin.setRecommendAdAreaVisible(0);
		assertEquals(View.GONE, area.getVisibility());
		plugin.setRecommendAdAreaVisible(1);
		assertEquals(View.VISIBLE, area.getVisibility());
		plugin.closeRecommendAdArea();
		await("OnArea closed");
		assertNull(over.getParent());
	}

	@Test
	public void rewardScreenAndAreaStayShutUntilRewardIsInitialized() throws Exception {
		initialize();
		// Removing the reward initialize flag keeps the common initialization but makes the reward
		// part count as not initialized.
		Utils.getSDKSharedPreferences(RewardNetworkConsts.sdkType).edit().remove(RewardNetworkConsts.initializeFlgPrefKey).commit();
		plugin.openRewardList("main", "Obj", "OnRewardList");
		await("OnRewardList 1010");
		new RewardNetworkCore().openAdArea(game, (ViewGroup) game.findViewById(android.R.id.content), new Rect(),
				"main", new ValdelixListenerContainer(null, AdModel.REWARDVIEW, "main", new UnityValdelixPluginListener("Obj", "OnRewardArea", true, 1)));
		await("OnRewardArea 1010");
		// awaitActivity waits its full 10 s here and must find no started screen, and no ad view
		// may have been pushed.
		assertNull(awaitActivity());
		assertTrue(ValdelixAdViewUtils.getAllAdViewStack().isEmpty());
	}
}
