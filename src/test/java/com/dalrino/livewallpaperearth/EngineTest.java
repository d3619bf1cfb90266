/*
 * Runs the wallpaper engine through a host of a given screen size and checks the drawn pixels:
 * land colour per season, a bluish sky row, brighter land under snow, a lightning flash, and freed
 * bitmaps and a cleared timer when hidden. Each test gets a new host in showWallpaper and destroys
 * it in destroy. Setting changes reach the frame only after the main looper is idled. Several
 * checks read private engine fields by reflection, so renaming those fields breaks these tests.
 */
package com.dalrino.livewallpaperearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The wallpaper as the system runs it, at noon at latitude 0 so that the light is full daylight.
 * The land (the field's lower half) fills rows 440 to 639 of the 360 x 640 screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {

	/**
	 * Expected land colour for each season key, spelled as SeasonTable returns them, "Authum"
	 * included.
	 */
	private static final Map<String, Integer> FIELD = new HashMap<>();
	static {
		FIELD.put("Spring", Color.rgb(60, 170, 60));
		FIELD.put("Summer", Color.rgb(200, 180, 60));
		FIELD.put("Authum", Color.rgb(190, 100, 30));
		FIELD.put("Winter", Color.rgb(232, 238, 244));
	}

	private WallpaperHost host;

	@Before
	public void showWallpaper() {
		double lng = WeatherServers.noonLongitude();
		DataFetcher.setLocation(0, lng);
		host = new WallpaperHost(360, 640, 0, lng);
	}

	@After
	public void destroy() {
		host.destroy();
	}

	@Test
	public void visibleEngineDrawsSkyAboveLand() {
		Bitmap frame = host.nextFrame();
		assertNotNull(frame);
		int field = FIELD.get(SeasonTable.getCurrentSeason("North"));
		for (int x = 0; x < 360; x++) {
			// Row 639 lies in the land band and must be exactly the season's flat colour; row 439
			// is the last sky row just above it.
			assertEquals(field, frame.getPixel(x, 639));
			int sky = frame.getPixel(x, 439);
			// Daylight sky test: blue must beat red by over 100 in every column, e.g. (80, 150,
			// 220) passes with 140.
			assertTrue(Color.blue(sky) - Color.red(sky) > 100);
		}
	}

	@Test
	public void seasonChosenInSettingsReachesNextFrame() {
		TrueLifeEarthSettings settings = Robolectric.buildActivity(TrueLifeEarthSettings.class).setup().get();
		ListPreference seasons = (ListPreference) settings.findPreference("seasons");
		for (String season : new String[] { "Authum", "Spring" }) {
			seasons.setValue(season);
			// Runs queued main-thread work so the new preference value is in place before the
			// frame is drawn.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals((int) FIELD.get(season), host.nextFrame().getPixel(0, 639));
		}
		// Auto: the season of the date in the place's hemisphere (latitude 0 counts as north)
		seasons.setValue("Auto");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((int) FIELD.get(SeasonTable.getCurrentSeason("North")), host.nextFrame().getPixel(0, 639));

		((ListPreference) settings.findPreference("intervals")).setValue("30");
		shadowOf(Looper.getMainLooper()).idle();
		// The interval is checked through the engine's private userInterval field, read by
		// reflection.
		assertEquals(30, (int) ReflectionHelpers.getField(host.engine, "userInterval"));
	}

	@Test
	public void weatherPutsSnowAndLightningOnTheFrame() {
		// Pinning the season to Spring keeps the field green, so white snow pixels stand out from
		// it.
		host.service.getSharedPreferences(TrueLifeEarth.SHARED_PREFS_NAME, 0).edit().putString("seasons", "Spring").commit();
		weather("800:sky is clear");
		int clear = brightLandPixels(host.nextFrame());
		weather("601:snow");
		// Snow must add over 100 land pixels brighter than the field, compared with clear sky.
		assertTrue(brightLandPixels(host.nextFrame()) > clear + 100);
		// clouds and snow in a wind given as compass letters, as the cache may keep it
		host.engine.SendDataInfo("GB", "601:snow", "w", "W", "50", "1.00", "2.00", "0.00", "80", "1000", "3.00", "SW", "220", "260", "0");
		assertNotNull(host.nextFrame());
		// The engine's private clouds list must be non-empty after this weather.
		assertTrue(((List<?>) ReflectionHelpers.getField(host.engine, "clouds")).size() > 0);

		weather("211:thunderstorm");
		// Green of the bottom-left land pixel under the storm is the dark baseline; a flash must
		// lift it by more than 60.
		int dark = Color.green(host.nextFrame().getPixel(0, 639));
		boolean flash = false;
		// Up to 150 frames are drawn, stopping at the first flash.
		for (int i = 0; i < 150 && !flash; i++)
			flash = Color.green(host.nextFrame().getPixel(0, 639)) > dark + 60;
		assertTrue(flash);
	}

	// The weather as the timer hands it over, id in DataFetcher.getWeatherid's "id:description" form.
	private void weather(String weatherId) {
		// Every reading but the weather id stays fixed, so only the id changes between calls.
		host.engine.SendDataInfo("GB", weatherId, "w", "W", "0", "1.00", "2.00", "0.00", "80", "1000", "3.00", "240.00", "220", "260", "0");
	}

	// Land pixels much brighter than the field around them (the bottom-left pixel).
	private static int brightLandPixels(Bitmap frame) {
		// The bottom-left pixel is the reference, so it must itself be plain field for the count
		// to mean anything.
		int field = frame.getPixel(0, 639);
		int fieldSum = Color.red(field) + Color.green(field) + Color.blue(field);
		int count = 0;
		for (int y = 440; y < 640; y++)
			for (int x = 0; x < 360; x++) {
				int p = frame.getPixel(x, y);
				// Counts a pixel whose channel sum beats the field's by over 60; with the Spring
				// field (60, 170, 60), sum 290, a pixel needs more than 350.
				if (Color.red(p) + Color.green(p) + Color.blue(p) > fieldSum + 60)
					count++;
			}
		return count;
	}

	@Test
	public void hiddenStopsAndFreesShownAgainDraws() {
		assertNotNull(host.nextFrame());
		Bitmap field = ReflectionHelpers.getField(host.engine, "bg1");
		Bitmap pole = ReflectionHelpers.getField(host.engine, "pole");

		host.engine.onVisibilityChanged(false);
		host.takeFrame();
		host.advance(5000);
		// Once hidden, with the pending frame taken and 5000 ms passed, the engine must draw
		// nothing more.
		assertNull(host.nextFrame());
		// Bitmaps captured before hiding must now be recycled and the timer field cleared.
		assertTrue(field.isRecycled());
		assertTrue(pole.isRecycled());
		assertNull(ReflectionHelpers.getField(host.engine, "timer"));

		host.engine.onVisibilityChanged(true);
		Bitmap frame = host.nextFrame();
		assertNotNull(frame);
		// Equal bottom corners show the land again spans the full width after showing.
		assertEquals(frame.getPixel(0, 639), frame.getPixel(359, 639));

		// a new size: the land is drawn at the bottom of the new screen
		host.resize(480, 800);
		host.takeFrame();
		frame = host.nextFrame();
		assertEquals(480, frame.getWidth());
		// After resizing to 480 x 800, the bottom-right pixel must match the field colour at (0,
		// 639).
		assertEquals(frame.getPixel(0, 639), frame.getPixel(479, 799));
		// Row 599 must still read as sky, blue above red by over 100.
		assertTrue(Color.blue(frame.getPixel(0, 599)) - Color.red(frame.getPixel(0, 599)) > 100);

		host.destroy();
		host.advance(5000);
		// Once destroyed, no frame is drawn even after time passes.
		assertNull(host.nextFrame());
	}
}
