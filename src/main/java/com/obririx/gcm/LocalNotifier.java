/*
 * Schedules local notifications with AlarmManager and, as the receiver those alarms broadcast to,
 * shows them through GCMIntentService.showNotification. Each alarm is keyed by its integer id,
 * used as the PendingIntent request code, so scheduling an id again replaces the earlier alarm and
 * pushRemove cancels it by the same id. m_list keeps the ids scheduled and not yet removed, and
 * m_pushCount counts scheduling calls; both are static and last only as long as the process.
 */
package com.obririx.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class LocalNotifier extends BroadcastReceiver {

	public static HashSet<String> m_list = new HashSet<String>();

	private static int m_pushCount = 0;

	public static void pushWait(Context context, int in_id, int in_second, String in_ticker, String in_title, String in_message) {

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, in_second);

		Intent intent = new Intent(context, LocalNotifier.class);
		intent.putExtra("ticker", in_ticker);
		intent.putExtra("title", in_title);
		intent.putExtra("message", in_message);
		// FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with the same id,
		// so rescheduling id 3 with a new message shows the new text.
		PendingIntent sender = PendingIntent.getBroadcast(context, in_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

		m_list.add(String.valueOf(in_id));
		m_pushCount++;
	}

	public static void pushSet(Context context, int in_id, int in_hour, int in_minute, boolean in_isRepeat, String in_message) {

		Calendar calendar = Calendar.getInstance();
		// The trigger is today at the given hour and minute with seconds zeroed; with in_isRepeat
		// it recurs every INTERVAL_DAY. Only the message extra is set, so onReceive sees an empty
		// ticker and title.
		calendar.set(Calendar.HOUR_OF_DAY, in_hour);
		calendar.set(Calendar.MINUTE, in_minute);
		calendar.set(Calendar.SECOND, 0);

		Intent intent = new Intent(context, LocalNotifier.class);
		intent.putExtra("message", in_message);
		PendingIntent sender = PendingIntent.getBroadcast(context, in_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (in_isRepeat == true)
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
		else
			alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

		m_list.add(String.valueOf(in_id));
		m_pushCount++;
	}

	public static void pushRemove(Context context, int in_id) {

		// An Intent with no extras still matches the scheduled one, because PendingIntent matching
		// ignores extras and compares the target class and request code.
		Intent intent = new Intent(context, LocalNotifier.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, in_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(sender);

		m_list.remove(String.valueOf(in_id));
	}

	public static void pushRemoveAll(Context context) {

		// pushRemove modifies m_list, so a fresh iterator is taken after each removal
		Iterator<String> it = m_list.iterator();
		while (it.hasNext()) {
			int i = Integer.parseInt(it.next());
			pushRemove(context, i);
			it = m_list.iterator();
		}

		// Also cancels ids 0 to m_pushCount - 1; e.g. after three scheduling calls, ids 0, 1 and 2
		// are cancelled whether or not they are in m_list.
		for (int i = 0; i < m_pushCount; i++) {
			pushRemove(context, i);
		}

		m_pushCount = 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Message
		String message = intent.getStringExtra("message");

		// Ticker Title
		String ticker = intent.getStringExtra("ticker");
		if (ticker == null || ticker.equals("")) {
			ticker = "";
		}

		// Title
		String title = intent.getStringExtra("title");
		if (title == null || title.equals("")) {
			title = "";
		}

		// Sound Effect
		boolean b_se = true;
		// pushWait and pushSet put no se or vibrate extra, so alarms they schedule keep both on.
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

		GCMIntentService.showNotification(context, ticker, title, message, b_se, b_vibrate);
	}

}
