/*
 * Stand-in for the tracking server (cannot be had here): an HTTP server on loopback, at the
 * address of the app's GALTERIX_SERVER_URL setting, that answers 200, prints each request
 * it receives and keeps its path and query in order.
 */
package jp.co.galterix.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TrackingServer {
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final HttpServer server;

	public static TrackingServer start(String serverUrl) throws IOException {
		return new TrackingServer(URI.create(serverUrl));
	}

	private TrackingServer(URI uri) throws IOException {
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestURI().toString();
			System.out.println("TrackingServer " + exchange.getRequestMethod() + " " + request);
			received.add(request);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
