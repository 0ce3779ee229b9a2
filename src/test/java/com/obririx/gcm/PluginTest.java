/*
 * Robolectric tests of the push plugin's static API, run against a real activity and the
 * framework's shadow services. Broadcasts are delivered by idling the main looper, and the push
 * intent services they start are then run by hand. Each test can therefore check registration
 * state, notifications and scheduled alarms right after the call that caused them. setUp points
 * the static activity fields at a fresh activity before every test.
 */
package com.obririx.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gcm")
public class PluginTest {
	private Activity activity;

	@Before
	public void setUp() {
		// Both plugin classes hold the activity in static fields, so each test re-points them at a
		// new activity after getInstance.
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Plugin.getInstance();
		Plugin.m_activity = activity;
		Google.m_activity = activity;
	}

	// 受け取ったブロードキャストから始まったサービスを動かす
	private void runServices() {
		// Idling first lets the sent broadcast reach its receiver, which starts the service. The
		// loop then drains every queued service start, handling push intent services and dropping
		// any others.
		shadowOf(Looper.getMainLooper()).idle();
		Intent it;
		while ((it = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
			if (it.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				// onHandleIntent is called directly on the test thread, so the service's work is
				// finished when push returns.
				Robolectric.buildService(GCMIntentService.class, it).create().get().onHandleIntent(it);
			}
		}
	}

	private void push(String action, String... extras) {
		Intent it = new Intent(action).setPackage(activity.getPackageName());
		// Extras come as key and value pairs; an odd count reads past the end of the array and
		// throws.
		for (int i = 0; i < extras.length; i += 2) {
			it.putExtra(extras[i], extras[i + 1]);
		}
		activity.sendBroadcast(it);
		runServices();
	}

	private Notification lastNotification() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the first notification posted, and throws when none was posted.
		return shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void registerIssuesToken() {
		Plugin.Register("1234");
		// Registration starts a service, so the test runs that service itself before it reads the
		// token.
		Intent it = shadowOf(activity).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), it.getComponent().getClassName());
		Robolectric.buildService(RegistrationIntentService.class, it).create().get().onHandleIntent(it);
		assertFalse(Plugin.GetRegistrationId().isEmpty());
		assertEquals("1234", Plugin.GetSenderId());
	}

	@Test
	public void registrationFromPushServiceThenUnregister() {
		assertFalse(Plugin.IsRegistered());
		// A registration broadcast carrying only registration_id is enough to mark the plugin
		// registered.
		push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-1");
		assertTrue(Plugin.IsRegistered());
		Plugin.Unregister();
		runServices();
		assertFalse(Plugin.IsRegistered());
	}

	@Test
	public void registeredOnServerLapsesAfterLifespan() {
		// With a 1000 ms lifespan, advancing the clock by 1001 ms passes it by 1 ms. The server
		// flag then reads as false even though it was never cleared.
		Plugin.SetRegisterOnServerLifespan(1000);
		assertEquals(1000, Plugin.GetRegisterOnServerLifespan());
		Plugin.SetRegisteredOnServer(true);
		assertTrue(Plugin.IsRegisteredOnServer());
		ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
		assertFalse(Plugin.IsRegisteredOnServer());
	}

	@Test
	public void pushedMessageIsNotifiedWithDefaults() {
		Plugin.SetGameObject("Game");
		Plugin.SetDefaultTicker("default ticker");
		Plugin.SetDefaultTitle("default title");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured because the call back to the game shows up there. The
		// finally block restores it even if push throws.
		System.setOut(new PrintStream(printed, true));
		try {
			push("com.google.android.c2dm.intent.RECEIVE", "message", "hello", "title", "News", "se", "0");
		} finally {
			System.setOut(out);
		}
		Notification n = lastNotification();
		assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("default ticker", n.tickerText.toString());
		// With se set to 0, the notification must not carry the default sound flag.
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		assertTrue(printed.toString().contains("UnitySendMessage Game.CallBack {\"function\":\"Push\""));
	}

	@Test
	public void localPushFiresWhenDue() {
		Plugin.LocalPushRegist(7, 60, "ticker", "Title", "later");
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// A delay of 60 seconds means a trigger 60000 ms ahead. It is checked within 1000 ms to
		// allow for the time spent before the call.
		assertEquals(System.currentTimeMillis() + 60000, shadowOf(am).peekNextScheduledAlarm().triggerAtTime, 1000);
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		// Firing the alarm only queues its broadcast; idling delivers it, so the notification
		// exists before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("later", lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void localPushRemoveCancelsAlarms() {
		Plugin.LocalPushRegist(1, 60, "t", "T", "a");
		Plugin.LocalPushRegist(2, 60, "t", "T", "b");
		Plugin.LocalPushRemove(1);
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Two alarms are scheduled, and removing id 1 must leave exactly one of them.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		Plugin.LocalPushRemoveAll();
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void adIdArrivesInBackground() throws Exception {
		String id = Plugin.GetAdId();
		// The ID arrives off the main thread, so the test polls up to 100 times at 50 ms each,
		// about 5 seconds, until the ID is non-empty.
		for (int i = 0; i < 100 && id.isEmpty(); i++) {
			Thread.sleep(50);
			id = Plugin.GetAdId();
		}
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), id);
		assertFalse(Plugin.GetAdState());
	}

	@Test
	public void pushedMessageWithoutTextIsNotNotified() {
		// A title alone, without a message extra, must post no notification at all.
		push("com.google.android.c2dm.intent.RECEIVE", "title", "News");
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
