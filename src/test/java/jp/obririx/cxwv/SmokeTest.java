package jp.obririx.cxwv;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.unity3d.player.UnityPlayerActivity;
import android.app.Activity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void starts() {
    Activity a = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    assertTrue(a.getResources().getIdentifier("ui_loading_mark_ring","drawable",a.getPackageName()) != 0);
  }
}
