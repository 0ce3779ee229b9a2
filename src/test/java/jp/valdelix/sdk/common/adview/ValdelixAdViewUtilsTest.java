/*
 * Checks that closing an ad view for a type with none open does nothing, and that a view pushed on
 * the ad view stack for a type is found again as the same object.
 */
package jp.valdelix.sdk.common.adview;

import static org.junit.Assert.assertSame;

import android.app.Activity;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValdelixAdViewUtilsTest {

	@Test
	public void aPushedViewIsFoundAndKeptAndClosingWhatNeverOpenedDoesNothing() {
		ValdelixCore.CloseAdView(SdkType.SDK_UNKNOWN, 1);
		ValdelixAdViewArea view = new ValdelixAdViewArea(Robolectric.buildActivity(Activity.class).setup().get(), SdkType.SDK_ANALYSIS, null);
		ValdelixAdViewUtils.adViewStackPush(SdkType.SDK_ANALYSIS, view);
		assertSame(view, ValdelixAdViewUtils.adViewStackSearch(SdkType.SDK_ANALYSIS, view));
		// The stack is static, so the view is removed for later tests.
		ValdelixAdViewUtils.adViewStackRemove(SdkType.SDK_ANALYSIS, view);
	}
}
