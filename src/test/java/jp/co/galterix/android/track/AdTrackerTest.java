/*
 * Checks that AdTracker sends each tracked page as a request to a local tracking server, in the
 * order the pages were tracked. setUp starts that server at the URL from Settings, and tearDown
 * stops it. Each test polls the server's received queue for the request paths and compares them
 * with paths built by query. The tests also cover the start and stop rules and the manifest flag
 * that turns sending off.
 */
package jp.co.galterix.android.track;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import jp.appAdForce.android.AdManager;
import jp.co.galterix.android.Settings;
import jp.co.galterix.server.TrackingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdTrackerTest {
	private Application app = RuntimeEnvironment.getApplication();
	private TrackingServer server;

	@Before public void setUp() throws Exception {
		// The server listens at the same URL Settings gives the app, so the tracker's requests
		// land in server.received.
		server = TrackingServer.start(new Settings(app).getServerUrl());
	}

	@After public void tearDown() {
		server.stop();
	}

	/**
	 * Builds the expected path; the test cannot predict xtid, so it is copied from the actual
	 * request. For example, query("abc", "shop", "top") gives
	 * "/p/track?_app=cxwv&_xtid=abc&_xuniq=<unique id>&_xtrack=shop&_pre_xtrack=top", and pre is
	 * empty for the first page.
	 */
	private String query(String xtid, String page, String pre) {
		return "/p/track?_app=cxwv&_xtid=" + xtid + "&_xuniq=" + new Settings(app).getUniqueId()
				+ "&_xtrack=" + page + "&_pre_xtrack=" + pre;
	}

	/**
	 * The pattern spans the whole string, so only group 1 is kept: "…&_xtid=abc&_xuniq=…" becomes
	 * "abc". A query with no _xtid comes back unchanged.
	 */
	private static String xtid(String query) {
		return query.replaceAll(".*_xtid=([^&]*).*", "$1");
	}

	@Test public void sendsPagesInOrder() throws Exception {
		AdTracker tracker = new AdTracker(new AdManager(app));
		tracker.start();
		tracker.trackPage("top");
		tracker.trackPage("shop");
		String first = server.received.poll(5, SECONDS);
		// Both pages are checked against the first request's xtid, so one start must keep a single
		// xtid across its requests.
		assertEquals(query(xtid(first), "top", ""), first);
		assertEquals(query(xtid(first), "shop", "top"), server.received.poll(5, SECONDS));
	}

	@Test public void trackBeforeStartStopAndRestart() throws Exception {
		AdTracker tracker = new AdTracker(new AdManager(app));
		try {
			tracker.trackPage("top");
			// Reached only if trackPage did not throw before start.
			fail();
		} catch (IllegalStateException e) {
			assertEquals("tracking task is not started.", e.getMessage());
		}
		tracker.start();
		tracker.trackPage("top");
		String first = server.received.poll(5, SECONDS);
		tracker.stop();
		assertThrows(IllegalStateException.class, () -> tracker.trackPage("shop"));
		tracker.start();
		tracker.trackPage("shop");
		String second = server.received.poll(5, SECONDS);
		// The previous page is still "top" after stop and restart, but the next line expects a new
		// xtid.
		assertTrue(second.endsWith("&_xtrack=shop&_pre_xtrack=top"));
		assertNotEquals(xtid(first), xtid(second));
	}

	@Test public void sendsNothingWhenTrackingOff() throws Exception {
		// Turns tracking off in the app's manifest meta-data before the tracker is built.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putBoolean("GALTERIX_TRACKING_ENABLED", false);
		AdTracker tracker = new AdTracker(new AdManager(app));
		tracker.start();
		tracker.trackPage("top");
		// Waits one second and expects no request at all.
		assertNull(server.received.poll(1, SECONDS));
	}
}
