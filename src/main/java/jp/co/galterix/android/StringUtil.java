package jp.co.galterix.android;

/**
 * 文字列のユーティリティです。
 *
 */
public class StringUtil {
	
	/**
	 * パターン中の {0}..{n} を引数で置き換えます。
	 * @param pattern パターン
	 * @param args 置き換える値
	 * @return 置き換えた文字列
	 */
	public static String format(String pattern, String[] args){
		String result = pattern;
		for(int i = 0; i < args.length; i++ ){
			result = result.replace("{" + i + "}", args[i]);
		}
		return result;
	}
	
}
