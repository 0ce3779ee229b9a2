/*
 * Robolectric tests of the system plugin's static API: stored settings, clipboard, device hash,
 * opening pages and the callback format. They also cover a deep link through the initialize
 * activity and keeping the token out of the log. Before each test the singleton is cleared, so the
 * plugin is built anew over that test's activity.
 */
package com.obririx.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SystemPluginTest {

	@Before
	public void newPluginForEachTest() throws Exception {
		// the plug-in is a singleton over the first activity; each test has an activity of its own
		Field instance = Plugin.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void storedSettingsAreKeptAndVolumesClamped() {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Plugin.SetId("user-1");
		Plugin.SetToken("tok");
		Plugin.SetSoundOff(true);
		// Volumes are clamped to the range 0 to 1, so 1.5 is stored as 1.0 and -0.2 as 0.0.
		Plugin.SetBgmVolume(1.5f);
		Plugin.SetSeVolume(-0.2f);
		Plugin.SetCurrency("120");
		// A new SystemData over the same activity reads the values back, showing they were
		// persisted and not only held in the plugin.
		SystemData reread = new SystemData(activity);
		assertEquals("user-1", reread.getUserId());
		assertEquals("tok", reread.getUserToken());
		assertTrue(reread.getSoundOff());
		assertEquals(1.0f, reread.getBgmVolume(), 0f);
		assertEquals(0.0f, reread.getSeVolume(), 0f);
		assertEquals("120", reread.getCurrency());
		Plugin.SetSeVolume(0.25f);
		assertEquals(0.25f, Plugin.GetSeVolume(), 0f);
		Plugin.SetDeepParam("campaign=7");
		assertEquals("campaign=7", Plugin.GetDeepParam());
	}

	@Test
	public void clipboardHashWebViewAndCallBack() {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Plugin.ClipboardCopy("copied");
		Plugin.GetClipboard();
		assertEquals("copied", Plugin.GetClipboard());
		// The hash is 64 characters long and equals the one computed with this given string, while
		// a different string gives a different hash.
		assertEquals(64, Plugin.GetDeviceHash().length());
		assertEquals(Plugin.GetDeviceHash(), new GetDeviceHash().get(activity, "SWFC"));
		assertTrue(!Plugin.GetDeviceHash().equals(new GetDeviceHash().get(activity, "other")));

		// Showing the page starts an ACTION_VIEW activity whose data is the URL.
		Plugin.ShowWebView("https://example.com/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/news", view.getDataString());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		Plugin.SetGameObject("System");
		// callBack writes the message to standard output, which is captured here and restored
		// before the check.
		Plugin.callBack("Login", 0, "ok");
		System.setOut(stdout);
		assertTrue(out.toString().contains("System.CallBack {\"function\":\"Login\",\"return\":0,\"result\":\"ok\"}"));
	}

	@Test
	public void linkStartsTheLauncherActivityAndCloses() {
		Plugin.SetInitializeUrl("https://example.com/init");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jp.obririx.cxwv://open?u=https%3A%2F%2Fexample.com%2Fa"));
		// The link's query is percent-encoded, and the stored initialize URL is its decoded form,
		// which replaces the URL set just before.
		Activity initialize = Robolectric.buildActivity(InitializeActivity.class, link).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent started = shadowOf(initialize).getNextStartedActivity();
		// After a short idle, the named launcher activity is started and the initialize activity
		// is finishing.
		assertEquals("com.obririx.iab.Plugin", started.getComponent().getClassName());
		assertTrue(initialize.isFinishing());
		assertEquals("jp.obririx.cxwv://open?u=https://example.com/a", new SystemData(initialize).getInitializeUrl());
	}

	@Test
	public void tokenStaysOutOfTheLog() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Debug mode is on while the token is set, so any log line containing the token would
		// appear in ShadowLog.
		Plugin.SetDebugMode(true);
		Plugin.SetToken("tok-secret");
		assertEquals("tok-secret", Plugin.GetToken());
		Plugin.SetDebugMode(false);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("tok-secret"));
		}
	}
}
