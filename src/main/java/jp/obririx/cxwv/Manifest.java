/*
 * Holds the app's custom permission name as a constant.
 */
package jp.obririx.cxwv;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "jp.obririx.cxwv.permission.C2D_MESSAGE";
	}
}
