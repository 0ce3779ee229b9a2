/*
 * Checks ValdelixNetwork against the local ValdelixAdServer. After initialize, the user id is
 * stored only in encrypted form, and the next recommend login sends it. A second session reuses
 * the session cookie with a login check instead of a new login. Two resumes close together post
 * the daily report once.
 */
package jp.valdelix.sdk.valdelix;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.network.PrintingHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.server.ValdelixAdServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValdelixNetworkTest {

	@After
	public void tearDown() {
		ValdelixAdServer.stop();
	}

	private static List<String> received(String part) {
		List<String> found = new ArrayList<String>();
		// The server thread may add requests while this loop reads the list, so the loop holds the
		// list's lock.
		synchronized (ValdelixAdServer.received) {
			for (String request : ValdelixAdServer.received) {
				if (request.contains(part)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	@Test
	public void userIdIsKeptEncryptedAndSentByTheNextLoginAndResumePostsOnceADay() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ValdelixAdServer.start(app);
		PrintingHandler init = new PrintingHandler("init");
		ValdelixNetwork.initialize(app, "1001", Environment.SANDBOX, init);
		assertFalse(init.results.poll(10, SECONDS) instanceof Throwable);

		ValdelixNetwork.setUserId("user42");
		String kept = app.getSharedPreferences("valdelix", 0).getAll().toString();
		// The one stored entry is upper-case hex on both sides, so neither its key nor user42 is
		// kept as plain text.
		assertTrue(kept, kept.matches("\\{[0-9A-F]+=[0-9A-F]+\\}"));

		PrintingHandler login = new PrintingHandler("login");
		new ValdelixSession(SdkType.SDK_RECOMMEND).startSession(login);
		assertEquals(true, login.results.poll(10, SECONDS));
		assertTrue(received("POST /recommend/login ").get(0).contains("user_id=user42"));
		// the session cookie is kept: the next session only checks the login
		new ValdelixSession(SdkType.SDK_RECOMMEND).startSession(login);
		assertEquals(true, login.results.poll(10, SECONDS));
		assertEquals(1, received("POST /recommend/login ").size());
		// The check request carries the vlx_session cookie from the first login.
		assertTrue(received("/recommend/login/check").get(0).contains("[cookie vlx_session="));

		ValdelixNetwork.resume();
		// The sleeps let each resume's request reach the server before counting, and only one
		// action_type=2 post may arrive.
		Thread.sleep(1000);
		ValdelixNetwork.resume();
		Thread.sleep(1000);
		assertEquals(1, received("action_type=2").size());
	}
}
