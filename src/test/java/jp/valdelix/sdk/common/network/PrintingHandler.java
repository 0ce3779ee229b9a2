package jp.valdelix.sdk.common.network;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.valdelix.sdk.common.ValdelixException;

/** A handler for calls files and tests: prints what the SDK answers (an error as its code) and queues it. */
public class PrintingHandler extends ValdelixNetworkHandler {
	/** Each answer: the success value ("null" for none) or the error. */
	public final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
	private final String name;

	public PrintingHandler(String name) {
		this.name = name;
	}

	@Override
	public void onSuccess(Object object) {
		System.out.println(name + " onSuccess " + object);
		results.add(object == null ? "null" : object);
	}

	@Override
	public void onFailure(Throwable error) {
		System.out.println(name + " onFailure " + (error instanceof ValdelixException ? ((ValdelixException) error).getErrorCodeValue() + " " : "") + error.getMessage());
		results.add(error);
	}
}
