package jp.obririx.swfcwebview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SWFCWebViewPluginTest {
	private final PrintStream mOut = System.out;

	@After
	public void tearDown() {
		// Restores stdout even when a test's assertion failed.
		System.setOut(mOut);
	}

	@Test
	public void pageReachesTheGame() {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sent, true));
		new SWFCWebViewPlugin()._WebViewPlugin_Init("Game", true);

		assertTrue(ShadowDialog.getLatestDialog() instanceof SWFCWebViewPluginWindow && ShadowDialog.getLatestDialog().isShowing());

		// A web view built directly, so that its own clients and bridge can be driven.
		WebView v = new SWFCWebViewPluginWebView(activity, "Game");
		assertTrue(v.getSettings().getUserAgentString().startsWith("SWFC-U/w/Android OS "));
		ShadowWebView s = shadowOf(v);
		WebViewClient c = s.getWebViewClient();
		assertTrue(c.shouldOverrideUrlLoading(v, "dciapp://close"));
		((SWFCWebViewPluginJSInterface) s.getJavascriptInterface("dciapp")).msg("hello");
		assertFalse(c.shouldOverrideUrlLoading(v, "https://example.com/next"));
		c.onReceivedError(v, -6, "refused", "https://example.com/x");
		assertEquals("UnitySendMessage Game.SWFCSendMessageToApp dciapp://close\n"
			+ "UnitySendMessage Game.SWFCSendMessageToApp hello\n"
			+ "UnitySendMessage Game.OnUrlChangedCall https://example.com/next\n"
			+ "UnitySendMessage Game.OnReceivedErrorCall {\"code\":-6, \"description\":\"refused\", \"url\":\"https://example.com/x\"}\n", sent.toString());

		// A tel: link leaves the page as an ACTION_VIEW intent.
		assertTrue(c.shouldOverrideUrlLoading(v, "tel:0123"));
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " tel:0123", i.getAction() + " " + i.getData());
	}

	@Test
	public void linkNoAppOpensIsLeftAlone() {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		WebView v = new SWFCWebViewPluginWebView(activity, "Game");
		// With checkActivities on, an intent no activity handles throws, yet the link must still
		// be taken over.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "noapp://x"));
	}
}
