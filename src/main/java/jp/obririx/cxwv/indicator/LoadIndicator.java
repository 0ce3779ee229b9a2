/*
 * Shows a loading overlay on top of the Unity activity: a rotating ring drawn over a still
 * character image in the bottom-right corner, plus an optional looping four-frame text image in
 * the same corner. showIndicator counts calls, and only the call that raises the count to one
 * posts work to the UI thread. That work builds the overlay layout the first time, then starts the
 * animations through createAnimation. hideIndicator resets the count to zero in one call, hides
 * the views on the UI thread and clears the keep-screen-on flag. The static views are kept and
 * reused across show and hide cycles.
 */
package jp.obririx.cxwv.indicator;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

public class LoadIndicator {

  /**
   * Number of showIndicator calls since the last hide. Only the step from 0 to 1 triggers UI work,
   * and hideIndicator sets it straight back to 0 rather than decrementing, so several nested shows
   * are undone by one hide.
   */
  private static int refCount = 0;
  /**
   * Full-screen overlay added to the activity content. It is null until the first show and then
   * kept, so later shows skip building the views.
   */
  static private RelativeLayout  layout = null;
  static private ImageView imgView;
  static private ImageView imgView2;
  static private ImageView imgView3;  // for loading text

  /**
   * loading acts as a flag: any nonzero value also starts the text animation. Calls made while the
   * count is already above zero only raise the count and change nothing on screen.
   */
  public static void showIndicator( final int loading ) {
    Activity activity = UnityPlayer.currentActivity;
    refCount++;
    if( refCount == 1 ) {
      activity.runOnUiThread (new Runnable () {
        @Override
          public void run () {
          // The first show builds and attaches the views. Shows after a hide reuse them and only
          // restart the animations.
          if( layout == null ) {
            layout = new RelativeLayout( activity );
            activity.addContentView( layout, new RelativeLayout.LayoutParams
                    ( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );

            DisplayMetrics    metrics = activity.getResources().getDisplayMetrics();

            float rate;

            // Sizes are scaled against a 1024-pixel reference height. On a screen 2048 pixels
            // high, rate is 2.0, so the 128 marks become 256 pixels square and the text strip
            // becomes 256 by 30.
            rate = metrics.heightPixels / 1024.0f;

            // indicator
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams
              ( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );

            rlp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
            rlp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            rlp.width = (int)(128 * rate);
            rlp.height = (int)(128 * rate);

            imgView = new ImageView(activity);
            imgView.setLayoutParams( rlp );
            // The drawable is looked up by name at run time, so it must exist among the app
            // package's drawable resources.
            int id = activity.getResources().getIdentifier("ui_loading_mark_ring", 
                "drawable", activity.getPackageName() );
            imgView.setImageResource( id );
            layout.addView( imgView );

            // The ring and the character share one set of layout params, so they fill the same
            // bottom-right square. The character is added after the ring and is drawn on top of
            // it.
            imgView2 = new ImageView(activity);
            imgView2.setLayoutParams( rlp );
            id = activity.getResources().getIdentifier("ui_loading_mark_chara", 
                "drawable", activity.getPackageName() );
            imgView2.setImageResource( id );

            layout.addView(imgView2);

            // loading text
            imgView3 = new ImageView(activity);
            // The text strip sits in the same bottom-right corner as the marks. It is as wide as
            // them but 15 reference pixels high.
            RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams
              ( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );

            rlp3.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
            rlp3.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            rlp3.width = (int)(128 * rate);
            rlp3.height = (int)(15 * rate);

            imgView3.setLayoutParams( rlp3 );
            // No image is set here. The frames are attached as the background in createAnimation
            // when loading is nonzero.
            layout.addView(imgView3);

            createAnimation(activity, loading);
            
            // disable sleep
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

          } else {
            createAnimation(activity, loading);
          }
        }
      });
    }
  }

  /**
   * Runs on the UI thread and needs the three image views to exist already, since it uses all of
   * them without checks. It starts a fresh rotation on each call and makes the ring and character
   * visible again after a hide.
   */
  static void createAnimation( Activity activity, int loading ) {

    // imgView animation
    RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    // The rotation pivots on the view's centre (0.5 of its own size on both axes). A linear
    // interpolator with infinite repeats and a 1000 ms duration gives one even turn per second,
    // with no easing at the wrap.
    animation.setInterpolator(new LinearInterpolator());
    animation.setRepeatCount(Animation.INFINITE);
    animation.setDuration(1000);
    imgView.startAnimation(animation);
    imgView.setVisibility(View.VISIBLE);
    imgView2.setVisibility(View.VISIBLE);

    if( loading != 0 ) {  // loading text
      // Four frames are shown 1000 ms each and looped (setOneShot false), so the text cycles every
      // 4 seconds until it is hidden.
      AnimationDrawable anim = new AnimationDrawable();
      int id = activity.getResources().getIdentifier("ui_loading_word_loading_0", 
          "drawable", activity.getPackageName() );
      anim.addFrame(activity.getResources().getDrawable( id ), 1000); // 1sec
      id = activity.getResources().getIdentifier("ui_loading_word_loading_1", 
          "drawable", activity.getPackageName() );
      anim.addFrame(activity.getResources().getDrawable( id ), 1000);
      id = activity.getResources().getIdentifier("ui_loading_word_loading_2", 
          "drawable", activity.getPackageName() );
      anim.addFrame(activity.getResources().getDrawable( id ), 1000);
      id = activity.getResources().getIdentifier("ui_loading_word_loading_3", 
          "drawable", activity.getPackageName() );
      anim.addFrame(activity.getResources().getDrawable( id ), 1000);
      anim.setOneShot(false);
      imgView3.setBackgroundDrawable(anim);
      anim.start();
      imgView3.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Does nothing if no show is pending. The count is zeroed right away on the calling thread, so
   * the next showIndicator call starts a new cycle.
   */
  public static void hideIndicator() {
    if( refCount > 0 ) {
      refCount = 0;
      
      final Activity activity = UnityPlayer.currentActivity;
      activity.runOnUiThread (new Runnable () {
        @Override
          public void run () {

            // enable sleep
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // clear animation
            imgView.clearAnimation();
            // The views are set to GONE rather than removed, so the next show reuses them.
            imgView.setVisibility(View.GONE);
            imgView2.setVisibility(View.GONE);

            // clear loading text animation
            imgView3.clearAnimation();
            imgView3.setVisibility(View.GONE);
          }
      } );
    }
  }
}
