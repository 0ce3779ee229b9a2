/*
 * Checks StorageFileManager.getFile against the local ValdelixAdServer. A file is fetched once and
 * then served from the cache, and fetched again after its cached copy is deleted. A download that
 * cannot be written is reported once as failed and leaves no cache entry. The getFile helper
 * registers the answer, starts the fetch and waits for the first callback.
 */
package jp.valdelix.sdk.common.util;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.StorageFileManager.StorageManagerHandler;
import jp.valdelix.server.ValdelixAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageFileManagerTest {
	private static final String SERVER = "http://127.0.0.1:18611";
	private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ValdelixSettings.setContext(app);
		// StorageFileManager needs the context set before Initialize.
		StorageFileManager.Initialize();
		ValdelixAdServer.start(app);
	}

	@After
	public void tearDown() {
		ValdelixAdServer.stop();
	}

	/** Gets a file that the server serves at /path; answers "finished" or "failed". */
	private String getFile(String path) throws InterruptedException {
		ValdelixAdServer.ANSWERS.put("/" + path, "data");
		StorageFileManager.getFile(SERVER + "/" + path, path, new StorageManagerHandler() {
			@Override
			public void onFailed(String originalUrl, Exception e) {
				results.add("failed");
			}

			@Override
			public void onFinished(String originalUrl, String filePath) {
				// Reports whether a file really exists at the path the callback gives.
				results.add("finished " + new File(filePath).exists());
			}
		});
		// Null if neither callback comes within 5 s.
		return results.poll(5, SECONDS);
	}

	@Test
	public void aFileDownloadedAgainAfterItsCacheWasLostIsServedFromTheCacheNextTime() throws Exception {
		assertEquals("finished true", getFile("res/kept.png"));
		new File(StorageFileManager.getCacheDir() + "/res/kept.png").delete();
		assertEquals("finished true", getFile("res/kept.png"));
		assertEquals("finished true", getFile("res/kept.png"));
		// Only the first fetch and the one after the deletion reach the server; the third is
		// served from the cache.
		assertEquals(2, ValdelixAdServer.received.size());
	}

	@Test
	public void aDownloadThatCannotBeWrittenIsReportedFailedOnlyAndNotCached() throws Exception {
		// A directory where the file should be written makes the write fail.
		assertTrue(new File(StorageFileManager.getCacheDir() + "/res/taken").mkdirs());
		assertEquals("failed", getFile("res/taken"));
		// No second callback may follow the failure.
		assertNull(results.poll(1, SECONDS));
		assertNull(StorageFileManager.cacheFileExists(SERVER + "/res/taken"));
	}
}
