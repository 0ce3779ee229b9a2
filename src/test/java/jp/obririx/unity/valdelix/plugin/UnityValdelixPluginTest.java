/*
 * Checks that UnityValdelixPlugin.initialize reports to the game through printed UnitySendMessage
 * lines, first with the local ValdelixAdServer stopped and then with it running. awaitMessage only
 * sleeps and reads the captured output, for up to about 10 s, without idling the main looper.
 */
package jp.obririx.unity.valdelix.plugin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import jp.valdelix.server.ValdelixAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityValdelixPluginTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream console;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		console = System.out;
		System.setOut(new PrintStream(out, true));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ValdelixAdServer.start(activity);
	}

	@After
	public void tearDown() {
		ValdelixAdServer.stop();
		System.setOut(console);
	}

	private void awaitMessage(String message) throws InterruptedException {
		for (int i = 0; i < 400 && !out.toString().contains(message); i++) {
			Thread.sleep(25);
		}
		assertTrue(out.toString(), out.toString().contains(message));
	}

	@Test
	public void initializeAnswersTheErrorCodeWithTheServerDownAndSuccessOnceTheServerHasSeenTheSdkCalls() throws Exception {
		// Stopping the server started in setUp makes the first initialize fail and answer with a
		// numeric code.
		ValdelixAdServer.stop();
		UnityValdelixPlugin plugin = UnityValdelixPlugin.getInstance(activity);
		plugin.initialize("1001", "1", "Obj", "OnInit");
		awaitMessage("UnitySendMessage Obj.OnInit 1060");

		ValdelixAdServer.start(activity);
		plugin.initialize("1001", "1", "Obj", "OnInit");
		awaitMessage("UnitySendMessage Obj.OnInit success");
		// The server logs each request as method, path and parameters, so these checks show
		// initialize made both the recommend and the reward call.
		String seen = ValdelixAdServer.received.toString();
		assertTrue(seen, seen.contains("GET /recommend/app/get_detail appli_id=1001"));
		assertTrue(seen, seen.contains("POST /reward/app/install appli_id=1001"));
	}
}
