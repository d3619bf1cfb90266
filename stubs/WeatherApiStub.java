/*
 * Stand-in for the weather API that DataFetcher reads (its .../data/2.5/ weather, forecast and
 * history/city GETs), which can't be had here. Plain JDK, on loopback:
 *
 *     java stubs/WeatherApiStub.java <port> [conditions file, default stubs/conditions.properties]
 *
 * Everything about time and place is computed from the request: a city id from lat/lon, dt now,
 * that day's sunrise and sunset at lat/lon, forecast entries every 3 hours from now, history
 * entries hourly from start for cnt hours. The weather itself comes from the conditions file,
 * read again at each request, so editing it changes the weather of the next fetch.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class WeatherApiStub {

	public static void main(String[] args) throws IOException {
		Path conditions = Paths.get(args.length > 1 ? args[1] : "stubs/conditions.properties");
		HttpServer server = start(Integer.parseInt(args[0]), conditions);
		System.out.println("weather API stub: http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/ with " + conditions);
	}

	/** Starts the stub on loopback; port 0 takes a free one. */
	public static HttpServer start(int port, Path conditions) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/data/2.5/", exchange -> answer(exchange, conditions));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Path conditionsFile) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		Properties weather = new Properties();
		try (InputStream in = Files.newInputStream(conditionsFile)) {
			weather.load(in);
		}
		long now = System.currentTimeMillis() / 1000;
		String body;
		if (path.endsWith("/weather")) {
			double lat = Double.parseDouble(query.get("lat"));
			double lon = Double.parseDouble(query.get("lon"));
			long[] sun = sunriseSunset(now, lat, lon);
			body = "{\"id\":" + cityId(lat, lon) + ",\"dt\":" + now
					+ ",\"sys\":{\"country\":" + text(weather, "country") + ",\"sunrise\":" + sun[0] + ",\"sunset\":" + sun[1] + "}"
					+ ",\"weather\":[" + condition(weather) + "]"
					+ ",\"main\":{\"temp\":" + number(weather, "temp") + ",\"temp_min\":" + number(weather, "temp_min")
					+ ",\"temp_max\":" + number(weather, "temp_max") + ",\"pressure\":" + number(weather, "pressure")
					+ ",\"humidity\":" + number(weather, "humidity") + "}"
					+ ",\"clouds\":{\"all\":" + number(weather, "clouds") + "}"
					+ ",\"wind\":{\"speed\":" + number(weather, "wind_speed") + ",\"deg\":" + number(weather, "wind_deg")
					+ ",\"var_beg\":" + number(weather, "wind_var_beg") + ",\"var_end\":" + number(weather, "wind_var_end") + "}}";
		} else if (path.endsWith("/forecast")) {
			StringBuilder list = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				list.append(i > 0 ? "," : "").append("{\"dt\":").append(now + i * 3 * 3600)
						.append(",\"weather\":[").append(condition(weather)).append("]}");
			}
			body = "{\"cnt\":8,\"list\":[" + list + "]}";
		} else if (path.endsWith("/history/city")) {
			long start = Long.parseLong(query.get("start"));
			int cnt = Integer.parseInt(query.getOrDefault("cnt", "24"));
			StringBuilder list = new StringBuilder();
			for (int i = 0; i < cnt; i++) {
				list.append(i > 0 ? "," : "").append("{\"dt\":").append(start + i * 3600L)
						.append(",\"weather\":[").append(condition(weather)).append("]")
						.append(",\"main\":{\"temp\":").append(kelvin(weather, "temp")).append(",\"temp_min\":").append(kelvin(weather, "temp_min"))
						.append(",\"temp_max\":").append(kelvin(weather, "temp_max")).append("}")
						.append(",\"wind\":{\"speed\":").append(number(weather, "wind_speed")).append(",\"deg\":").append(number(weather, "wind_deg")).append("}")
						.append(",\"clouds\":{\"all\":").append(number(weather, "clouds")).append("}}");
			}
			body = "{\"city_id\":" + query.get("id") + ",\"cnt\":" + cnt + ",\"list\":[" + list + "]}";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String condition(Properties weather) {
		return "{\"id\":" + Integer.parseInt(weather.getProperty("id").trim()) + ",\"main\":" + text(weather, "main")
				+ ",\"description\":" + text(weather, "description") + ",\"icon\":" + text(weather, "icon") + "}";
	}

	// One id for each cell of a tenth of a degree.
	private static long cityId(double lat, double lon) {
		return Math.round((lat + 90) * 10) * 3601 + Math.round((lon + 180) * 10) + 1;
	}

	/**
	 * Sunrise and sunset (Unix seconds) of the UTC day holding now, by the sunrise equation with
	 * the usual approximations of the declination and of the equation of time. Where the sun
	 * does not rise or set that day, both fall at noon (polar night) or a day apart (polar day).
	 */
	static long[] sunriseSunset(long now, double lat, double lon) {
		long dayStart = now - Math.floorMod(now, 86400L);
		double dayOfYear = java.time.LocalDate.ofEpochDay(dayStart / 86400).getDayOfYear();
		double decl = Math.toRadians(-23.44 * Math.cos(Math.toRadians(360.0 / 365.0 * (dayOfYear + 10))));
		double b = Math.toRadians(360.0 / 365.0 * (dayOfYear - 81));
		double equationOfTime = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
		double phi = Math.toRadians(lat);
		double cosH = (Math.sin(Math.toRadians(-0.83)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
		double halfDayMinutes = 4 * Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
		double noonMinutes = 720 - 4 * lon - equationOfTime;
		return new long[] { dayStart + Math.round((noonMinutes - halfDayMinutes) * 60), dayStart + Math.round((noonMinutes + halfDayMinutes) * 60) };
	}

	private static String number(Properties weather, String key) {
		return String.valueOf(Double.parseDouble(weather.getProperty(key).trim()));
	}

	private static String kelvin(Properties weather, String key) {
		return String.valueOf(Double.parseDouble(weather.getProperty(key).trim()) + 273.15);
	}

	static String text(Properties weather, String key) {
		return quote(weather.getProperty(key, ""));
	}

	static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<>();
		if (form == null || form.isEmpty())
			return values;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}
}
