package com.dalrino.livewallpaperearth;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import stubs.WeatherApiStub;
import stubs.WeatherCacheStub;

/** Both stubs on loopback, with DataFetcher pointed at them and a conditions file of the test's own. */
class WeatherServers {

	final HttpServer api, cache;
	final Path conditions;

	WeatherServers(Path dir) throws IOException {
		conditions = dir.resolve("conditions.properties");
		Files.copy(Paths.get("stubs/conditions.properties"), conditions);
		api = WeatherApiStub.start(0, conditions);
		cache = WeatherCacheStub.start(0);
		DataFetcher.weatherApiUrl = "http://127.0.0.1:" + api.getAddress().getPort() + "/data/2.5/";
		DataFetcher.weatherCacheUrl = "http://127.0.0.1:" + cache.getAddress().getPort() + "/weather/";
		DataFetcher.consumeData();
		DataFetcher.consumeDataHourly();
		DataFetcher.consumeDataHistory();
	}

	/** Sets the weather that the API stub reports from now on. */
	void weather(String id, String main, String description, String icon) throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(conditions)) {
			p.load(in);
		}
		p.setProperty("id", id);
		p.setProperty("main", main);
		p.setProperty("description", description);
		p.setProperty("icon", icon);
		try (OutputStream out = Files.newOutputStream(conditions)) {
			p.store(out, null);
		}
	}

	/** Posts a form to one of the cache's scripts, as DataFetcher does, and returns the answer. */
	String postToCache(String script, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(DataFetcher.weatherCacheUrl + script + ".php").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	void stop() {
		api.stop(0);
		cache.stop(0);
	}

	/** Longitude where it is about noon now; at latitude 0 the sun then stands high. */
	static double noonLongitude() {
		double minutes = (System.currentTimeMillis() % 86400000L) / 60000.0;
		return SunCalc.mod((720.0 - minutes) / 4.0 + 180.0, 360.0) - 180.0;
	}
}
