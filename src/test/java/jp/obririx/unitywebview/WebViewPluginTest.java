/*
 * Tests WebViewPlugin with its window, web view and JavaScript bridge under Robolectric. setUp
 * builds a UnityPlayerActivity, redirects System.out so the plugin's UnitySendMessage lines can be
 * compared, and initializes the plugin for the game object Game. The tests call the
 * _WebViewPlugin_ entry points and read the window's fields and the web view's shadow. Two tests
 * build a WebViewPluginWindow directly: one with a web view that records postUrl, one on an
 * activity that counts key calls.
 */
package jp.obririx.unitywebview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest
{
	/**
	 * Kept at construction so tearDown can restore the real console.
	 */
	private final PrintStream mOut = System.out;
	private final ByteArrayOutputStream mSent = new ByteArrayOutputStream();
	private final WebViewPlugin mPlugin = new WebViewPlugin();
	private Activity mActivity;

	@Before
	public void setUp()
	{
		mActivity = Robolectric.buildActivity( UnityPlayerActivity.class ).setup().get();
		System.setOut( new PrintStream( mSent, true ));
		mPlugin._WebViewPlugin_Init( "Game", true );
	}

	@After
	public void tearDown()
	{
		System.setOut( mOut );
	}

	@Test
	public void windowJobs()
	{
		WebViewPluginWindow w = mPlugin.mWebViewWindow;
		WebView v = w.mWebView;
		assertTrue( w.isShowing() );
		mPlugin._WebViewPlugin_LoadUrl( "https://example.com/", null );
		assertEquals( "https://example.com/", shadowOf( v ).getLastLoadedUrl() );
		mPlugin._WebViewPlugin_StopLoading();
		mPlugin._WebViewPlugin_SetSize( 300, 200 );
		mPlugin._WebViewPlugin_SetPosition( 10, 20 );
		WindowManager.LayoutParams p = w.getWindow().getAttributes();
		// The window's y is the requested top plus the status bar height, so SetPosition(10, 20)
		// gives y = 20 + mStatusBarHeight, while x stays 10.
		assertEquals( "300x200 at 10," + ( 20 + w.mStatusBarHeight ), p.width + "x" + p.height + " at " + p.x + "," + p.y );
		mPlugin._WebViewPlugin_SetVisible( false );
		// Hiding makes the window let touches through rather than dismissing it. Showing clears
		// the flag and leaves the view fully opaque.
		assertTrue(( p.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE ) != 0 );
		mPlugin._WebViewPlugin_SetVisible( true );
		assertEquals( 0, p.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
		assertEquals( 1.0f, v.getAlpha(), 0 );
		mPlugin._WebViewPlugin_OnApplicationPause( true );
		assertFalse( w.isShowing() );
		mPlugin._WebViewPlugin_OnApplicationPause( false );
		assertTrue( w.isShowing() );
		mPlugin._WebViewPlugin_ClearCache();
		assertTrue( shadowOf( v ).wasClearCacheCalled() );
		mPlugin._WebViewPlugin_Destroy();
		assertFalse( w.isShowing() );
		assertTrue( shadowOf( v ).wasDestroyCalled() );
	}

	@Test
	public void postDataIsPosted()
	{
		// A one-element array lets the anonymous subclass hand the posted URL and body back to the
		// test.
		final String[] posted = new String[1];
		WebViewPluginWindow w = new WebViewPluginWindow( mActivity, "Game", new WebViewPluginWebView( mActivity, "Game" )
		{
			@Override
			public void postUrl( String url, byte[] postData )
			{
				posted[0] = url + " " + new String( postData );
			}
		});
		// The body holds non-ASCII text, which must come back unchanged when the posted bytes are
		// read with the default charset.
		w.loadUrl( "https://example.com/p", "a=1&b=ゲーム" );
		assertEquals( "https://example.com/p a=1&b=ゲーム", posted[0] );
	}

	@Test
	public void pageCallbacksReachTheGame()
	{
		WebView v = mPlugin.mWebViewWindow.mWebView;
		ShadowWebView s = shadowOf( v );
		s.getWebChromeClient().onProgressChanged( v, 40 );
		assertFalse( s.getWebViewClient().shouldOverrideUrlLoading( v, "https://example.com/next" ));
		s.getWebViewClient().onReceivedError( v, -2, "host lookup", "https://example.com/x" );
		(( WebViewPluginJSInterface ) s.getJavascriptInterface( "Unity" )).call( "hello" );
		// The expected text fixes the order and format of the four callbacks, with the error sent
		// as a small JSON object holding code, description and url.
		assertEquals( "UnitySendMessage Game.OnProgressChangedCall 40\n"
			+ "UnitySendMessage Game.OnUrlChangedCall https://example.com/next\n"
			+ "UnitySendMessage Game.OnReceivedErrorCall {\"code\":-2, \"description\":\"host lookup\", \"url\":\"https://example.com/x\"}\n"
			+ "UnitySendMessage Game.CallFromJS hello\n", mSent.toString() );

		// A market link is consumed and handed to an ACTION_VIEW intent on the activity instead of
		// loading in the view.
		assertTrue( s.getWebViewClient().shouldOverrideUrlLoading( v, "market://details?id=x" ));
		Intent i = shadowOf( mActivity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW + " market://details?id=x", i.getAction() + " " + i.getData() );
	}

	@Test
	public void filePagesReachNoOtherFileOrOrigin()
	{
		WebSettings s = mPlugin.mWebViewWindow.mWebView.getSettings();
		assertFalse( s.getAllowFileAccessFromFileURLs() );
		assertFalse( s.getAllowUniversalAccessFromFileURLs() );
	}

	@Test
	public void linkNoAppOpensIsLeftAlone()
	{
		WebView v = mPlugin.mWebViewWindow.mWebView;
		// Robolectric now resolves only activities it knows, so no app handles the noapp scheme.
		// The link must still be consumed without an exception.
		shadowOf( mActivity.getApplication() ).checkActivities( true );
		assertTrue( shadowOf( v ).getWebViewClient().shouldOverrideUrlLoading( v, "noapp://x" ));
	}

	/**
	 * Counts key-down and back calls. onBackPressed skips super so the activity is not finished
	 * during the test.
	 */
	public static class Game extends UnityPlayerActivity
	{
		int mKeys, mBacks;

		@Override
		public boolean onKeyDown( int keyCode, KeyEvent event )
		{
			mKeys++;
			return super.onKeyDown( keyCode, event );
		}

		@Override
		public void onBackPressed()
		{
			mBacks++;
		}
	}

	@Test
	public void keysReachTheGameOnce()
	{
		Game game = Robolectric.buildActivity( Game.class ).setup().get();
		WebViewPluginWindow w = new WebViewPluginWindow( game, "Game", new WebViewPluginWebView( game, "Game" ));
		w.show();
		// Each key gets a down and an up event. A key passed to the activity twice would raise the
		// counts above one key-down per key and one back.
		for( int key : new int[] { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_BACK }) {
			w.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, key ));
			w.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, key ));
		}
		assertEquals( "2 keys, 1 back", game.mKeys + " keys, " + game.mBacks + " back" );
	}
}
