/*
 * Checks what ValdelixMutex.WaitFor reports to onFinish for a check that starts passing at a given
 * call, under different loop limits.
 */
package jp.valdelix.sdk.common;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValdelixMutexTest {

	/** Waits for a check that passes at its passes-th call, at most limit loops; gives the result. */
	private static Boolean waitFor(final int passes, int limit) throws InterruptedException {
		final BlockingQueue<Boolean> results = new LinkedBlockingQueue<Boolean>();
		ValdelixMutex.WaitFor(null, 10, limit, new ValdelixMutexCheckHandler() {
			private int checks;

			@Override
			public boolean check() {
				// Fails until it has been called passes times, then passes on every later call.
				return ++checks >= passes;
			}

			@Override
			public void onFinish(boolean result) {
				results.add(result);
			}
		});
		// Null if onFinish is not called within 5 s.
		return results.poll(5, SECONDS);
	}

	@Test
	public void theResultIsWhetherTheCheckPassedBeforeTheLoopLimit() throws Exception {
		// A check passing at its second call still counts with a limit of 1, while one needing
		// nine calls fails with a limit of 3.
		assertEquals(true, waitFor(2, 1));
		assertEquals(true, waitFor(2, 3));
		assertEquals(false, waitFor(9, 3));
	}
}
