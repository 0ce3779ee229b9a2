/*
 * Gates debug logging: print writes to the Android debug log under one fixed tag only while the
 * static flag is true. The flag starts true, and setDebugBuild changes it.
 */
package jp.obririx.cxwv.unitywebview;

import android.util.Log;

public class WebViewPluginLog {
    protected static final String TAG = "UnityWebViewPlugin";

    protected static boolean mIsDebugBuild = true;

    public static void print(String log) {
        if (mIsDebugBuild) {
            Log.d(TAG, log);
        }
    }

    public static void setDebugBuild(boolean isDebugBuild) {
        mIsDebugBuild = isDebugBuild;
    }
}
