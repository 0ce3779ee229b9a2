/*
 * Web view lifecycle callbacks, each given a ValdelixListenerContainer, which add loaded and
 * canceled events to the open, close and failure events.
 */
package jp.valdelix.sdk.common;

public interface ValdelixWebViewListener2 {
	
	public void onOpened(ValdelixListenerContainer container);
	
	public void onClosed(ValdelixListenerContainer container);
	
	public void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description);

	/**
	 * A failed open reports an error code and description along with the throwable.
	 */
	public void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable e);

	public void onLoaded(ValdelixListenerContainer container);

	public void onCanceled(ValdelixListenerContainer container);


}
