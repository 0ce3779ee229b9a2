/*
 * Abstract callback for the outcome of a network operation: subclasses implement onSuccess and
 * onFailure, and the static send helpers call them on a newly started thread so the sender returns
 * at once. Each send starts its own thread, so callbacks from successive sends can overlap or
 * finish in any order, and subclasses must synchronize any state they share.
 */
package jp.valdelix.sdk.common.network;

import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;

/**
 * ネットワークの処理結果を受け取る。
 * sendSuccess / sendFailure は結果を別スレッドで通知する。
 * 
 */
public abstract class ValdelixNetworkHandler {

	/**
	 * ネットワーク処理が成功した時に発火されるCallback
	 * @param object 処理結果
	 */
	public abstract void onSuccess(Object object);
	
	/**
	 * ネットワーク処理が失敗した時に発火されるCallback
	 * @param error
	 */
	public abstract void onFailure(Throwable error);

	/**
	 * ValdelixNetworkHandler#onSuccess()を別スレッドで行う
	 * 
	 * @param handler
	 * @param result
	 */
	public static void sendSuccess(final ValdelixNetworkHandler handler,
			final Object result) {
		// A null handler drops the result silently and no thread is created.
		if (handler != null) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					handler.onSuccess(result);
				}
			};
			// start() rather than run() moves the callback off the caller's thread, so exceptions
			// thrown by onSuccess never reach the sender.
			thread.start();
		}
	}

	/**
	 * ValdelixNetworkHandler#onFailure()を別スレッドで行う
	 * 
	 * @param handler
	 * @param code
	 */
	public static void sendFailure(final ValdelixNetworkHandler handler,
			final ValdelixErrors.ErrorCode code) {
		if (handler != null) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					// The error code is wrapped in a ValdelixException, so onFailure always
					// receives a Throwable.
					handler.onFailure(new ValdelixException(code));
				}
			};
			thread.start();
		}
	}
	
	/**
	 * ValdelixNetworkHandler#onFailure()を別スレッドで行う
	 * 
	 * @param handler
	 * @param message
	 */
	public static void sendFailure(final ValdelixNetworkHandler handler,
			final String message) {
		if (handler != null) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					// The plain message is wrapped in a ValdelixException, as in the error-code
					// overload.
					handler.onFailure(new ValdelixException(message));
				}
			};
			thread.start();
		}
	}

	/**
	 * ValdelixNetworkHandler#onFailure()を別スレッドで行う
	 * 
	 * @param handler
	 * @param e
	 */
	public static void sendFailure(final ValdelixNetworkHandler handler,
			final Throwable e) {
		if (handler != null) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					// The original Throwable is passed on unwrapped, keeping its own type.
					handler.onFailure(e);
				}
			};
			thread.start();
		}
	}
}
