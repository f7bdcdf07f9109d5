/*
 * Stand-in for the pay server. The real one is a billing service and is not rebuilt here: this
 * answers the module's order query on localhost, and every order stays unpaid unless a test's own
 * in-process call to setResult says otherwise; no HTTP request can pay an order.
 *
 * Run: java stubs/PayServer.java [port]   (port 8080 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PayServer {
	private static final Map<String, Integer> RESULTS = new ConcurrentHashMap<>();
	private static final Map<String, AtomicInteger> QUERIES = new ConcurrentHashMap<>();

	/** Sets an order's payment result: 1 paid, 2 failed. */
	public static void setResult(String orderNo, int result) {
		RESULTS.put(orderNo, result);
	}

	/** How many queries for the order have reached the server. */
	public static int queries(String orderNo) {
		AtomicInteger count = QUERIES.get(orderNo);
		return count == null ? 0 : count.get();
	}

	/** Starts the server on localhost; port 0 takes a free one. Returns the port. */
	public static int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/order/query", PayServer::query);
		server.start();
		return server.getAddress().getPort();
	}

	/** GET /order/query?orderNo=..[&payResult=true], answered as Order JSON. */
	private static void query(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String orderNo = query.getOrDefault("orderNo", "");
		QUERIES.computeIfAbsent(orderNo, k -> new AtomicInteger()).incrementAndGet();
		String body;
		if (orderNo.isEmpty()) {
			body = "{\"code\":1001,\"desc\":\"orderNo is empty\"}";
		} else if ("true".equals(query.get("payResult"))) {
			Integer result = RESULTS.get(orderNo);
			body = order(result == null ? "" : "\"result\":" + result);
		} else {
			body = order("\"code_url\":\"weixin://wxpay/bizpayurl?pr=" + json(orderNo) + "\"");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String order(String extend) {
		return "{\"code\":0,\"desc\":\"ok\",\"orderCreateResult\":{\"extend\":{" + extend + "}}}";
	}

	private static String json(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Pay server stand-in on http://localhost:" + port + "/");
	}
}
