package com.dalrino.livewallpaperearth;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Number formats shared by the engine and DataFetcher. The UK form (fixed decimals, '.' as the
 * separator, no grouping) is the one URLs, the cache and the parsers read back; the locale form
 * is for the info line.
 */
public class UnitUtil {

	public static String formatUKString(double value, int decimals)
	{
		DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.UK));
		df.setMinimumFractionDigits(decimals);
		df.setMaximumFractionDigits(decimals);
		df.setGroupingUsed(false);
		return df.format(value);
	}

	/**
	 * A value that is not a number throws NumberFormatException.
	 */
	public static String formatUKString(String value, int decimals)
	{
		return formatUKString(Double.parseDouble(value.trim()), decimals);
	}

	public static String formatLocaleString(double value, int decimals)
	{
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
		nf.setMinimumFractionDigits(decimals);
		nf.setMaximumFractionDigits(decimals);
		return nf.format(value);
	}

	/**
	 * Reads a number written with '.' as the separator. Anything else, null included, gives NaN,
	 * which SunCalc takes as an unknown reading.
	 */
	public static double strToDouble(String value)
	{
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/**
	 * The device zone's offset from UTC now, in whole hours.
	 */
	public static int getCurrentTimezoneOffset()
	{
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
	}
}
