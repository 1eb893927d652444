/*
 * Stand-in for the online key-value store that the cloud sync calls, which can't be had here. It
 * listens on 127.0.0.1: POST /{key} with the form field "data" stores the value, GET /{key}
 * answers it, or 404 when there is none. Values are kept in memory.
 * Run alone: java -cp target/classes keyvalue.KeyValueStore [port]
 */
package keyvalue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyValueStore implements HttpHandler {

	private final Map<String, String> values = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public KeyValueStore(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// The raw path, since keys may hold '/' and '+'
		String key = exchange.getRequestURI().getRawPath().substring(1);
		String answer = null;

		if ("POST".equals(exchange.getRequestMethod())) {
			for (String field : readAll(exchange.getRequestBody()).split("&")) {
				if (field.startsWith("data=")) {
					values.put(key, URLDecoder.decode(field.substring(5), "UTF-8"));
					answer = "stored";
				}
			}
		} else {
			answer = values.get(key);
		}

		byte[] body = (answer == null ? "not found" : answer).getBytes("UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];

		for (int n; (n = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}

		return bytes.toString("UTF-8");
	}

	public static void main(String[] args) throws IOException {
		KeyValueStore store = new KeyValueStore(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("key-value store on http://127.0.0.1:" + store.getPort() + "/%s");
	}
}
