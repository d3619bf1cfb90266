/*
 * Checks the sky calculations that the wallpaper draws from. SunCalc's solar position, refraction
 * and rise and set times are compared with reference values, and MoonCalc's illumination, waxing
 * flag and azimuth are followed through one lunation. CustomFilter's ambient colour filter and its
 * sun and moon colouring are checked against sun elevation and weather. SunCalc and MoonCalc are
 * read through static getters after a calculation call, so each block's assertions depend on the
 * call just before them, and the moon call needs the sun's right ascension and declination from a
 * preceding sun call. One test runs the whole engine through WallpaperHost to check the zone that
 * rise and set hours are shown in.
 */
package com.dalrino.livewallpaperearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Sun, moon and light, the way updateScreen calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyTest {

	/**
	 * Turns an ISO-8601 instant with its Z into the Date that SunCalc and MoonCalc take.
	 */
	private static Date at(String instant) {
		return Date.from(Instant.parse(instant));
	}

	/**
	 * Appends Z so that a date-time string without an offset is read as UTC, which lets expected
	 * and computed rise and set strings be compared in epoch seconds with a tolerance.
	 */
	private static long seconds(String utc) {
		return Instant.parse(utc + "Z").getEpochSecond();
	}

	@Test
	public void sunAgainstPublishedValues() {
		// NREL's SPA report example: Golden, Colorado, 2003-10-17 12:30:30 at UTC-7, 820 hPa, 11 C:
		// zenith 50.111622 (refracted), azimuth 194.340241, sunrise 06:12:43, sunset 17:20:19 local.
		double azimuth = SunCalc.getSunPosition(at("2003-10-17T19:30:30Z"), -105.1786, 39.742476, 820, 11);
		assertEquals(194.340241, azimuth, 0.01);
		// The reference gives a refracted zenith angle, so the apparent elevation is 90 minus it,
		// within 0.01 degrees.
		assertEquals(90 - 50.111622, SunCalc.getApparentElevation(), 0.01);
		// Refraction lifts the sun's image, so the geometric elevation must lie below the apparent
		// one.
		assertTrue(SunCalc.getElevation() < SunCalc.getApparentElevation());
		// The reference times are local at UTC-7, so seven hours are added: 06:12:43 becomes
		// 13:12:43 UTC, and 17:20:19 becomes 00:20:19 on the next UTC day. Sunrise is allowed 30 s
		// of error and sunset 120 s.
		assertEquals(seconds("2003-10-17T13:12:43"), seconds(SunCalc.getSunRiseTime()), 30);
		assertEquals(seconds("2003-10-18T00:20:19"), seconds(SunCalc.getSunSetTime()), 120);

		// a standard atmosphere when the weather is unknown (-1 hPa, 999 C) refracts more than 820 hPa
		SunCalc.getSunPosition(at("2003-10-17T19:30:30Z"), -105.1786, 39.742476, -1, 999);
		// The 0.002 degree margin makes sure the extra refraction from the default atmosphere
		// really shows, not just rounding.
		assertTrue(SunCalc.getApparentElevation() > 90 - 50.111622 + 0.002);

		// polar night: no sunrise or sunset that day
		SunCalc.getSunPosition(at("2024-12-21T12:00:00Z"), 15, 80, -1, 999);
		// An empty string is how SunCalc reports a day without that event.
		assertEquals("", SunCalc.getSunRiseTime());
		assertEquals("", SunCalc.getSunSetTime());
		assertTrue(SunCalc.getElevation() < 0);
	}

	@Test
	public void sunriseAndSunsetShownInTheDeviceZone() {
		// Keeps the current default zone so the finally block can restore it for later tests.
		TimeZone utc = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
		// Puts DataFetcher at the same coordinates as the host's location fix.
		DataFetcher.setLocation(21.3, -157.86);
		WallpaperHost host = new WallpaperHost(360, 640, 21.3, -157.86);
		try {
			// One frame of the draw loop is enough for the engine to fill its sunRise, sunSet,
			// srHour and ssHour fields.
			host.nextFrame();
			// the sunset falls after 03:00 UTC, which is the evening before at UTC-10
			assertEquals(honolulu(ReflectionHelpers.getField(host.engine, "sunRise")), ReflectionHelpers.getField(host.engine, "srHour"));
			assertEquals(honolulu(ReflectionHelpers.getField(host.engine, "sunSet")), ReflectionHelpers.getField(host.engine, "ssHour"));
		} finally {
			host.destroy();
			TimeZone.setDefault(utc);
		}
	}

	/**
	 * Reads the string as UTC and shifts it ten hours back; for example, 04:30 UTC formats as
	 * 18:30.
	 */
	private static String honolulu(String utc) {
		return LocalDateTime.parse(utc).atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.of("Pacific/Honolulu")).format(DateTimeFormatter.ofPattern("HH:mm"));
	}

	/**
	 * The sun is computed first because the moon call takes its right ascension and declination;
	 * -1 and 999 leave the weather unknown.
	 */
	private static void moonAt(String instant) {
		SunCalc.getSunPosition(at(instant), 0, 51.5, -1, 999);
		MoonCalc.calculateMoonPosition(at(instant), 0, 51.5, "North", SunCalc.getSunRA(), SunCalc.getSunDec());
	}

	@Test
	public void moonPhasesThroughAMonth() {
		moonAt("2024-04-08T18:21:00Z"); // new moon
		// Moon lux acts as a percentage of full moonlight here: 0 at new, about 50 at the
		// quarters, 100 at full.
		assertEquals(0, MoonCalc.getMoonLux(), 1);
		moonAt("2024-04-15T19:13:00Z"); // first quarter
		assertEquals(50, MoonCalc.getMoonLux(), 3);
		assertTrue(MoonCalc.getWax());
		moonAt("2024-04-23T23:49:00Z"); // full moon, due south near local midnight at longitude 0
		assertEquals(100, MoonCalc.getMoonLux(), 1);
		// The return value of calculateMoonPosition is the azimuth, here due south within 10
		// degrees.
		assertEquals(180, MoonCalc.calculateMoonPosition(at("2024-04-23T23:49:00Z"), 0, 51.5, "North", SunCalc.getSunRA(), SunCalc.getSunDec()), 10);
		assertTrue(MoonCalc.getMoonElevation() > 0);
		moonAt("2024-05-01T11:27:00Z"); // last quarter
		assertEquals(50, MoonCalc.getMoonLux(), 3);
		// Past full the moon wanes, so the waxing flag flips.
		assertFalse(MoonCalc.getWax());
	}

	// White drawn through the filter.
	private static int lit(ColorFilter filter) {
		// drawPaint covers the whole 1x1 bitmap, so its single pixel is white as the filter
		// changes it.
		Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setColorFilter(filter);
		new Canvas(pixel).drawPaint(paint);
		return pixel.getPixel(0, 0);
	}

	private static int brightness(int color) {
		// Sums the three channels, giving 0 to 765, to order colours by brightness.
		return Color.red(color) + Color.green(color) + Color.blue(color);
	}

	@Test
	public void lightFollowsTheSunAndTheWeather() {
		CustomFilter filter = new CustomFilter();
		// At 30 degrees of sun elevation, with both weather arguments at -1 and no flash, the
		// filter is in stage 5 and leaves white unchanged.
		int day = lit(filter.ambientLighting(30, -1, -1, false));
		assertEquals(5, filter.getDayStage());
		assertEquals(Color.WHITE, day);
		int dusk = lit(filter.ambientLighting(-3, -1, -1, false));
		// Three degrees below the horizon already drops the stage below 4.
		assertTrue(filter.getDayStage() < 4);
		int night = lit(filter.ambientLighting(-30, -1, -1, false));
		assertEquals(0, filter.getDayStage());
		assertTrue(brightness(day) > brightness(dusk) && brightness(dusk) > brightness(night));
		// Night light keeps more blue than red.
		assertTrue(Color.blue(night) > Color.red(night));

		int rain = lit(filter.ambientLighting(30, 2, -1, false));
		int storm = lit(filter.ambientLighting(30, 5, -1, false));
		int snow = lit(filter.ambientLighting(30, -1, 1, false));
		// Rain (2 in the second argument) darkens the day, and a storm (5) darkens it more.
		assertTrue(brightness(day) > brightness(rain) && brightness(rain) > brightness(storm));
		assertTrue(brightness(day) > brightness(snow));
		// A flash during a night storm must be brighter than both plain night and a daytime storm.
		int flash = lit(filter.ambientLighting(-30, 5, -1, true));
		assertTrue(brightness(flash) > brightness(night) && brightness(flash) > brightness(storm));

		// white-yellow high, orange-red at the horizon; the moon faint by day, full at night
		assertTrue(filter.sunHaloColoring(60).matches("[0-9A-F]{6}"));
		// The two hex digits from index 4 of the core colour grow from elevation 0 to elevation
		// 60, so the sun whitens as it climbs.
		assertTrue(Integer.parseInt(filter.sunCoreColoring(60).substring(4), 16) > Integer.parseInt(filter.sunCoreColoring(0).substring(4), 16));
		// The green digits of the halo are higher at 60 degrees than at -2, which shifts the halo
		// from red toward yellow.
		assertTrue(Integer.parseInt(filter.sunHaloColoring(60).substring(2, 4), 16) > Integer.parseInt(filter.sunHaloColoring(-2).substring(2, 4), 16));
		// With -20 in the first argument, where the daytime call below has 40, the moon is fully
		// opaque at alpha 255.
		assertEquals(255, filter.moonAlphaIndex(-20, 0, 50, 30, 180, 50));
		assertTrue(filter.moonAlphaIndex(40, 180, 50, 30, 90, 50) < 128);
	}
}
