package jp.valdelix.sdk.common.util;

import android.content.Context;

/**
 * @hide
 */
public class R {

	private static int getResourceId(Context context, String resourceType, String name) {
		return context.getResources().getIdentifier(name, resourceType, context.getPackageName());
	}

	/**
	 * Helper function to get the resource id of a string.
	 * @param context - the context to use.
	 * @param name - the name of the string resource.
	 * @return The resource id.
	 */
	public static int string(Context context, String name) {
		return getResourceId(context, "string", name);
	}

	/**
	 * Helper function to get the resource id of a layout.
	 * @param context - the context to use.
	 * @param name - the name of the layout file.
	 * @return The resource id.
	 */
	public static int layout(Context context, String name) {
		return getResourceId(context, "layout", name);
	}

	/**
	 * Helper function to get the resource id of style.
	 * @param context - the context to use.
	 * @param name - the name of the style.
	 * @return The resource id.
	 */
	public static int style(Context context, String name) {
		return getResourceId(context, "style", name);
	}

}
