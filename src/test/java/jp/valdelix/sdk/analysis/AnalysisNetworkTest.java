package jp.valdelix.sdk.analysis;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import jp.valdelix.sdk.common.ValdelixConsts.Environment;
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
		ValdelixAdServer.stop();
	}

	@Test
	public void reachPointFailsBeforeInitializeAndReachesTheServerAfter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ValdelixAdServer.start(app);
		ValdelixSettings.setContext(null); // a fresh process: nothing initialized yet
		PrintingHandler reach = new PrintingHandler("reach");
		AnalysisNetwork.postReachPointData("stage1", reach);
		Object before = reach.results.poll(10, SECONDS);
		assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE, ((ValdelixException) before).getErrorCode());

		PrintingHandler init = new PrintingHandler("init");
		ValdelixNetwork.initialize(app, "1001", Environment.SANDBOX, init);
		init.results.poll(10, SECONDS);
		AnalysisNetwork.postReachPointData("stage1", reach);
		assertEquals("null", reach.results.poll(10, SECONDS));
		assertTrue(ValdelixAdServer.received.toString().contains("action_type=3&result_id=stage1"));
	}
}
