/*
 * Tests several Unity plug-ins under Robolectric: zip decoding zlib data from an offset,
 * ClientInfoPlugin's JSON info and user agent, DeviceInformation's available memory, and
 * LoadIndicator showing and hiding. Tests that need an activity build a UnityPlayerActivity first.
 * The last test checks that getUserAgent, called from a non-main thread, returns once the main
 * looper runs.
 */
package jp.obririx.cxwv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import jp.obririx.cxwv.clientinfo.ClientInfoPlugin;
import jp.obririx.cxwv.device.DeviceInformation;
import jp.obririx.cxwv.indicator.LoadIndicator;
import jp.obririx.cxwv.zipplugin.zip;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	@Test
	public void decodesZlibAfterTheOffset() throws Exception {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		// Two leading bytes that are not part of the zlib stream; the offset of 2 passed below
		// skips them.
		packed.write(new byte[] { 9, 9 });
		DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
		deflater.write("hello zlib".getBytes());
		deflater.close();
		byte[] data = packed.toByteArray();
		zip z = new zip();
		// GetDataSize reports 10 afterwards, the length of "hello zlib".
		assertArrayEquals("hello zlib".getBytes(), z.DecodeZlib(data, data.length, 2));
		assertEquals(10, z.GetDataSize());
		// A length of 2 with an offset of 2 leaves no compressed bytes, and null is expected.
		assertNull(z.DecodeZlib(data, 2, 2));
	}

	@Test
	public void clientInfoMemoryAndIndicator() throws Exception {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		JSONObject info = new JSONObject(new ClientInfoPlugin().getInfo());
		assertEquals("Android", info.getString("device_type"));
		assertEquals(new ClientInfoPlugin().getNetworkLineName(), info.getString("network"));
		assertTrue(new ClientInfoPlugin().getUserAgent().startsWith("Mozilla/5.0"));

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 1234 MiB, which is 1,293,942,784 bytes; GetAvailMem must return exactly this.
		memory.availMem = 1234L << 20;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		DeviceInformation device = new DeviceInformation();
		device.DebugCheckMemory();
		// GetAvailMem is not public, so it is reached through reflection.
		java.lang.reflect.Method availMem = DeviceInformation.class.getDeclaredMethod("GetAvailMem");
		availMem.setAccessible(true);
		assertEquals(1234L << 20, (long) availMem.invoke(device));

		LoadIndicator.showIndicator(1);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The indicator's layout is expected as the last child of the content view, and its first
		// child is the view that is shown and hidden.
		ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		assertEquals(View.VISIBLE, layout.getChildAt(0).getVisibility());
		LoadIndicator.hideIndicator();
		assertEquals(View.GONE, layout.getChildAt(0).getVisibility());
	}

	@Test
	public void userAgentWaitsForABusyUiThread() throws Exception {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		final String[] agent = new String[1];
		Thread game = new Thread(() -> agent[0] = new ClientInfoPlugin().getUserAgent());
		game.start();
		// Robolectric's main looper runs nothing until idle(), so for 1.5 s the UI thread looks
		// busy to the game thread. idle() then runs the queued work, after which join can return.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		game.join();
		assertTrue(agent[0].startsWith("Mozilla/5.0"));
	}
}
