/*
 * Tests the AnalysisNetwork reports against the local ValdelixAdServer, reading each answer from a
 * PrintingHandler queue. The reach-point report must fail with VALDELIX_NEED_TO_INITIALIZE until
 * ValdelixNetwork.initialize has run, and then succeed and reach the server. Own-ad display and
 * click reports succeed when the server answers with a success code.
 */
package jp.valdelix.sdk.analysis;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.PrintingHandler;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import jp.valdelix.server.ValdelixAdServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalysisNetworkTest {

	@After
	public void tearDown() {
		// ANSWERS is shared by every test, so the overrides are removed before the next test runs.
		ValdelixAdServer.ANSWERS.remove("/analysis/list_regist");
		ValdelixAdServer.ANSWERS.remove("/analysis/click_regist");
		ValdelixAdServer.stop();
	}

	@Test
	public void reachPointFailsBeforeInitializeAndReachesTheServerAfter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ValdelixAdServer.start(app);
		ValdelixSettings.setContext(null); // a fresh process: nothing initialized yet
		PrintingHandler reach = new PrintingHandler("reach");
		AnalysisNetwork.postReachPointData("stage1", reach);
		// The failure arrives as the ValdelixException queued by onFailure.
		Object before = reach.results.poll(10, SECONDS);
		assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE, ((ValdelixException) before).getErrorCode());

		PrintingHandler init = new PrintingHandler("init");
		ValdelixNetwork.initialize(app, "1001", Environment.SANDBOX, init);
		// Waiting for init's answer makes sure the second report runs on an initialized SDK.
		init.results.poll(10, SECONDS);
		AnalysisNetwork.postReachPointData("stage1", reach);
		// PrintingHandler queues the text null for a success that carries no value.
		assertEquals("null", reach.results.poll(10, SECONDS));
		// The reach report is sent with action_type=3 and the stage as result_id.
		assertTrue(ValdelixAdServer.received.toString().contains("action_type=3&result_id=stage1"));
	}

	@Test
	public void ownAdDisplayAndClickReportsSucceedOnTheSuccessCode() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ValdelixAdServer.start(app);
		PrintingHandler init = new PrintingHandler("init");
		ValdelixNetwork.initialize(app, "1001", Environment.SANDBOX, init);
		init.results.poll(10, SECONDS);
		ValdelixAdServer.ANSWERS.put("/analysis/list_regist", "{\"status\":true,\"error_code\":\"100000000\"}");
		ValdelixAdServer.ANSWERS.put("/analysis/click_regist", "{\"status\":true,\"error_code\":\"100000000\"}");
		PrintingHandler show = new PrintingHandler("show");
		AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, "1", 1, "imp", 1, "main", Arrays.asList("7"),
				Arrays.asList("8"), Arrays.asList("0"), Arrays.asList("true"), show);
		// The display report succeeds with a JSON object, while the click report succeeds with no
		// value.
		assertTrue(show.results.poll(10, SECONDS) instanceof org.json.JSONObject);
		PrintingHandler touch = new PrintingHandler("touch");
		AnalysisNetwork.touchOwnAd(SdkType.SDK_RECOMMEND, "1", 1, "imp", 1, "main", 7, "8", 1, "0", 1, touch);
		assertEquals("null", touch.results.poll(10, SECONDS));
	}
}
