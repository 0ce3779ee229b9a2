/*
 * Subclass of ValdelixProvider whose empty no-argument constructor adds nothing to the SDK
 * provider.
 */
package jp.obririx.unity.valdelix.plugin;

import jp.valdelix.sdk.common.ValdelixProvider;

public class UnityValdelixProvider extends ValdelixProvider
{
    //------------------------------------------------------------------------
    // 公開メソッド
    //------------------------------------------------------------------------
    /**
     * コンストラクタ
     */
    public UnityValdelixProvider()
    {

    }
}
