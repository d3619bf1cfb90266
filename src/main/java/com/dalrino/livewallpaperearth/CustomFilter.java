package com.dalrino.livewallpaperearth;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;

/**
 * The light of the scene by the sun's elevation: full daylight, dimmer and bluer through the
 * twilights (0, -6, -12 and -18 degrees) down to night, duller under rain and snow, bright while
 * a lightning flash is on. Colours are six hex digits RRGGBB for the engine to put the alpha in
 * front.
 */
public class CustomFilter {

	// Day stages: 0 night, 1 astronomical, 2 nautical and 3 civil twilight, 4 low sun, 5 day.
	private int dayStage = 5;

	public ColorFilter ambientLighting(double sunElevation, int rainType, int snowType, boolean isLightning)
	{
		dayStage = stageOf(sunElevation);
		if(isLightning)
			return new LightingColorFilter(Color.rgb(255, 255, 255), Color.rgb(90, 90, 110));

		// 0 at -18 degrees and below, 1 at 6 degrees and above
		double light = clamp((sunElevation + 18.0) / 24.0);
		double dull = 1.0;
		if(rainType >= 0)
			dull -= 0.06 * (rainType + 1);
		if(snowType >= 0)
			dull -= 0.05 * (snowType + 1);

		int r = (int) ((35 + 220 * light) * dull);
		int g = (int) ((40 + 215 * light) * dull);
		int b = (int) ((75 + 180 * light) * Math.min(1.0, dull + 0.1));
		return new LightingColorFilter(Color.rgb(r, g, b), 0);
	}

	// The sun's core turns orange-red as it nears the horizon.
	public ColorFilter sunCoreLighting(double elevation)
	{
		double high = clamp(elevation / 18.0);
		return new LightingColorFilter(Color.rgb(255, (int) (150 + 105 * high), (int) (80 + 175 * high)), 0);
	}

	// The moon is bright white at night and a washed-out blue-white by day.
	public ColorFilter moonCoreLighting(double elevation)
	{
		double day = clamp((elevation + 6.0) / 12.0);
		return new LightingColorFilter(Color.rgb((int) (255 - 45 * day), (int) (255 - 35 * day), 255), 0);
	}

	public String sunHaloColoring(double elevation)
	{
		return blend(elevation, 255, 90, 40, 255, 250, 225);
	}

	public String sunCoreColoring(double elevation)
	{
		return blend(elevation, 255, 130, 60, 255, 255, 240);
	}

	/**
	 * The moon's alpha: faint while the sun is up, rising through the twilights to full at night.
	 */
	public int moonAlphaIndex(double sunElevation, double sunAzimuth, float sunRadius, double moonElevation, double moonAzimuth, int moonHalfWidth)
	{
		double dark = clamp((6.0 - sunElevation) / 18.0);
		return (int) (70 + 185 * dark);
	}

	/**
	 * The stage of the last elevation given to ambientLighting: below 4 from dusk to dawn.
	 */
	public int getDayStage()
	{
		return dayStage;
	}

	private static int stageOf(double elevation)
	{
		if(elevation >= 6)
			return 5;
		if(elevation >= 0)
			return 4;
		if(elevation >= -6)
			return 3;
		if(elevation >= -12)
			return 2;
		if(elevation >= -18)
			return 1;
		return 0;
	}

	// From the horizon colour at 0 degrees and below to the high colour at 30 degrees and above.
	private static String blend(double elevation, int r0, int g0, int b0, int r1, int g1, int b1)
	{
		double t = clamp(elevation / 30.0);
		return String.format("%02X%02X%02X", (int) (r0 + (r1 - r0) * t), (int) (g0 + (g1 - g0) * t), (int) (b0 + (b1 - b0) * t));
	}

	private static double clamp(double value)
	{
		return Math.max(0.0, Math.min(1.0, value));
	}
}
