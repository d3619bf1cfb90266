package com.dalrino.livewallpaperearth;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The sun's position by NOAA's solar position equations (the ones of its solar calculator).
 * getSunPosition returns the azimuth and keeps the other results for the getters that follow
 * it, like DataFetcher keeps its fields. Longitude is east positive.
 */
public class SunCalc {

	private static double elevation = 0;
	private static double apparentElevation = 0;
	private static double sunRA = 0;
	private static double sunDec = 0;
	private static String sunRiseTime = "";
	private static String sunSetTime = "";
	// The day and place sunRiseTime and sunSetTime were worked out for.
	private static long riseSetDay = Long.MIN_VALUE;
	private static double riseSetLongitude, riseSetLatitude;

	/**
	 * A null date means now. A pressure that is not above 0 (the engine's -1) or a temperature
	 * that is not below 999 means unknown: the refraction is then that of a standard atmosphere
	 * (1010 hPa, 10 degrees C).
	 */
	public static double getSunPosition(Date date, double longitude, double latitude, double pressure, double temperature)
	{
		long millis = (date == null) ? System.currentTimeMillis() : date.getTime();
		double jc = julianCentury(millis);
		double[] sun = sunCoordinates(jc);
		double dec = sun[1];
		double eqTime = sun[2];
		sunRA = sun[0];
		sunDec = dec;

		// true solar time in minutes, then the hour angle
		double minutesOfDay = ((millis % 86400000L) + 86400000L) % 86400000L / 60000.0;
		double trueSolarTime = mod(minutesOfDay + eqTime + 4.0 * longitude, 1440.0);
		double hourAngle = trueSolarTime / 4.0 - 180.0;

		double lat = Math.toRadians(latitude);
		double d = Math.toRadians(dec);
		double cosZenith = Math.sin(lat) * Math.sin(d) + Math.cos(lat) * Math.cos(d) * Math.cos(Math.toRadians(hourAngle));
		double zenith = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosZenith))));
		elevation = 90.0 - zenith;

		double cosAz = ((Math.sin(lat) * Math.cos(Math.toRadians(zenith))) - Math.sin(d)) / (Math.cos(lat) * Math.sin(Math.toRadians(zenith)));
		double az = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosAz))));
		double azimuth = (hourAngle > 0) ? mod(az + 180.0, 360.0) : mod(540.0 - az, 360.0);

		if(!(pressure > 0))
			pressure = 1010;
		if(!(temperature < 999))
			temperature = 10;
		apparentElevation = elevation + refraction(elevation) * (pressure / 1010.0) * (283.0 / (273.0 + temperature));

		riseAndSet(millis, longitude, latitude);
		return azimuth;
	}

	// Sunrise and sunset of the place's own (mean solar) day that holds the instant, worked out
	// again only when the day or the place changes, not on every frame.
	private static void riseAndSet(long millis, double longitude, double latitude)
	{
		long day = (long) Math.floor((millis + longitude * 240000.0) / 86400000.0);
		if(day == riseSetDay && longitude == riseSetLongitude && latitude == riseSetLatitude)
			return;
		riseSetDay = day;
		riseSetLongitude = longitude;
		riseSetLatitude = latitude;
		sunRiseTime = riseOrSet(day * 86400000L, longitude, latitude, -1);
		sunSetTime = riseOrSet(day * 86400000L, longitude, latitude, 1);
	}

	// The sun's position is taken first at solar noon, then again at the event found, as NOAA's
	// calculator does. "" where the sun stays up or down all day.
	private static String riseOrSet(long utcMidnight, double longitude, double latitude, int side)
	{
		double minutes = 720.0 - 4.0 * longitude;
		double lat = Math.toRadians(latitude);
		for(int pass = 0; pass < 3; pass++)
		{
			double[] sun = sunCoordinates(julianCentury(utcMidnight + (long) (minutes * 60000.0)));
			double d = Math.toRadians(sun[1]);
			double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(d)) - Math.tan(lat) * Math.tan(d);
			if(!(cosHa >= -1 && cosHa <= 1))
				return "";
			minutes = 720.0 - 4.0 * longitude - sun[2] + side * 4.0 * Math.toDegrees(Math.acos(cosHa));
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date(utcMidnight + Math.round(minutes * 60000.0)));
	}

	private static double julianCentury(long millis)
	{
		double jd = millis / 86400000.0 + 2440587.5;
		return (jd - 2451545.0) / 36525.0;
	}

	// Right ascension and declination in degrees, and the equation of time in minutes.
	private static double[] sunCoordinates(double jc)
	{
		double meanLong = mod(280.46646 + jc * (36000.76983 + jc * 0.0003032), 360.0);
		double meanAnom = 357.52911 + jc * (35999.05029 - 0.0001537 * jc);
		double ecc = 0.016708634 - jc * (0.000042037 + 0.0000001267 * jc);
		double m = Math.toRadians(meanAnom);
		double center = Math.sin(m) * (1.914602 - jc * (0.004817 + 0.000014 * jc)) + Math.sin(2 * m) * (0.019993 - 0.000101 * jc)
				+ Math.sin(3 * m) * 0.000289;
		double omega = Math.toRadians(125.04 - 1934.136 * jc);
		double appLong = Math.toRadians(meanLong + center - 0.00569 - 0.00478 * Math.sin(omega));
		double meanObliq = 23.0 + (26.0 + (21.448 - jc * (46.815 + jc * (0.00059 - jc * 0.001813))) / 60.0) / 60.0;
		double obliq = Math.toRadians(meanObliq + 0.00256 * Math.cos(omega));

		double ra = mod(Math.toDegrees(Math.atan2(Math.cos(obliq) * Math.sin(appLong), Math.cos(appLong))), 360.0);
		double dec = Math.toDegrees(Math.asin(Math.sin(obliq) * Math.sin(appLong)));

		double y = Math.tan(obliq / 2) * Math.tan(obliq / 2);
		double l0 = Math.toRadians(meanLong);
		double eqTime = 4.0 * Math.toDegrees(y * Math.sin(2 * l0) - 2 * ecc * Math.sin(m) + 4 * ecc * y * Math.sin(m) * Math.cos(2 * l0)
				- 0.5 * y * y * Math.sin(4 * l0) - 1.25 * ecc * ecc * Math.sin(2 * m));
		return new double[] { ra, dec, eqTime };
	}

	// NOAA's approximate atmospheric refraction, in degrees.
	private static double refraction(double elev)
	{
		if(elev > 85.0)
			return 0;
		double te = Math.tan(Math.toRadians(elev));
		double arcsec;
		if(elev > 5.0)
			arcsec = 58.1 / te - 0.07 / (te * te * te) + 0.000086 / Math.pow(te, 5);
		else if(elev > -0.575)
			arcsec = 1735.0 + elev * (-518.2 + elev * (103.4 + elev * (-12.79 + elev * 0.711)));
		else
			arcsec = -20.772 / te;
		return arcsec / 3600.0;
	}

	static double mod(double value, double base)
	{
		return ((value % base) + base) % base;
	}

	public static double getElevation()
	{
		return elevation;
	}

	public static double getApparentElevation()
	{
		return apparentElevation;
	}

	public static double getSunRA()
	{
		return sunRA;
	}

	public static double getSunDec()
	{
		return sunDec;
	}

	public static String getSunRiseTime()
	{
		return sunRiseTime;
	}

	public static String getSunSetTime()
	{
		return sunSetTime;
	}
}
