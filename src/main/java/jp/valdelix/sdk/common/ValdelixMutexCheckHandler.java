/*
 * Abstract callback pair: check yields a boolean and onFinish receives one.
 */
package jp.valdelix.sdk.common;

public abstract class ValdelixMutexCheckHandler {

	public abstract boolean check();

	public abstract void onFinish(boolean result);
}
