package com.dalrino.livewallpaperearth;

import java.util.Date;

/**
 * The moon's position from the main periodic terms of its longitude, latitude and distance
 * (the low-precision lunar theory), turned into azimuth and elevation for the place. Its lit
 * share comes from its elongation from the sun whose right ascension and declination are given.
 * Longitude is east positive; the hemisphere plays no part in the sky position.
 */
public class MoonCalc {

	private static final double EARTH_RADIUS_KM = 6378.14;
	private static final double SUN_DISTANCE_KM = 149598000.0;

	private static double moonElevation = 0;
	private static double moonLux = 0;
	private static boolean wax = false;

	/**
	 * A null date means now. Returns the azimuth in degrees clockwise from north.
	 */
	public static double calculateMoonPosition(Date date, double longitude, double latitude, String hemisphere, double sunRA, double sunDec)
	{
		long millis = (date == null) ? System.currentTimeMillis() : date.getTime();
		double d = millis / 86400000.0 + 2440587.5 - 2451545.0;
		double t = d / 36525.0;

		double meanLong = 218.3164477 + 481267.88123421 * t;
		double elong = Math.toRadians(297.8501921 + 445267.1114034 * t);
		double sunAnom = Math.toRadians(357.5291092 + 35999.0502909 * t);
		double anom = Math.toRadians(134.9633964 + 477198.8675055 * t);
		double arg = Math.toRadians(93.2720950 + 483202.0175233 * t);

		double lambda = Math.toRadians(meanLong + 6.288774 * Math.sin(anom) + 1.274027 * Math.sin(2 * elong - anom)
				+ 0.658314 * Math.sin(2 * elong) + 0.213618 * Math.sin(2 * anom) - 0.185116 * Math.sin(sunAnom)
				- 0.114332 * Math.sin(2 * arg));
		double beta = Math.toRadians(5.128122 * Math.sin(arg) + 0.280602 * Math.sin(anom + arg) + 0.277693 * Math.sin(anom - arg)
				+ 0.173237 * Math.sin(2 * elong - arg));
		double distance = 385000.56 - 20905.355 * Math.cos(anom) - 3699.111 * Math.cos(2 * elong - anom)
				- 2955.968 * Math.cos(2 * elong);

		double eps = Math.toRadians(23.439291 - 0.0130042 * t);
		double ra = Math.atan2(Math.sin(lambda) * Math.cos(eps) - Math.tan(beta) * Math.sin(eps), Math.cos(lambda));
		double dec = Math.asin(Math.sin(beta) * Math.cos(eps) + Math.cos(beta) * Math.sin(eps) * Math.sin(lambda));

		// local sidereal time, then the hour angle
		double lst = Math.toRadians(SunCalc.mod(280.46061837 + 360.98564736629 * d + longitude, 360.0));
		double h = lst - ra;
		double lat = Math.toRadians(latitude);
		double elev = Math.asin(Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(h));
		// seen from the surface, not the earth's centre
		elev -= Math.asin(EARTH_RADIUS_KM / distance) * Math.cos(elev);
		moonElevation = Math.toDegrees(elev);
		double azimuth = SunCalc.mod(Math.toDegrees(Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(lat) - Math.tan(dec) * Math.cos(lat))) + 180.0, 360.0);

		// elongation from the sun, the phase angle, and the lit share of the disc
		double sra = Math.toRadians(sunRA);
		double sdec = Math.toRadians(sunDec);
		double psi = Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(sdec) * Math.sin(dec) + Math.cos(sdec) * Math.cos(dec) * Math.cos(sra - ra))));
		double phase = Math.atan2(SUN_DISTANCE_KM * Math.sin(psi), distance - SUN_DISTANCE_KM * Math.cos(psi));
		moonLux = (1.0 + Math.cos(phase)) / 2.0 * 100.0;
		// waxing while the moon is east of the sun, less than half a circle ahead
		wax = SunCalc.mod(Math.toDegrees(ra) - sunRA, 360.0) < 180.0;

		return azimuth;
	}

	public static double getMoonElevation()
	{
		return moonElevation;
	}

	public static double getMoonLux()
	{
		return moonLux;
	}

	public static boolean getWax()
	{
		return wax;
	}
}
