/*
 * Callbacks an implementer receives as a web view opens, closes or fails.
 */
package jp.valdelix.sdk.common;

public interface ValdelixWebViewListener {
	
	public void OnOpened();

	public void OnClosed();

	public void OnClosedWithError(int errorCode, String description);

	public void OnFailedOpen(Throwable e);

}
