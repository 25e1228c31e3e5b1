// Stand-in for the app's data server (a game's server, which is not to be had): a plain in-memory
// server on 127.0.0.1 with sign-in, upload, download and vote, for tests and tries.
// Run: java stubs/server/DataServer.java PORT
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DataServer {
	private final Map<String, String> keys = new HashMap<>();
	private final List<Map<String, String>> items = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("DataServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Starts a server on 127.0.0.1:port (0 for a free port) and returns it. */
	public static HttpServer start(int port) throws IOException {
		DataServer data = new DataServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				data.handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		if (path.equals("/login")) {
			String name = query.get("name");
			if (name == null) {
				reply(exchange, 200, "<html><body><form action=\"/login\">"
						+ "<input name=\"name\"><input type=\"submit\"></form></body></html>");
				return;
			}
			String key = UUID.randomUUID().toString();
			keys.put(name, key);
			exchange.getResponseHeaders().set("Location", "pgview://login?name="
					+ URLEncoder.encode(name, "UTF-8") + "&key=" + key);
			reply(exchange, 302, "");
		} else if (path.equals("/upload") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			String key = keys.get(form.get("name"));
			if (key == null || !key.equals(form.get("key"))) {
				reply(exchange, 403, "bad key");
				return;
			}
			form.put("like", "0");
			items.add(form);
			reply(exchange, 200, String.valueOf(items.size()));
		} else if (path.equals("/download") || path.equals("/vote")) {
			int num = query.containsKey("num") ? Integer.parseInt(query.get("num")) : 0;
			if (num < 1 || num > items.size()) {
				reply(exchange, 404, "unknown");
				return;
			}
			Map<String, String> item = items.get(num - 1);
			if (path.equals("/vote")) {
				int like = Integer.parseInt(item.get("like")) + Integer.parseInt(query.get("point"));
				item.put("like", String.valueOf(like));
				reply(exchange, 200, String.valueOf(like));
				return;
			}
			reply(exchange, 200, num + "\n" + item.get("title") + "\n" + item.get("name") + "\n"
					+ item.get("like") + "\n" + item.get("save") + "\n" + item.get("img") + "\n"
					+ item.get("clut"));
		} else {
			reply(exchange, 404, "not found");
		}
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (query == null || query.isEmpty())
			return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
