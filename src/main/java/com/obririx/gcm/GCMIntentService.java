/*
 * Receives GCM push messages and posts them as system notifications, and also builds the
 * notifications for LocalNotifier alarms. The GCM library delivers intents to onMessage, which
 * reads message, ticker, title and the sound and vibrate switches from extras, fills a blank
 * ticker or title from the static defaults, and passes everything to showNotification.
 * showNotification builds the notification with whichever API the device offers, posts it under an
 * id taken from the ticker, and then reports the title and message to Unity through Plugin. The
 * defaults are static, so one call through Plugin sets them for every later message in the
 * process.
 */
package com.obririx.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	private static String m_defaultTicker = "";
	private static String m_defaultTitle = "";

	public static void setDefaultTicker(String in_defaultTicker) {
		m_defaultTicker = in_defaultTicker;
	}

	public static void setDefaultTitle(String in_defaultTitle) {
		m_defaultTitle = in_defaultTitle;
	}

	@Override
	protected String[] getSenderIds(Context context) {
		String senderId = Plugin.getInstance().getSenderId();
		if (senderId == null) {
			throw new IllegalStateException("SenderId is not set.");
		}
		return new String[] {
			senderId
		};
	}

	@Override
	protected void onError(Context context, String errorId) {
		Logger.e("onError " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		// Message
		String message = intent.getStringExtra("message");
		Logger.e(message);

		// Ticker Title
		String ticker = intent.getStringExtra("ticker");
		// A missing or empty extra falls back to the default, e.g. extras with title "Sale" and no
		// ticker give ticker = m_defaultTicker and title "Sale".
		if (ticker == null || ticker.equals("")) {
			ticker = m_defaultTicker;
		}

		// Title
		String title = intent.getStringExtra("title");
		if (title == null || title.equals("")) {
			title = m_defaultTitle;
		}

		// Sound Effect
		boolean b_se = true;
		// Sound and vibration are on by default; only the exact string "0" turns one off, so
		// "false" or "no" still leave it on.
		String se = intent.getStringExtra("se");
		if (se != null) {
			if (se.equals("0")) {
				b_se = false;
			}
		}

		// Vibrate
		boolean b_vibrate = true;
		String vibrate = intent.getStringExtra("vibrate");
		if (vibrate != null) {
			if (vibrate.equals("0")) {
				b_vibrate = false;
			}
		}

		// A push with a missing or empty message produces no notification and no Unity callback.
		if (message != null && !message.equals("")) {
			showNotification(context, ticker, title, message, b_se, b_vibrate);
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Logger.e("onRegistered " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Logger.e("onUnregistered " + registrationId);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Logger.e("onDeleteMessages " + total);
	}

	/**
	 * Builds and posts one notification. Ticker and title must not be null, because the
	 * older-level branches and the id calculation call methods on them.
	 */
	@SuppressLint("NewApi")
	public static void showNotification(Context context, String ticker, String title, String message, boolean se, boolean vibrate) {

		Notification notification = null;
		Notification.BigTextStyle style;
		Notification.Builder builder;

		// The tap target is set by class name in this app's context, with request code 0 and no
		// flags, so every notification shares the same content intent.
		Intent notificationIntent = new Intent();
		notificationIntent.setClassName(context, "com.obririx.iab.Plugin");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		try {

			// Falls back to the legacy Notification constructor when Builder is unavailable
			Class.forName("android.app.Notification$Builder");

			builder = new Notification.Builder(context);

			// Lights are always requested; e.g. se = true and vibrate = false give DEFAULT_LIGHTS
			// | DEFAULT_SOUND.
			int effect_flag = Notification.DEFAULT_LIGHTS;
			if (se)
				effect_flag |= Notification.DEFAULT_SOUND;
			if (vibrate)
				effect_flag |= Notification.DEFAULT_VIBRATE;
			// Above KITKAT, ticker and title are set even when empty; on older levels the four
			// branches below leave out whichever of them is empty. Icons are looked up by the
			// resource names "ic_notification" and "ic_icon" in the app package.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

				builder.setContentIntent(contentIntent)
					.setSmallIcon(context.getResources().getIdentifier("ic_notification",
						"drawable", context.getPackageName()))
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
						context.getResources().getIdentifier("ic_icon", "drawable", context.getPackageName())))
					.setTicker(ticker)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(message)
					.setDefaults(effect_flag);

			} else {

				if (!ticker.equals("") && !title.equals("")) {
					builder.setContentIntent(contentIntent)
						.setSmallIcon(context.getResources().getIdentifier("ic_notification",
							"drawable", context.getPackageName()))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
							context.getResources().getIdentifier("ic_icon", "drawable", context.getPackageName())))
						.setTicker(ticker)
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(message)
						.setDefaults(effect_flag);
				} else if (!ticker.equals("") && title.equals("")) {
					builder.setContentIntent(contentIntent)
						.setSmallIcon(context.getResources().getIdentifier("ic_notification",
							"drawable", context.getPackageName()))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
							context.getResources().getIdentifier("ic_icon", "drawable", context.getPackageName())))
						.setTicker(ticker)
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setContentText(message)
						.setDefaults(effect_flag);
				} else if (ticker.equals("") && !title.equals("")) {
					builder.setContentIntent(contentIntent)
						.setSmallIcon(context.getResources().getIdentifier("ic_notification",
							"drawable", context.getPackageName()))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
							context.getResources().getIdentifier("ic_icon", "drawable", context.getPackageName())))
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(message)
						.setDefaults(effect_flag);
				} else {
					builder.setContentIntent(contentIntent)
						.setSmallIcon(context.getResources().getIdentifier("ic_notification",
							"drawable", context.getPackageName()))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
							context.getResources().getIdentifier("ic_icon", "drawable", context.getPackageName())))
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setContentText(message)
						.setDefaults(effect_flag);
				}

			}

			// Use the expanded text style where available, otherwise the plain notification
			try {
				style = new Notification.BigTextStyle(builder).bigText(message);
				notification = style.build();
			} catch (NoSuchMethodError e) {
				notification = builder.getNotification();
			}

		} catch (ClassNotFoundException e) {

			// On this path only the small icon, ticker and time go into the constructor, and
			// setLatestEventInfo adds title, message and tap target; the sound, vibrate and
			// auto-cancel settings are not applied.
			notification = new Notification(context.getResources().getIdentifier("ic_notification",
				"drawable", context.getPackageName()), ticker, System.currentTimeMillis());

			notification.setLatestEventInfo(context, title, message, contentIntent);

		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The id is the ticker's hash, so a new notification with the same ticker replaces the one
		// still shown while different tickers stack; e.g. two pushes both ticked "News" leave one
		// entry.
		int id = ticker.hashCode();

		nm.notify(id, notification);

		// Unity hears about every posted notification, whether it came from GCM or from a
		// LocalNotifier alarm, as function "Push" with return code 0.
		Plugin.callBackMessage("Push", 0, title, message);
	}

}
