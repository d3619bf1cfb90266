/*
 * Runs DataFetcher's fetches end to end against the API and cache stubs from WeatherServers. The
 * tests cover the engine's timer bringing weather and forecast onto the screen, the info line and
 * its tap toggle, the hourly history cut or padded to 24 rows and saved, cache freshness, fallback
 * when the cache is empty or down, and the weather-code and hemisphere helpers. Fetches finish on
 * other threads, so tests poll with await, which also moves the host's looper so the engine keeps
 * drawing. DataFetcher's state is static; each test gets new servers whose constructor repoints
 * DataFetcher's URLs and clears its data.
 */
package com.dalrino.livewallpaperearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Fetching through DataFetcher against both stubs on loopback, as the engine's timer runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherFetchTest {

	/**
	 * Each test gets its own copy of the conditions file, so weather() edits cannot reach other
	 * tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private WeatherServers servers;
	/**
	 * Stays null in tests that call DataFetcher directly; await and stop check for that.
	 */
	private WallpaperHost host;

	@Before
	public void startServers() throws Exception {
		servers = new WeatherServers(folder.getRoot().toPath());
	}

	@After
	public void stop() {
		// Only tests that showed a wallpaper have a host to destroy; the servers always stop.
		if (host != null)
			host.destroy();
		servers.stop();
	}

	/** Waits up to 25 s, drawing frames meanwhile when a wallpaper is shown. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 25000;
		while (!condition.getAsBoolean()) {
			// Once the 25 s deadline has passed, this fails the test instead of waiting forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Moving the looper 50 ms lets the engine's timer and draw loop run; conditions on
			// engine fields depend on it.
			if (host != null)
				host.advance(50);
			// A real sleep gives the fetch threads time, since the looper clock alone does not
			// advance them.
			Thread.sleep(50);
		}
	}

	/**
	 * The result type is inferred where the field is used, so a field of a different type fails
	 * with a ClassCastException there.
	 */
	private <T> T engineField(String name) {
		return ReflectionHelpers.getField(host.engine, name);
	}

	@Test
	public void timerFetchesWeatherOntoTheScreenAndIntoTheCache() throws Exception {
		// The weather is set before the host exists, so the first fetch already sees snow.
		servers.weather("601", "Snow", "snow", "13d");
		host = new WallpaperHost(360, 640, 51.5, -0.12);
		host.advance(2000); // the timer starts 2 s after the wallpaper is shown
		await(() -> engineField("wForeCast") != null && engineField("weatherid") != null);

		// The latitude comes from the host's GPS fix, not from a setLocation call.
		assertEquals(51.5, DataFetcher.getLat(), 1e-9);
		// The engine's weather id joins the code and its description.
		assertEquals("601:snow", engineField("weatherid"));
		assertEquals("snow", engineField("weatherName"));
		// Six forecast slots reach the engine, though the stub lists eight.
		assertEquals(6, ((List<?>) engineField("wForeCast")).size());
		// a later forecast replaces the hour labels along with the icons
		host.engine.SendDataInfoHourly(DataFetcher.getWeatherIconHourly(), DataFetcher.getWeatherHourHourly());
		assertEquals(6, ((List<?>) engineField("wForeCastHour")).size());
		// After one drawn frame, snow code 601 has created snow particles and no rain ones.
		host.nextFrame();
		assertNotNull(engineField("snows"));
		assertNull(engineField("rains"));
		// the fetch was saved to the cache for this place
		await(DataFetcher::getWeatherFeed);
		assertEquals("601", DataFetcher.weatherid);
	}

	@Test
	public void infoLineShowsStatusThenWeatherAndATapTogglesIt() throws Exception {
		// At the equator, at the longitude where it is now about noon, the sun stands high
		// whatever hour the test runs.
		double lng = WeatherServers.noonLongitude();
		host = new WallpaperHost(360, 640, 0, lng);
		Bitmap first = host.nextFrame();
		// Before any weather arrives, the top band shows only red status text.
		assertTrue(textPixels(first, true) > 30);   // "Acquiring internet..." in red
		assertEquals(0, textPixels(first, false));

		host.advance(2000);
		// temperature_Min is set only once the weather feed has reached the engine.
		await(() -> engineField("temperature_Min") != null);
		assertTrue(textPixels(host.nextFrame(), false) > 30);  // the weather line's green
		// A tap at (20, 36) in the info band hides the weather line, and a second tap brings it
		// back.
		host.tap(20, 36);
		assertEquals(0, textPixels(host.nextFrame(), false));
		host.tap(20, 36);
		assertTrue(textPixels(host.nextFrame(), false) > 30);
	}

	// Pure red or pure green pixels in the info band at the top of the screen.
	private static int textPixels(Bitmap frame, boolean red) {
		// Counts pixels in the top 70 rows whose chosen channel is above 200 while the other two
		// are below 60.
		int count = 0;
		for (int y = 0; y < 70; y++)
			for (int x = 0; x < frame.getWidth(); x++) {
				int p = frame.getPixel(x, y);
				int main = red ? Color.red(p) : Color.green(p), other = red ? Color.green(p) : Color.red(p);
				if (main > 200 && other < 60 && Color.blue(p) < 60)
					count++;
			}
		return count;
	}

	// The history request needs the city id and the first forecast hour, so both feeds come first.
	private void fetchHistoryAt(double lat, double lng) throws InterruptedException {
		DataFetcher.setLocation(lat, lng);
		DataFetcher.readWeatherFeed();
		DataFetcher.readWeatherFeed3Hourly();
		await(() -> DataFetcher.hasData() && DataFetcher.hasDataHourly());
		DataFetcher.readWeatherFeedHistory();
		await(DataFetcher::hasDataHistory);
	}

	@Test
	public void historyFetchGivesADaySavedToTheCache() throws Exception {
		fetchHistoryAt(40.4, -3.7);
		// The stub answers cnt hours, 24 by default, which fill the day.
		assertEquals(24, DataFetcher.recallHistoryWeatherInfo().size());
		assertEquals("803", DataFetcher.getWeatherIdHistory().get(23));
		assertEquals("12.65", DataFetcher.recallHistoryTempAInfo().get(0)); // 285.65 K less 273
		// Wind speed is kept as text with two decimals.
		assertEquals("4.10", DataFetcher.getWindSHistory().get(0));

		// read back once the fetch thread has saved all 24 rows
		await(() -> cachedRows("getWeatherHistory", "lat=40.400000000000&lng=-3.700000000000") == 24);
		// Reading back from the cache replaces the lists: the low of 10.15 is the stub's temp_min
		// plus 273.15, less 273.
		assertTrue(DataFetcher.getWeatherHistory());
		assertEquals(24, DataFetcher.getTempLHistory().size());
		assertEquals("10.15", DataFetcher.getTempLHistory().get(0));
	}

	@Test
	public void historyCoversTheLocalDayInAZoneBehindUtc() throws Exception {
		TimeZone utc = TimeZone.getDefault();
		// Five hours behind UTC, local midnight falls at 05:00 UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		try {
			fetchHistoryAt(4.6, -74.1);
			// the request starts at local midnight, so the API's 24 hours fill the day unpadded
			assertEquals("12.65", DataFetcher.getTempAHistory().get(23));

			// 30 hours from local midnight (05:00 UTC): local hour 23 ends the day
			StringBuilder history = new StringBuilder("{\"list\":[");
			// Hour h is 273+h K, so it reads as h.00 °C; 30 hours arrive, the day keeps 24, and
			// the last kept row is 23.00.
			for (int h = 0; h < 30; h++)
				history.append(h > 0 ? "," : "").append(historyHour(1699938000L + h * 3600L, 273 + h));
			DataFetcher.readAndParseJSONHistory(history + "]}");
			assertEquals(24, DataFetcher.getTempAHistory().size());
			assertEquals("23.00", DataFetcher.getTempAHistory().get(23));
		} finally {
			TimeZone.setDefault(utc);
		}
	}

	// One hour of a history reply: clear, 3 m/s from the east, at the given temperature in Kelvin.
	private static String historyHour(long dt, int kelvin) {
		// temp_min and temp_max bracket the temperature by one kelvin.
		return "{\"dt\":" + dt + ",\"weather\":[{\"id\":800,\"description\":\"sky is clear\"}],\"wind\":{\"speed\":3,\"deg\":90}"
				+ ",\"clouds\":{\"all\":0},\"main\":{\"temp\":" + kelvin + ",\"temp_min\":" + (kelvin - 1) + ",\"temp_max\":" + (kelvin + 1) + "}}";
	}

	private int cachedRows(String script, String place) {
		try {
			// Splitting on the HdId key with limit -1 gives one more part than there are rows; -1
			// on any error keeps await polling.
			return servers.postToCache(script, place).split("\"HdId\"", -1).length - 1;
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void shortHistoryIsPaddedFromTheForecastAndSavedWhole() throws Exception {
		DataFetcher.setLocation(10, 20);
		StringBuilder forecast = new StringBuilder("{\"list\":[");
		// Six forecast slots 10800 s (3 h) apart, all light rain with code 500.
		for (int i = 0; i < 6; i++)
			forecast.append(i > 0 ? "," : "").append("{\"dt\":").append(1700006400L + i * 10800)
					.append(",\"weather\":[{\"id\":500,\"main\":\"Rain\",\"description\":\"light rain\",\"icon\":\"10d\"}]}");
		DataFetcher.readAndParseJSONHourly(forecast + "]}");
		// 10 hours from 00:00 UTC and the tenth hour again, which is skipped
		StringBuilder history = new StringBuilder("{\"list\":[");
		// Math.min repeats hour 9's time for h = 10, so ten distinct hours arrive.
		for (int h = 0; h <= 10; h++)
			history.append(h > 0 ? "," : "").append(historyHour(1699920000L + Math.min(h, 9) * 3600L, 290));
		DataFetcher.readAndParseJSONHistory(history + "]}");

		assertTrue(DataFetcher.hasDataHistory());
		ArrayList<String> ids = DataFetcher.getWeatherIdHistory();
		assertEquals(24, ids.size());
		// Hours 0 to 9 come from the history (800, 290 K = 17.00 °C); from hour 10 on, rows are
		// filled from the rain forecast with "-" for the values the forecast does not give.
		assertEquals("800", ids.get(9));
		assertEquals("500", ids.get(10));
		assertEquals("17.00", DataFetcher.getTempAHistory().get(9));
		assertEquals("-", DataFetcher.getTempAHistory().get(10));

		// The padded day saves as one call that returns 1, and reads back with 24 cloud rows and
		// "-" for wind direction.
		assertEquals(1, DataFetcher.saveWeatherHistory());
		assertTrue(DataFetcher.getWeatherHistory());
		assertEquals(24, DataFetcher.getCloudHistory().size());
		assertEquals("-", DataFetcher.getWindDHistory().get(23));
	}

	@Test
	public void weatherCodesAndPlace() throws Exception {
		DataFetcher.setLocation(45, 7);
		DataFetcher.runFetech();
		DataFetcher.weatherid = "501";
		DataFetcher.weathername = "current";
		// getWeatherid joins the stored code with its description.
		assertEquals("501:moderate rain", DataFetcher.getWeatherid());
		// A bare code maps to its description, and an "id:desc" string gives the part after the
		// colon.
		assertEquals("few clouds", DataFetcher.getWeathername("801"));
		assertEquals("snow", DataFetcher.getWeathername("601:snow"));
		// An empty or unmapped code such as 2000 falls back to the weathername field, while 204
		// gives null.
		assertEquals("current", DataFetcher.getWeathername(""));
		assertEquals("current", DataFetcher.getWeathername("2000"));
		assertNull(DataFetcher.getWeathername("204"));
		DataFetcher.weatherid = "963";
		assertNull(DataFetcher.getWeatherid());

		assertEquals("North", DataFetcher.getHemisphere());
		// At 45 N seasonState is 1, at the equator 0 (which counts as North), at 70 N -1; south of
		// the equator at 33.9 S it is again 1.
		assertEquals(1, DataFetcher.seasonState());
		DataFetcher.setLocation(0, 7);
		assertEquals("North", DataFetcher.getHemisphere());
		assertEquals(0, DataFetcher.seasonState());
		DataFetcher.setLocation(70, 7);
		assertEquals(-1, DataFetcher.seasonState());
		DataFetcher.setLocation(-33.9, 18.4);
		assertEquals("South", DataFetcher.getHemisphere());
		assertEquals(1, DataFetcher.seasonState());
	}

	@Test
	public void freshCacheRowsAreUsedAndAStaleOneRefetched() throws Exception {
		DataFetcher.setLocation(48.8, 2.3);
		DataFetcher.readWeatherFeed();
		await(DataFetcher::hasData);
		await(DataFetcher::getWeatherFeed);

		// fresh: the cache answers, the API's new weather is not asked for
		servers.weather("500", "Rain", "light rain", "10d");
		// consumeData clears the ready flag, so the next hasData waits for the new read.
		DataFetcher.consumeData();
		DataFetcher.readWeatherFeed();
		await(DataFetcher::hasData);
		// The fresh cache row wins: the id is still 803 though the API now reports 500.
		assertEquals("803", DataFetcher.weatherid);

		// stale: a row saved 31 minutes ago sends the fetch to the API, which is saved again
		long old = System.currentTimeMillis() - 31 * 60 * 1000;
		// A row backdated 31 minutes must make DataFetcher treat the cache as stale.
		assertEquals("Success", servers.postToCache("saveWeatherFeed", "lat=48.800000000000&lng=2.300000000000&weatherid=803&lastUpdate=" + old
				+ "&country=FR&cityID=1&sunRiseTime=&sunSetTime=&weathername=x&weatherstate=x&temperature=1&temperature_min=1"
				+ "&temperature_max=1&pressure=1&humidity=1&cloudiness=1&wind_speed=1&wind_bearing=1&wind_bearing_begin=1&wind_bearing_end=1"));
		DataFetcher.consumeData();
		DataFetcher.readWeatherFeed();
		await(() -> DataFetcher.hasData() && "500".equals(DataFetcher.weatherid));
		// A lastUpdate newer than the backdated one shows that the new API answer was saved again.
		await(() -> DataFetcher.getWeatherFeed() && Long.parseLong(DataFetcher.getLastupdate()) > old);
		assertEquals("500", DataFetcher.weatherid);

		// fresh forecast and history rows are handed on from the cache like the weather
		DataFetcher.readWeatherFeed3Hourly();
		await(DataFetcher::hasDataHourly);
		await(DataFetcher::getWeatherHourly);
		DataFetcher.consumeDataHourly();
		DataFetcher.readWeatherFeed3Hourly();
		await(DataFetcher::hasDataHourly);
		DataFetcher.readWeatherFeedHistory();
		await(DataFetcher::hasDataHistory);
		// The history is read again only once all 24 rows are in the cache, so the second read can
		// be answered from it.
		await(() -> cachedRows("getWeatherHistory", "lat=48.800000000000&lng=2.300000000000") == 24);
		DataFetcher.consumeDataHistory();
		DataFetcher.readWeatherFeedHistory();
		await(DataFetcher::hasDataHistory);
	}

	@Test
	public void emptyCacheAndUnreachableCacheFallBackToTheApi() throws Exception {
		DataFetcher.setLocation(35.7, 139.7);
		// A place never fetched has no cache rows, so every cache read reports false.
		assertFalse(DataFetcher.getWeatherFeed());
		assertFalse(DataFetcher.getWeatherHourly());
		assertFalse(DataFetcher.getWeatherHistory());

		// With the cache server stopped, the read goes to the API, and the save returns 0.
		servers.cache.stop(0);
		servers.weather("211", "Thunderstorm", "thunderstorm", "11d");
		DataFetcher.readWeatherFeed();
		await(DataFetcher::hasData);
		assertEquals("thunderstorm", DataFetcher.getWeathername());
		assertEquals(0, DataFetcher.saveWeatherFeed());
	}

	@Test
	public void emptyForecastKeepsThePreviousOne() {
		DataFetcher.readAndParseJSONHourly("{\"list\":[{\"dt\":1700000000,\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"sky is clear\",\"icon\":\"01d\"}]}]}");
		DataFetcher.consumeDataHourly();
		DataFetcher.readAndParseJSONHourly("{\"list\":[]}");
		// An empty list leaves the earlier forecast in place and reports data ready again even
		// after consumeDataHourly.
		assertTrue(DataFetcher.hasDataHourly());
		assertEquals("01d", DataFetcher.getWeatherIconHourly().get(0));
		// The dt of 1700000000 s is stored as milliseconds.
		assertEquals("1700000000000", DataFetcher.getWeatherHourHourly().get(0));
	}
}
