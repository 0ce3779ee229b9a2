/*
 * Stand-in for the ad SDK's server (the Valdelix ad server cannot be had here). It listens on
 * loopback at the address(es) that the app's manifest meta-data jp.valdelix.sdk.server.<env>
 * gives, prints and records each request it gets, and answers each API by its path from the table below,
 * in the form that the SDK's response handlers read. A login hands out a session cookie and a
 * login check tells whether the request brings one back. stop() takes it down ("server down").
 */
package jp.valdelix.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ValdelixAdServer {

	private static final String OK = "\"status\":true,\"error_code\":\"100000000\"";

	/** Answers by API path (JSON). */
	public static final Map<String, String> ANSWERS = new HashMap<String, String>();
	static {
		// common, analysis
		ANSWERS.put("/app/info", "{" + OK + ",\"list\":[]}");
		ANSWERS.put("/destination/regist", "{" + OK + "}");
		ANSWERS.put("/analysis/regist", "{" + OK + "}");
		// logins (the login checks are answered from the session cookie)
		ANSWERS.put("/recommend/login", "{" + OK + "}");
		ANSWERS.put("/reward/login", "{" + OK + "}");
		// recommend and reward, as initialize calls them
		ANSWERS.put("/recommend/app/get_detail", "{" + OK + ",\"category_id\":\"1\",\"country_code\":\"JP\"}");
		ANSWERS.put("/recommend/app/install", "{" + OK + "}");
		ANSWERS.put("/recommend/app/adid_index", "{" + OK + ",\"list\":[]}");
		ANSWERS.put("/reward/app/install", "{" + OK + ",\"campaign_flg\":\"0\"}");
		ANSWERS.put("/reward/app/appli_id_index", "{" + OK + ",\"list\":[]}");
		ANSWERS.put("/reward/app/installed_appli_id_index", "{" + OK + ",\"list\":[]}");
	}

	/** Each request received, as printed (method, path, decoded parameters, cookie). */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private static final String SESSION = "vlx_session";
	private static final Set<String> sessions = new HashSet<String>();
	private static final List<HttpServer> servers = new ArrayList<HttpServer>();

	/** Starts listening at each address that the app's settings give. */
	public static synchronized void start(Context context) throws IOException, PackageManager.NameNotFoundException {
		stop();
		received.clear();
		Bundle metaData = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		Set<Integer> ports = new HashSet<Integer>();
		for (String key : metaData.keySet()) {
			if (key.startsWith("jp.valdelix.sdk.server.")) {
				URI uri = URI.create(metaData.getString(key));
				if (ports.add(uri.getPort())) {
					HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
					server.createContext("/", ValdelixAdServer::answer);
					server.start();
					servers.add(server);
				}
			}
		}
	}

	/** Takes the server down. */
	public static synchronized void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String params = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			params = read(exchange.getRequestBody());
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String request = exchange.getRequestMethod() + " " + path + " "
				+ (params == null ? "" : URLDecoder.decode(params, "UTF-8")) + (cookie == null ? "" : " [cookie " + cookie + "]");
		System.out.println("AdServer " + request);
		received.add(request);

		String body = ANSWERS.get(path);
		if (path.endsWith("/login/check")) {
			boolean loggedIn = false;
			for (String session : sessions) {
				loggedIn |= cookie != null && cookie.contains(SESSION + "=" + session);
			}
			body = "{" + OK + ",\"login_status\":" + loggedIn + "}";
		} else if (path.endsWith("/login")) {
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; Path=/");
		}
		byte[] bytes = (body != null ? body : "{\"status\":false,\"error_code\":\"999999999\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toString("UTF-8");
	}
}
