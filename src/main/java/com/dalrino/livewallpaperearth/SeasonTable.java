package com.dalrino.livewallpaperearth;

import java.util.Calendar;

/**
 * Meteorological seasons by month: in the north March to May is spring, June to August summer,
 * September to November autumn ("Authum", the engine's spelling) and December to February
 * winter. The south has the opposite season.
 */
public class SeasonTable {

	private static final String[] NORTH = {
		"Winter", "Winter", "Spring", "Spring", "Spring", "Summer",
		"Summer", "Summer", "Authum", "Authum", "Authum", "Winter"
	};

	public static String getCurrentSeason(String hemisphere)
	{
		int month = Calendar.getInstance().get(Calendar.MONTH);
		if("South".equals(hemisphere))
			month = (month + 6) % 12;
		return NORTH[month];
	}
}
