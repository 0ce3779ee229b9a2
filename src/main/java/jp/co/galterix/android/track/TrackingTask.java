/*
 * Sends paths to the server in order. enqueue adds paths from any thread, and the one daemon
 * thread started by execute takes them in turn and requests serverUrl plus the path. stop queues
 * the STOP marker behind pending paths, so those are sent before the loop ends; paths added after
 * the loop has ended are never sent.
 */
package jp.co.galterix.android.track;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import android.util.Log;

/**
 * キューに積まれたパスを順番にトラッキングサーバーへ送信するバックグラウンドタスクです。
 * stop() までに積まれたパスを送信し終えると終了します。
 *
 */
public class TrackingTask implements Runnable {
	
	private static final String TAG = "TrackingTask";
	/** 終了の目印（同一インスタンスで比較） */
	private static final String STOP = new String("stop");
	
	private String serverUrl = null;
	private BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	
	public TrackingTask(String serverUrl){
		this.serverUrl = serverUrl;
	}
	public void execute(){
		Thread thread = new Thread(this, TAG);
		// Daemon thread, so the sender does not hold up shutdown of the VM.
		thread.setDaemon(true);
		thread.start();
	}
	public void enqueue(String path){
		this.queue.add(path);
	}
	public void stop(){
		this.queue.add(STOP);
	}
	public void run(){
		try {
			for(String path = this.queue.take(); path != STOP; path = this.queue.take() ){
				send(path);
			}
		} catch (InterruptedException e) {
			Log.w(TAG, "interrupted", e);
		}
	}
	private void send(String path){
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(this.serverUrl + path).openConnection();
			// getResponseCode performs the request; a failure is logged and the loop goes on to
			// the next path.
			Log.d(TAG, "sent " + path + " : " + conn.getResponseCode());
			conn.disconnect();
		} catch (IOException e) {
			Log.w(TAG, "send failed " + path, e);
		}
	}
	
}
