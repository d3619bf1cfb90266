/*
 * Stand-in for the weather cache server that DataFetcher.processSQL posts to
 * (.../weather/<script>.php), which can't be had here. Plain JDK, on loopback, in memory:
 *
 *     java stubs/WeatherCacheStub.java <port>
 *
 * It keeps the posted rows per place (lat, lng). getWeatherFeed, getWeatherHourly and
 * getWeatherHistory answer that place's rows as {"weatherFeed"|"weatherHourly"|"weatherHistory":
 * [...]} with the posted fields, the row's id (WfId or HdId) and lastUpdate, or failnodata when
 * it holds none. saveWeatherFeed, saveWeatherHourly and saveWeatherHistory answer Success; a
 * saved row whose lastUpdate is new for that place replaces the place's older rows, one with the
 * same lastUpdate joins them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherCacheStub {

	private final Map<String, Map<String, List<Map<String, String>>>> tables = new HashMap<>();
	private long nextId = 1;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("weather cache stub: http://127.0.0.1:" + server.getAddress().getPort() + "/weather/");
	}

	/** Starts the stub on loopback with an empty cache; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		WeatherCacheStub cache = new WeatherCacheStub();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/weather/", cache::answer);
		server.start();
		return server;
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String script = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String body;
		switch (script) {
			case "getWeatherFeed": body = rows("weatherFeed", "WfId", form); break;
			case "getWeatherHourly": body = rows("weatherHourly", "HdId", form); break;
			case "getWeatherHistory": body = rows("weatherHistory", "HdId", form); break;
			case "saveWeatherFeed": body = save("weatherFeed", "WfId", form); break;
			case "saveWeatherHourly": body = save("weatherHourly", "HdId", form); break;
			case "saveWeatherHistory": body = save("weatherHistory", "HdId", form); break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private List<Map<String, String>> place(String table, Map<String, String> form) {
		return tables.computeIfAbsent(table, t -> new HashMap<>())
				.computeIfAbsent(form.get("lat") + "," + form.get("lng"), p -> new ArrayList<>());
	}

	private String save(String table, String idName, Map<String, String> form) {
		List<Map<String, String>> rows = place(table, form);
		if (!rows.isEmpty() && !rows.get(0).get("lastUpdate").equals(form.get("lastUpdate")))
			rows.clear();
		Map<String, String> row = new HashMap<>(form);
		row.remove("lat");
		row.remove("lng");
		row.put(idName, String.valueOf(nextId++));
		rows.add(row);
		return "Success";
	}

	private String rows(String table, String idName, Map<String, String> form) {
		List<Map<String, String>> rows = place(table, form);
		if (rows.isEmpty())
			return "failnodata";
		StringBuilder json = new StringBuilder("{\"" + table + "\":[");
		for (int r = 0; r < rows.size(); r++) {
			json.append(r > 0 ? ",{" : "{");
			boolean first = true;
			for (Map.Entry<String, String> field : rows.get(r).entrySet()) {
				String key = field.getKey();
				boolean number = key.equals(idName) || key.equals("lastUpdate");
				json.append(first ? "" : ",").append(quote(key)).append(':')
						.append(number ? field.getValue() : quote(field.getValue()));
				first = false;
			}
			json.append('}');
		}
		return json.append("]}").toString();
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
