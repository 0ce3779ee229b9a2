package jp.obririx.cxwv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.InAppBillingService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, as Unity starts the game: Android launches com.obririx.iab.Plugin, then the game
 * calls the plug-ins by name from its own thread, one call a line of the calls file given by
 * -Dcalls=FILE. Not a test: surefire leaves it out of the plain test run.
 *
 *   com.pkg.Class.method("text", 12, 1.5, true, null, activity, b64:AAEC)   static call
 *   name = com.pkg.Class.method(...)    static call, its result kept under name
 *   name = new com.pkg.Class(...)       new object kept under name
 *   name.method(...)                    call on a kept object
 *   wait 500                            keep the main looper going 500 ms
 *   uninstall com.android.vending       a device without Google Play's billing service
 *   broadcast ACTION key="value" ...    a broadcast from outside the app (a pushed message)
 *   open jp.obririx.cxwv://...          a link followed outside the app (a browser, say)
 *   follow https://host/page            the page in the front web view follows a link
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostExample.DeviceActivityManager.class)
public class HostExample {
	private static final Pattern CALL = Pattern.compile("(?:(\\w+)\\s*=\\s*)?(new\\s+)?([\\w.$]+)\\((.*)\\)");
	private static final Intent BILLING = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

	private final Map<String, Object> objects = new HashMap<>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<Activity, Intent> startIntents = new HashMap<>();
	private final Map<Activity, Activity> starters = new HashMap<>();
	private final Set<Object> seen = new HashSet<>();
	private final Map<WebView, String> pages = new java.util.WeakHashMap<>();
	private Application app;
	private int broadcasts;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		installGooglePlay();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 4096L << 20;
		memory.availMem = 1536L << 20;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		startTrackingServer();
		startAdServer();
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			if (line.startsWith("wait ")) {
				pump(Long.parseLong(line.substring(5).trim()));
			} else if (line.startsWith("broadcast ")) {
				broadcast(line.substring(10).trim());
			} else if (line.startsWith("uninstall ")) {
				shadowOf(app.getPackageManager()).removeResolveInfosForIntent(BILLING, line.substring(10).trim());
			} else if (line.startsWith("open ")) {
				app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(5).trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				pump(300);
			} else if (line.startsWith("follow ")) {
				follow(line.substring(7).trim());
			} else {
				call(line);
			}
		}
		pump(300);
	}

	/** The device's memory figures for each process: this JVM's heap stands for the app's. */
	@Implements(ActivityManager.class)
	public static class DeviceActivityManager extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				infos[i].dalvikPrivateDirty = (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 10);
				infos[i].dalvikPss = infos[i].dalvikPrivateDirty;
				infos[i].dalvikSharedDirty = 2048;
			}
			return infos;
		}
	}

	/** Google Play's billing service, as a device with Google Play has it. */
	private void installGooglePlay() {
		ComponentName name = new ComponentName("com.android.vending", InAppBillingService.class.getName());
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = name.getPackageName();
		info.serviceInfo.name = name.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(BILLING, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BILLING, name, new InAppBillingService(app));
	}

	/** A broadcast from outside the app, with string extras, delivered to the app's receivers. */
	private void broadcast(String text) throws Exception {
		Intent intent = new Intent(text.split("\\s+")[0]).setPackage(app.getPackageName());
		Matcher m = Pattern.compile("(\\w+)=\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
		while (m.find()) {
			intent.putExtra(m.group(1), m.group(2).replace("\\\"", "\""));
		}
		app.sendBroadcast(intent);
		pump(200);
	}

	/** The tracking server's stand-in, on loopback at the app's GALTERIX_SERVER_URL setting. */
	private void startTrackingServer() throws Exception {
		jp.co.galterix.server.TrackingServer.start(new jp.co.galterix.android.Settings(app).getServerUrl());
	}

	/** The ad SDK server's stand-in, on loopback at the app's jp.valdelix.sdk.server.* settings. */
	private void startAdServer() throws Exception {
		jp.valdelix.server.ValdelixAdServer.start(app);
	}

	/** Makes one call on a game thread of its own while the main looper keeps running. */
	private void call(String line) throws Exception {
		Matcher m = CALL.matcher(line);
		if (!m.matches()) {
			throw new IllegalArgumentException("not a call: " + line);
		}
		final String target = m.group(3);
		final List<Object> args = parseArgs(m.group(4));
		final Object[] result = new Object[1];
		final Throwable[] error = new Throwable[1];
		final boolean isNew = m.group(2) != null;
		Thread game = new Thread(() -> {
			try {
				result[0] = invoke(isNew, target, args);
			} catch (Throwable t) {
				error[0] = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
			}
		}, "game");
		game.start();
		while (game.isAlive()) {
			pump(10);
		}
		if (error[0] != null) {
			System.out.println("! " + error[0]);
		} else {
			System.out.println("= " + show(result[0]));
			if (m.group(1) != null) {
				objects.put(m.group(1), result[0]);
			}
		}
		pump(200);
	}

	private Object invoke(boolean isNew, String target, List<Object> args) throws Exception {
		if (isNew) {
			for (Constructor<?> c : Class.forName(target).getConstructors()) {
				Object[] a = fit(c, args);
				if (a != null) {
					return c.newInstance(a);
				}
			}
			throw new NoSuchMethodException(target);
		}
		int dot = target.lastIndexOf('.');
		String owner = target.substring(0, dot);
		String name = target.substring(dot + 1);
		Object self = objects.get(owner);
		Class<?> cls = self != null ? self.getClass() : Class.forName(owner);
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && (self != null || Modifier.isStatic(method.getModifiers()))) {
					Object[] a = fit(method, args);
					if (a != null) {
						method.setAccessible(true);
						return method.invoke(self, a);
					}
				}
			}
		}
		throw new NoSuchMethodException(target);
	}

	/** The arguments converted to the parameters' types, or null where they don't fit. */
	private Object[] fit(Executable e, List<Object> args) {
		Class<?>[] types = e.getParameterTypes();
		if (types.length != args.size()) {
			return null;
		}
		Object[] out = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Object a = args.get(i);
			Class<?> t = types[i];
			if (a instanceof Number && !(a instanceof Double && (t == int.class || t == long.class))) {
				Number n = (Number) a;
				if (t == int.class || t == Integer.class) out[i] = n.intValue();
				else if (t == long.class || t == Long.class) out[i] = n.longValue();
				else if (t == float.class || t == Float.class) out[i] = n.floatValue();
				else if (t == double.class || t == Double.class) out[i] = n.doubleValue();
				else if (t == short.class) out[i] = n.shortValue();
				else return null;
			} else if (a == null) {
				if (t.isPrimitive()) return null;
			} else if (t == boolean.class ? a instanceof Boolean : t.isInstance(a)) {
				out[i] = a;
			} else {
				return null;
			}
		}
		return out;
	}

	private List<Object> parseArgs(String text) {
		List<Object> args = new ArrayList<>();
		Matcher m = Pattern.compile("\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,]+?)\\s*(,|$)").matcher(text);
		while (!text.trim().isEmpty() && m.find() && m.start() < text.length()) {
			String s = m.group(1);
			if (m.group(2) != null) args.add(m.group(2).replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\"));
			else if (s.equals("true") || s.equals("false")) args.add(Boolean.valueOf(s));
			else if (s.equals("null")) args.add(null);
			else if (s.equals("activity")) args.add(front());
			else if (s.startsWith("b64:")) args.add(Base64.decode(s.substring(4), Base64.DEFAULT));
			else if (objects.containsKey(s)) args.add(objects.get(s));
			else if (s.matches("-?\\d+")) args.add(Long.valueOf(s));
			else args.add(Double.valueOf(s));
			if (m.end() >= text.length()) break;
		}
		return args;
	}

	private Activity front() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** Keeps the main looper going for ms of real time, doing what Android would do by itself. */
	private void pump(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			long before = System.nanoTime();
			Thread.sleep(2);
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - before));
			} catch (RuntimeException e) {
				System.out.println("! main thread: " + e);
			}
			report();
		} while (System.currentTimeMillis() < end);
	}

	/** Prints what the app started or posted, and carries it on as Android would. */
	private void report() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("activity started: " + intent);
			launch(intent, front());
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("service started: " + intent);
			Class<?> cls = component(intent, true);
			if (cls != null && Service.class.isAssignableFrom(cls)) {
				Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
			}
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (; broadcasts < sent.size(); broadcasts++) {
			System.out.println("broadcast sent: " + sent.get(broadcasts));
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (seen.add(alarm)) {
				System.out.println("alarm set: type " + alarm.type + " at " + alarm.triggerAtTime + " " + alarm.operation);
			}
			boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			if (alarm.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				System.out.println("alarm fired: " + alarm.operation);
				alarms.fireAlarm(alarm);
			}
		}
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			loadPages(root);
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (seen.add(n)) {
				System.out.println("notification posted: " + n.tickerText + " / " + n.extras.get(Notification.EXTRA_TITLE)
						+ " / " + n.extras.get(Notification.EXTRA_TEXT));
			}
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity done = activities.get(i).get();
			if (done.isFinishing()) {
				System.out.println("activity finished: " + done.getClass().getName());
				activities.remove(i).pause().stop().destroy();
				Activity starter = starters.remove(done);
				if (starter != null && !starter.isFinishing()) {
					try {
						shadowOf(starter).receiveResult(startIntents.remove(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
					} catch (RuntimeException notForResult) {
						// started without a request code: no result to hand back
					}
				}
			}
		}
	}

	/** Launches an activity of the app or of a stand-in that was started. */
	private void launch(Intent intent, Activity starter) {
		Class<?> cls = component(intent, false);
		if (cls == null || !Activity.class.isAssignableFrom(cls)) {
			return;
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent);
		activities.add(c);
		c.setup();
		if (starter != null) {
			starters.put(c.get(), starter);
			startIntents.put(c.get(), intent);
		}
	}

	private Class<?> component(Intent intent, boolean service) {
		ComponentName name = intent.getComponent();
		if (name == null) {
			ResolveInfo info = service ? app.getPackageManager().resolveService(intent, 0) : app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				return null;
			}
			name = service ? new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)
					: new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		try {
			return Class.forName(name.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The page in the front web view follows a link, as the WebView would: its WebViewClient may take
	 * it over, else the page loads. A javascript:Name.method('text') link calls the object bound
	 * to the page under Name.
	 */
	private void follow(String url) throws Exception {
		WebView view = null;
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			WebView w = root.getVisibility() == View.VISIBLE ? webView(root) : null;
			view = w != null ? w : view;
		}
		ShadowWebView web = shadowOf(view);
		Matcher js = Pattern.compile("javascript:(\\w+)\\.(\\w+)\\('(.*)'\\)").matcher(url);
		if (js.matches()) {
			Object bound = web.getJavascriptInterface(js.group(1));
			bound.getClass().getMethod(js.group(2), String.class).invoke(bound, js.group(3));
		} else if (!web.getWebViewClient().shouldOverrideUrlLoading(view, url)) {
			view.loadUrl(url);
		}
		pump(200);
	}

	/**
	 * Each web view loads the page it was given, as the WebView would: the page is fetched; its
	 * start, progress (or the load error) and finish go to the web view's clients.
	 */
	private void loadPages(View v) {
		if (v instanceof WebView) {
			WebView view = (WebView) v;
			String url = shadowOf(view).getLastLoadedUrl();
			WebViewClient client = shadowOf(view).getWebViewClient();
			if (url != null && !url.equals(pages.put(view, url)) && client != null) {
				System.out.println("page loaded: " + url);
				client.onPageStarted(view, url, null);
				try (InputStream page = new URL(url).openStream()) {
					if (shadowOf(view).getWebChromeClient() != null) {
						shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
					}
				} catch (IOException e) {
					client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
				}
				client.onPageFinished(view, url);
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			loadPages(((ViewGroup) v).getChildAt(i));
		}
	}

	private static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) return w;
		}
		return null;
	}

	private static String show(Object o) {
		if (o instanceof Object[]) return Arrays.toString((Object[]) o);
		if (o instanceof byte[]) return Base64.encodeToString((byte[]) o, Base64.NO_WRAP);
		return o instanceof String ? "\"" + o + "\"" : String.valueOf(o);
	}
}
