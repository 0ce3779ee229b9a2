/*
 * Checks the open-app link of ValdelixWebViewClient: a link naming this package and a launch class
 * starts that class, and the same link naming ValdelixWebViewActivity starts nothing.
 */
package jp.valdelix.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValdelixWebViewClientTest {

	@Test
	public void theOpenAppLinkStartsOnlyAnActivityThatOtherAppsMayStart() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The client's context is set in ValdelixSettings before any link is handled.
		ValdelixSettings.setContext(activity);
		ValdelixWebViewClient client = new ValdelixWebViewClient(activity, null);
		WebView view = new WebView(activity);
		String link = "valdelix://ext-app:80/open?default_package=" + activity.getPackageName() + "&launch_class=";
		client.shouldOverrideUrlLoading(view, link + "com.obririx.iab.Plugin");
		assertEquals("com.obririx.iab.Plugin", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		client.shouldOverrideUrlLoading(view, link + ValdelixWebViewActivity.class.getName());
		// getNextStartedActivity gives null, so no intent was started for this class.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
