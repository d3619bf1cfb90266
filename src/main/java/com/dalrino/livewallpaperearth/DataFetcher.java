package com.dalrino.livewallpaperearth;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every field is static and shared by all callers and by the worker
 * threads that the read* methods start.
 */
public class DataFetcher {

	/**
	 * Sunrise and sunset as UTC "yyyy-MM-dd'T'HH:mm:ss" text from millsecToDate after an API
	 * parse, or as text stored on the cache server after a cache read.
	 */
	public static String sunRiseTime = "";
	public static String sunSetTime = "";
	/**
	 * Numeric condition code kept as text; the empty string means none has arrived yet, which
	 * getWeatherid checks before parsing it.
	 */
	public static String weatherid = "";
	public static String weatherstate = "";
	public static String weathername = "";
	public static String cloudiness = "";
	public static String temperature = "";
	public static String temperature_min = "";
	public static String temperature_max = "";
	public static String pressure = "";
	public static String humidity = "";
	/**
	 * Wind speed and bearing start as "2.6" and "W", so their getters return these values until
	 * the first parse or cache read replaces them.
	 */
	public static String wind_speed = "2.6";
	public static String wind_bearing = "W";
	public static String wind_bearing_begin = "";
	public static String wind_bearing_end = "";
	/**
	 * Filled from the API's "id" or the cache's "cityID"; readWeatherFeedHistory starts no thread
	 * while it is empty.
	 */
	public static String cityID = "";
	/**
	 * The "dt" value, in seconds, of the first forecast entry; readWeatherFeedHistory turns it
	 * into the start of the history request.
	 */
	public static String firstForecastHr = "";
	
	// Base addresses of the weather API and of the weather cache server's scripts.
	public static String weatherApiUrl = "http://api.openweathermap.org/data/2.5/";
	public static String weatherCacheUrl = "http://weather-cache.example/weather/";
	
	/**
	 * Message from the most recent cache call: empty on success, "Communication error", "Parsing
	 * error", or the server's own reply text.
	 */
	private static String errorMsg;
	
	/**
	 * Both start at -1 until setLocation runs; every API and cache request sends them as text
	 * built by UnitUtil.formatUKString with 12 as its second argument.
	 */
	private static double lat = -1, longt = -1;	
	/**
	 * Raised by the parsers or by a fresh cache hit, and lowered by the matching consume method or
	 * at the start of a new parse.
	 */
	private static boolean dataAvailable = false, dataHourlyAvailable = false, dataHistoryAvailable = false;
	private static String country = "";
	private static String[] weathers = null;
	/**
	 * "-1.0" cannot be parsed as a long, but the staleness checks parse these only after a cache
	 * read returned true, and that happens only once a row has set them to a number.
	 */
	private static String lastUpdate = "-1.0", lastUpdateHistory = "-1.0", lastUpdateHourly = "-1.0";
	private static String hemisphere = "";
	/**
	 * 1, 0 or -1 as set by setLocation, and -1 before it is called.
	 */
	private static int isSeasonal = -1;
	/**
	 * Row ids taken from cache reads; saveWeatherFeed sends WfId back with each save.
	 */
	private static long WfId = -1;
	private static ArrayList<Long> HdId = null, HistId = null;
	/**
	 * The five hourly lists are parallel: index i in each describes the same forecast slot, and a
	 * parse keeps at most six slots.
	 */
	public static ArrayList<String> weatheridHourly = null;
	public static ArrayList<String> weatherstateHourly = null;
	public static ArrayList<String> weathernameHourly = null;
	public static ArrayList<String> weathericonHourly = null;
	public static ArrayList<String> weatherhourHourly = null;
	
	/**
	 * The eight history lists are parallel, one entry per local hour; readAndParseJSONHistory pads
	 * the lists so they stay the same length.
	 */
	public static ArrayList<String> weatherHistoryid = null;
	public static ArrayList<String> weatherHistoryName = null;
	public static ArrayList<String> windHistorySpeed = null;
	public static ArrayList<String> windHistoryDirection = null;
	public static ArrayList<String> cloudHistoryCount = null;
	public static ArrayList<String> tempHistoryLow = null;
	public static ArrayList<String> tempHistoryAvg = null;
	public static ArrayList<String> tempHistoryHigh = null;
	
	/**
	 * Starts the current-weather and forecast threads, then builds the condition-name table on the
	 * calling thread while they run. It must run before getWeatherid or getWeathername(String),
	 * because those read weathers.length without a null check.
	 */
	public static void runFetech()
	{
		readWeatherFeed(); // Base Weather Code
		readWeatherFeed3Hourly();
		
		// The table is built once; later calls skip it because weathers is no longer null.
		if(weathers == null) // Implementation of weather code in english as in openweathermap.org website
		{
			// With 963 slots the highest usable code is 962; codes not listed below stay null.
			weathers = new String[963];
			//Thunderstorm
			weathers[200] = "thunderstorm with light rain";
			weathers[201] = "thunderstorm with rain";
			weathers[202] = "thunderstorm with heavy rain";
			weathers[210] = "light thunderstorm";
			weathers[211] = "thunderstorm";
			weathers[212] = "heavy thunderstorm";
			weathers[221] = "ragged thunderstorm";
			weathers[230] = "thunderstorm with light drizzle";
			weathers[231] = "thunderstorm with drizzle";
			weathers[232] = "thunderstorm with heavy drizzle";
			//Drizzle
			weathers[300] = "light intensity drizzle";
			weathers[301] = "drizzle";
			weathers[302] = "heavy intensity drizzle";
			weathers[310] = "light intensity drizzle rain";
			weathers[311] = "drizzle rain";
			weathers[312] = "heavy intensity drizzle rain";
			weathers[313] = "shower rain and drizzle";
			weathers[314] = "heavy shower rain and drizzle";
			weathers[321] = "shower drizzle";
			//Rain
			weathers[500] = "light rain";
			weathers[501] = "moderate rain";
			weathers[502] = "heavy intensity rain";
			weathers[503] = "very heavy rain";
			weathers[504] = "extreme rain";
			weathers[511] = "freezing rain";
			weathers[520] = "light intensity shower rain";
			weathers[521] = "shower rain";
			weathers[522] = "heavy intensity shower rain";
			weathers[531] = "ragged shower rain";
			//Snow
			weathers[600] = "light snow";
			weathers[601] = "snow";
			weathers[602] = "heavy snow";
			weathers[611] = "sleet";
			weathers[612] = "shower sleet";
			weathers[615] = "light rain and snow";
			weathers[616] = "rain and snow";
			weathers[620] = "light shower snow";
			weathers[621] = "shower snow";
			weathers[622] = "heavy shower snow";
			//Mist, Smoke, Haze, etc
			weathers[701] = "mist";
			weathers[711] = "smoke";
			weathers[721] = "haze";
			weathers[731] = "Sand/Dust Whirls";
			weathers[741] = "Fog";
			weathers[751] = "sand";
			weathers[761] = "dust";
			weathers[762] = "VOLCANIC ASH";
			weathers[771] = "SQUALLS";
			weathers[781] = "TORNADO";
			//Cloud Cover
			weathers[800] = "sky is clear";
			weathers[801] = "few clouds";
			weathers[802] = "scattered clouds";
			weathers[803] = "broken clouds";
			weathers[804] = "overcast clouds";
			//Extreme	
			weathers[900] = "tornado";
			weathers[901] = "tropical storm";
			weathers[902] = "hurricane";
			weathers[903] = "cold";
			weathers[904] = "hot";
			weathers[905] = "windy";
			weathers[906] = "hail";
			//Additional
			weathers[950] = "Setting";
			weathers[951] = "Calm";
			weathers[952] = "Light breeze";
			weathers[953] = "Gentle Breeze";
			weathers[954] = "Moderate breeze";
			weathers[955] = "Fresh Breeze";
			weathers[956] = "Strong breeze";
			weathers[957] = "High wind, near gale";
			weathers[958] = "Gale";
			weathers[959] = "Severe Gale";
			weathers[960] = "Storm";
			weathers[961] = "Violent Storm";
			weathers[962] = "Hurricane";
		}
	}
	
	/**
	 * After an API parse this holds the API's "dt" in seconds; after a cache read it holds the
	 * millisecond time at which that row was saved.
	 */
	public static String getLastupdate()
	{
		return lastUpdate;
	}
	
	public static String getSunRise()
	{
		return sunRiseTime;
	}
	
	public static String getSunSet()
	{
		return sunSetTime;
	}
	
	/**
	 * Returns "code:name", for example "800:sky is clear" when weatherid is "800". It returns null
	 * while weatherid is empty or the code falls outside the table; a code in range whose slot was
	 * never filled gives "code:null".
	 */
	public static String getWeatherid()
	{
		String tStr = null;
		if(!"".equals(weatherid))
		{
			int id = Integer.parseInt(weatherid);
			if(id >= 0 && id < weathers.length)
				tStr =  weatherid + ":" + weathers[id];
		}
		return tStr;
	}
	
	public static String getWeatherstate()
	{
		return weatherstate;
	}
	
	public static String getWeathername()
	{
		return weathername;
	}
	
	/**
	 * Accepts either a bare code or the "code:name" form made by getWeatherid; "500:light rain"
	 * splits to "500" and looks up "light rain". Null or empty input falls back to the current
	 * weathername. The part before any colon must parse as an int, or Integer.parseInt throws.
	 */
	public static String getWeathername(String wid)
	{
		String name = "";
		if(wid != null)
		{
			if(!wid.equals(""))
			{
				if(wid.contains(":"))
				{
					String[] data = wid.split(":");
					name = weatherNameForId(Integer.parseInt(data[0]));
				}
				else
					name = weatherNameForId(Integer.parseInt(wid));
			}
			else
				name = weathername;
		}
		else
			name = weathername;
		
		return name;
	}
	
	/**
	 * Codes outside 0..962 fall back to the current weathername instead of indexing past the
	 * table.
	 */
	private static String weatherNameForId(int id)
	{
		if(id >= 0 && id < weathers.length)
			return weathers[id];
		return weathername;
	}
	
	public static ArrayList<String> getWeatherIconHourly()
	{
		return weathericonHourly;
	}
	
	public static ArrayList<String> getWeatherHourHourly()
	{
		return weatherhourHourly;
	}
	
	public static ArrayList<String> getWeatherIdHistory()
	{
		return weatherHistoryid;
	}
	
	public static ArrayList<String> getWindSHistory()
	{
		return windHistorySpeed;
	}
	
	public static ArrayList<String> getWindDHistory()
	{
		return windHistoryDirection;
	}
	
	public static ArrayList<String> getCloudHistory()
	{
		return cloudHistoryCount;
	}
	
	public static ArrayList<String> getTempAHistory()
	{
		return tempHistoryAvg;
	}
	
	public static ArrayList<String> getTempLHistory()
	{
		return tempHistoryLow;
	}
	
	public static ArrayList<String> getTempHHistory()
	{
		return tempHistoryHigh;
	}
	
	public static String getTemperature()
	{
		return temperature;
	}
	
	public static String getTemperature_min()
	{
		return temperature_min;
	}
	
	public static String getTemperature_max()
	{
		return temperature_max;
	}
	
	public static String getPressure()
	{
		return pressure;
	}
	
	public static String getHumidity()
	{
		return humidity;
	}
	
	public static String getWind_speed()
	{
		return wind_speed;
	}
	
	public static String getWind_bearing()
	{
		return wind_bearing;
	}
	
	public static String getWind_bearing_begin()
	{
		return wind_bearing_begin;
	}
	
	public static String getWind_bearing_end()
	{
		return wind_bearing_end;
	}
	
	public static String getCloudiness()
	{
		return cloudiness;
	}
	
	public static String getCountry()
	{
		return country;
	}
	
	/**
	 * Stores the position and sets isSeasonal from the latitude band. Latitudes from 23.44 to
	 * 66.56 on either side give 1, latitudes above 66.56 give -1, and all the others give 0. For
	 * example, 45 and -45 give 1, 70 gives -1, and 10 and -70 both give 0.
	 */
	public static void setLocation(double clat, double clongt)
	{
		lat = clat;
		longt = clongt;
		
		// Latitudes between a tropic and its polar circle are seasonal
		if(lat >= 23.439444444444444 && lat <= 66.56083333333333)
			isSeasonal = 1;
		else if(lat <= -23.439444444444444 && lat >= -66.56083333333333)
			isSeasonal = 1;
		else if(!(lat < 23.439444444444444) && !(lat < -66.56083333333333))
			isSeasonal = -1;
		else
			isSeasonal = 0;
	}
	
	public static double getLat()
	{
		return lat;
	}
	
	public static double getLong()
	{
		return longt;
	}
	
	public static int seasonState()
	{
		return isSeasonal;
	}
	
	/**
	 * Latitude 0 counts as North; before setLocation, lat is -1, so the answer is South.
	 */
	public static String getHemisphere()
	{
		hemisphere = "";
		if(lat >= 0)
			hemisphere="North";
		else
			hemisphere="South";
		
		return hemisphere;
	}
	
	/**
	 * Runs the whole current-weather refresh on a new thread and returns at once; results arrive
	 * later through the static fields and dataAvailable.
	 */
	public static void readWeatherFeed() {
		Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
            	boolean res = false, isStale = true;
            	// The cache server is asked first; a cached row counts only if it was saved less
            	// than 30 minutes ago.
            	if(getWeatherFeed())
            	{
            		res = true;
            		long currT = System.currentTimeMillis();
					long storedT = Long.parseLong(lastUpdate);    		
					// 30 * 60 * 1000 is 1,800,000 ms, so a row saved 20 minutes ago (1,200,000 ms)
					// is fresh, while one saved exactly 30 minutes ago is stale.
					isStale = currT - storedT >= 30 * 60 * 1000; //30 mins
            	}
            	if(res && !isStale)
            		dataAvailable = true;
            	else
            	{
            		// Up to three attempts against the API; each exception uses up one attempt.
            		int c = 3;
            		while(c > 0)
            		{
            			HttpURLConnection conn = null;
            			try {
		                	// Requests metric units and JSON for the current coordinates.
		                	URL url = new URL(weatherApiUrl + "weather?lat=" + UnitUtil.formatUKString(lat, 12) + "&lon=" + UnitUtil.formatUKString(longt, 12) + "&units=metric&mode=json&APPID=YOUR_APP_ID");
		                    conn = (HttpURLConnection) url.openConnection();
		                    // The read timeout is 10 s and the connect timeout is 15 s, so one
		                    // failed attempt can block the thread for about that long before the
		                    // next try.
		                    conn.setReadTimeout(10000 /* milliseconds */);
		                    conn.setConnectTimeout(15000 /* milliseconds */);
		                    conn.setRequestMethod("GET");
		                    conn.setDoInput(true);        
		                    conn.connect();
		                    InputStream stream = conn.getInputStream();
		                    // Convert the InputStream into a string
		                    String data = convertStreamToString(stream);
		                    // readAndParseJSON catches its own exceptions, so a malformed body
		                    // does not use up a retry; only connection and stream failures do.
		                    readAndParseJSON(data);
		                    stream.close();		                    
		                    res = true;
		                    // Setting c to 0 ends the while loop after the first success.
		                    c = 0; // Success exit the loop 
            			} catch (Exception e) {
            				e.printStackTrace();
            				c--;
            			} finally {
            				// Runs on success and failure alike, so every attempt releases its
            				// connection.
            				if(conn != null)
            					conn.disconnect();
            			}
            		}
            		// Pushes the freshly parsed fields to the cache so the next refresh within 30
            		// minutes can skip the API.
            		if(res) // This will storing Weather feed from online
            			saveWeatherFeed();
            	}
            }
    	});		
		thread.start();
    }
	
	/**
	 * Same cache-then-API scheme as readWeatherFeed, for the forecast list, with results in the
	 * hourly lists and dataHourlyAvailable.
	 */
	public static void readWeatherFeed3Hourly() {
		Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
            	boolean res = false, isStale = true;
            	// getWeatherHourly replaces all five hourly lists even when the cache returns no
            	// rows.
            	if(getWeatherHourly())
            	{
            		res = true;
					long currT = System.currentTimeMillis();
					long storedT = Long.parseLong(lastUpdateHourly);    		
					isStale = currT - storedT >= 30 * 60 * 1000; //30 mins
            	}
            	
            	// As in readWeatherFeed, a fresh cache raises dataHourlyAvailable.
            	if(!res || isStale)
            	{
            		// Three attempts, with the same timeouts and exit rule as readWeatherFeed.
            		int c = 3;
            		while(c > 0)
            		{
            			HttpURLConnection conn = null;
            			try {
		                	URL url = new URL(weatherApiUrl + "forecast?lat=" + UnitUtil.formatUKString(lat, 12) + "&lon=" + UnitUtil.formatUKString(longt, 12) + "&units=metric&mode=json&APPID=YOUR_APP_ID");
		                    conn = (HttpURLConnection) url.openConnection();
		                    conn.setReadTimeout(10000 /* milliseconds */);
		                    conn.setConnectTimeout(15000 /* milliseconds */);
		                    conn.setRequestMethod("GET");
		                    conn.setDoInput(true);        
		                    conn.connect();
		                    InputStream stream = conn.getInputStream();
		                    String data = convertStreamToString(stream);
		                    // Keeps at most six forecast entries and records firstForecastHr,
		                    // which the history request needs later.
		                    readAndParseJSONHourly(data);
		                    stream.close();
		                    res = true;
		                    c = 0; // Success exit the loop 
            			} catch (Exception e) {
            				e.printStackTrace();
            				c--;
            			} finally {
            				if(conn != null)
            					conn.disconnect();
            			}
            		}
            		// saveWeatherHourly posts one cache row per kept forecast slot.
            		if(res)
            			saveWeatherHourly();
            	}
            	else
            		dataHourlyAvailable = true;
            }
    	});		
		thread.start();
    }
	
/**
 * Refreshes 24 hours of history on a new thread; it depends on cityID from an earlier
 * current-weather parse or cache read, and runFetech does not call it.
 */
public static void readWeatherFeedHistory() {
	// Without a city id the history request cannot be formed, so no thread is started at all.
	if(cityID != null && !cityID.equals(""))
	{
		Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
            	// Staleness uses lastUpdateHistory with the same 30-minute rule as the other two
            	// feeds.
            	boolean res = false, isStale = true;
            	if(getWeatherHistory())
            	{
            		res = true;
            		long currT = System.currentTimeMillis();
					long storedT = Long.parseLong(lastUpdateHistory);    		
					isStale = currT - storedT >= 30 * 60 * 1000; //30 mins
            	}
            	
            	if(!res || isStale)
            	{
            		int c = 3;
            		while(c > 0)
            		{
            			HttpURLConnection conn = null;
            			try {
                			// Turns the first forecast time into the UTC instant of local midnight
                			// on that day and divides by 1000, because the API takes start in
                			// seconds.
                			long starthour = getLocalFirstHrMillsec(firstForecastHr) / 1000;
                			
		                	// Asks for 24 hourly records starting at that midnight for the stored
		                	// city id.
		                	URL url = new URL(weatherApiUrl + "history/city?id=" + cityID + "&type=hour&start=" + starthour + "&cnt=24&units=metric&APPID=YOUR_APP_ID");
		                    conn = (HttpURLConnection) url.openConnection();
		                    conn.setReadTimeout(10000 /* milliseconds */);
		                    conn.setConnectTimeout(15000 /* milliseconds */);
		                    conn.setRequestMethod("GET");
		                    conn.setDoInput(true);        
		                    conn.connect();
		                    InputStream stream = conn.getInputStream();
		                    String data = convertStreamToString(stream);  
		                    // The history parse also pads with the hourly forecast lists, so a
		                    // forecast parse before this point gives a fuller result.
		                    readAndParseJSONHistory(data);
		                    stream.close();
		                    res = true;
		                    c = 0; // Success exit the loop 
            			} catch (Exception e) {
            				e.printStackTrace();
            				c--;
            			} finally {
            				if(conn != null)
            					conn.disconnect();
            			}
            		}
            		// saveWeatherHistory posts one cache row for each parsed history entry.
            		if(res)
            			saveWeatherHistory();
            	}
            	else
            		dataHistoryAvailable = true;
            }
    	});		
		thread.start();
	}
    }
	
	/**
	 * Despite its name, the input is in seconds: appending "000" makes milliseconds, so "0"
	 * formats as "1970-01-01T00:00:00". The formatter is set to UTC, so the output does not depend
	 * on the device zone.
	 */
	private static String millsecToDate(String milli)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(Long.parseLong(milli + "000"));
		
		return formatter.format(calendar.getTime());
	}
	
	/**
	 * Reads the UTC hour of day.
	 */
	private static int getHrFromMillsec(String milli)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Appending "000" turns seconds into milliseconds; for example "3600" is 3,600,000 ms,
		// which reads as hour 1 in UTC.
		calendar.setTimeInMillis(Long.parseLong(milli + "000"));
		
		return calendar.get(Calendar.HOUR_OF_DAY);
	}
	
	/**
	 * Returns the UTC time in milliseconds of local midnight on the local day that holds the given
	 * UTC second count. For example, with an offset of +5, a first hour of 03:00 UTC becomes 08:00
	 * local, is floored to 00:00, and returns 19:00 UTC of the previous day.
	 */
	private static long getLocalFirstHrMillsec(String Utcmilli)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(Long.parseLong(Utcmilli + "000"));
				
		// The offset is added to HOUR_OF_DAY, so it is treated as a whole number of hours.
		int tz = UnitUtil.getCurrentTimezoneOffset();
		
		// Shifting by the offset lets the UTC calendar fields stand for local wall time, so
		// clearing them below floors to local midnight.
		calendar.add(Calendar.HOUR_OF_DAY, tz);
		// Milliseconds are not cleared here; they are already zero because the input was whole
		// seconds followed by "000".
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		
		// Undoing the shift turns local midnight back into a UTC instant.
		calendar.add(Calendar.HOUR_OF_DAY, -tz);
		
		return calendar.getTimeInMillis();
	}
	
	/**
	 * The "\\A" delimiter matches only at the start of input, so the first token is the whole
	 * stream; an empty stream yields "". Scanner decodes with the platform default charset.
	 */
	static String convertStreamToString(InputStream is) {        
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
	}
	
	/**
	 * Parses one current-weather API reply into the static fields and raises dataAvailable; any
	 * exception is printed and ends the parse early.
	 */
	@SuppressLint("NewApi") 
	public static void readAndParseJSON(String in) {
		// Lowered first so that a reply failing before the country field leaves no data flagged.
		dataAvailable = false;
    	try {
    		// Reset so a reply without "dt" leaves the unparseable sentinel rather than the
    		// previous time.
    		lastUpdate = "-1.0";
            JSONObject reader = new JSONObject(in);
            cityID = reader.getString("id");
            
            // This is the API's time in seconds, whereas the cache saves lastUpdate in
            // milliseconds.
            lastUpdate = reader.getString("dt");
            
            JSONObject sys  = reader.getJSONObject("sys");
            
            // sunrise and sunset are second counts, stored here as UTC date-time text.
            sunRiseTime = millsecToDate(sys.getString("sunrise"));
            sunSetTime = millsecToDate(sys.getString("sunset"));
  
            country = sys.getString("country");
            // The flag is raised before the weather, main, clouds and wind blocks, so it stays
            // true if one of those later reads throws; the fields set before the failure keep
            // their new values.
            dataAvailable = true;
            JSONArray weather = reader.getJSONArray("weather");            
            // Each element overwrites the previous one, so the last entry of the weather array
            // wins.
            for (int i = 0; i < weather.length(); i++) {
            	JSONObject jsonObject = weather.getJSONObject(i);
            	weathername = jsonObject.getString("description");
            	weatherstate = jsonObject.getString("main");
            	weatherid = jsonObject.getString("id");
            }
            
            JSONObject temp  = reader.getJSONObject("main");
            temperature = temp.getString("temp");
            if(temperature != null)
            	temperature = UnitUtil.formatUKString(temperature, 2);
            else
            	temperature = "-";
            
            temperature_min = temp.getString("temp_min");
            if(temperature_min != null)
            	temperature_min = UnitUtil.formatUKString(temperature_min, 2);
            else
            	temperature_min = "-";
            
            temperature_max = temp.getString("temp_max");
            if(temperature_max != null)
            	temperature_max = UnitUtil.formatUKString(temperature_max, 2);
            else
            	temperature_max = "-";
            
            pressure = temp.getString("pressure");
            humidity = temp.getString("humidity");
            
            JSONObject clouds  = reader.getJSONObject("clouds");
            cloudiness = clouds.getString("all");
            if(cloudiness != null)
            	cloudiness = UnitUtil.formatUKString(cloudiness, 2);
            else
            	cloudiness = "-";
            
            JSONObject wind  = reader.getJSONObject("wind");
            wind_speed = wind.getString("speed");
            wind_bearing = wind.getString("deg");
            // optString returns "" when the variation bounds are absent, since the API does not
            // always include them.
            wind_bearing_begin = wind.optString("var_beg");
            wind_bearing_end = wind.optString("var_end");
            
            if(wind_speed != null)
            	wind_speed = UnitUtil.formatUKString(wind_speed, 2);
            else
            	wind_speed = "-";
            
            if(wind_bearing != null)
            	wind_bearing = UnitUtil.formatUKString(wind_bearing, 2);
            else
            	wind_bearing = "-";
            
        }
        catch (Exception e) {
            e.printStackTrace(); // For logcat
        }
    }
	
	
	
	/**
	 * Parses a forecast reply into the five hourly lists, keeping only the first six entries, and
	 * raises dataHourlyAvailable when the lists exist.
	 */
	@SuppressLint("NewApi") 
	public static void readAndParseJSONHourly(String in) {
		dataHourlyAvailable = false;
    	try {
 
            JSONObject reader = new JSONObject(in);
            JSONArray list = reader.getJSONArray("list");
            // The old lists are dropped only when the reply has entries, so an empty list keeps
            // the previous forecast.
            if(list.length() > 0)
            {
            	weathernameHourly = null;
            	weatherstateHourly = null;
            	weatheridHourly = null;
            	weatherhourHourly = null;
            	weathericonHourly = null;
            }
            for (int i = 0; i < list.length(); i++) {
            	
            	if(weathernameHourly == null)
            	{
            		weathernameHourly = new ArrayList<String>();
                	weatherstateHourly = new ArrayList<String>();
                	weatheridHourly = new ArrayList<String>();
                	weathericonHourly = new ArrayList<String>();
                	weatherhourHourly = new ArrayList<String>();
            	}
            	
            	// At six entries the loop breaks, so a 40-entry reply still gives six slots.
            	if(weathernameHourly.size() < 6) //Collects only 6 records for next 18 hours
            	{
	            	JSONObject listObject = list.getJSONObject(i);	            		            	
	            	// The first entry's time, in seconds, is stored for readWeatherFeedHistory.
	            	if(i == 0)
	            		firstForecastHr = listObject.getString("dt");
	            	
	            	// Appending "000" stores milliseconds as text, for example "1400000000"
	            	// becomes "1400000000000".
	            	weatherhourHourly.add(listObject.getString("dt") + "000");
	            	
	            	// This local variable shadows the weathers table field inside the loop; only
	            	// the first condition of each entry is read.
	            	JSONObject weathers = listObject.getJSONArray("weather").getJSONObject(0);
	            	weathernameHourly.add(weathers.getString("description"));
	            	weatherstateHourly.add(weathers.getString("main"));
	            	weatheridHourly.add(weathers.getString("id"));
	            	weathericonHourly.add(weathers.getString("icon"));
            	}
            	else
            		break;
            }
            // Null here means the reply had no entries and no earlier lists existed, so the flag
            // stays false.
            if(weathernameHourly != null)
            	dataHourlyAvailable = true;
        }
        catch (Exception e) {
            e.printStackTrace(); // For logcat
        }
    }
	
	/**
	 * Parses a history reply into one entry per local hour, then pads with forecast data up to 24
	 * entries and raises dataHistoryAvailable.
	 */
	@SuppressLint("NewApi") 
	public static void readAndParseJSONHistory(String in) {
		dataHistoryAvailable = false;
    	try {
 
            JSONObject reader = new JSONObject(in);
            JSONArray list = reader.getJSONArray("list");
            // As in the hourly parse, an empty reply keeps the existing lists.
            if(list.length() > 0)
            {
            	weatherHistoryid = null;
            	weatherHistoryName = null;
            	windHistorySpeed = null;
            	windHistoryDirection = null;
            	cloudHistoryCount = null;
            	tempHistoryLow = null;
            	tempHistoryAvg = null;
            	tempHistoryHigh = null;	
            }
            
            // lastHr starts at -1, which no real hour matches, so the first dated record is always
            // kept.
            long chgToHr = 0, lastHr = -1;
            for (int i = 0; i < list.length(); i++) {            	
            	
            	if(weatherHistoryid == null)
            	{
            		weatherHistoryid = new ArrayList<String>();
                	weatherHistoryName = new ArrayList<String>();
                	windHistorySpeed = new ArrayList<String>();
	            	windHistoryDirection = new ArrayList<String>();
	            	cloudHistoryCount = new ArrayList<String>();
	            	tempHistoryLow = new ArrayList<String>();
	            	tempHistoryAvg = new ArrayList<String>();
	            	tempHistoryHigh = new ArrayList<String>();            	
            	}
            	
            	JSONObject listObject = list.getJSONObject(i);
            	String dt = listObject.getString("dt");
            	// Records with an empty "dt" are skipped entirely and cannot end the loop.
            	if(dt != null && !dt.equals("")) //Add if and only if dt is available
            	{   
            		// The hour comes from the API's seconds, read in UTC, before the local offset
            		// is applied below.
            		chgToHr = getHrFromMillsec(dt);
            		
            		// Shifts the UTC hour by the device offset and wraps it into 0 to 23. For
            		// example, hour 22 with offset 3 gives 25, which is stored as 1, and hour 2 with
            		// offset -5 gives -3, stored as 21.
            		chgToHr += UnitUtil.getCurrentTimezoneOffset();
                    if(chgToHr >= 24)
                    	chgToHr = chgToHr % 24;
                    else if(chgToHr < 0)
                    	chgToHr = chgToHr + 24;
                    
            		// Only the first record of each local hour is kept; for example, records at
            		// 22:10 and 22:40 local keep only the 22:10 one, as long as they arrive back
            		// to back.
            		if(chgToHr != (lastHr))
                    {
                    	lastHr = chgToHr;
                    	
                    	JSONArray weatherObject = listObject.getJSONArray("weather");
		            	JSONObject weather = weatherObject.getJSONObject(0);
		            	weatherHistoryName.add(weather.getString("description"));
		            	weatherHistoryid.add(weather.getString("id"));
		            	
		            	// Wind, clouds and main are read by get and cast, so a missing or
		            	// non-object value throws and ends the whole parse.
		            	JSONObject wind  = (JSONObject) listObject.get("wind");
		            	String speed = wind.getString("speed");
		            	if(speed != null)
		            		speed = UnitUtil.formatUKString(speed, 2);
		                else
		                	speed = "-";
		            	windHistorySpeed.add(speed);
		            	
		            	String deg = wind.getString("deg");
		            	if(deg != null)
		            		deg = UnitUtil.formatUKString(deg, 2);
		                else
		                	deg = "-";
		            	windHistoryDirection.add(deg);
		            	
		            	JSONObject cloud  = (JSONObject) listObject.get("clouds");
		            	String all = cloud.getString("all");
		            	if(all != null)
		            		all = UnitUtil.formatUKString(all, 2);
		            	else
		            		all = "-";
		            	
		            	cloudHistoryCount.add(all);
		            	
		            	JSONObject temp  = (JSONObject) listObject.get("main");		            	
		            	String tdata = temp.getString("temp");
		            	if(tdata != null)
		            	{
		            		double value = UnitUtil.strToDouble(UnitUtil.formatUKString(tdata, 2));
		            		// Subtracting 273 moves the value by the whole-degree
		            		// Kelvin-to-Celsius offset; for example 288.15 becomes 15.15 before
		            		// formatting.
		            		value = value - 273;
		            		tempHistoryAvg.add("" + UnitUtil.formatUKString(value, 2));
		            	}
		            	else
		            		tempHistoryAvg.add("-");
		            	
		            	tdata = temp.getString("temp_min");
		            	if(tdata != null)
		            	{
		            		double value = UnitUtil.strToDouble(UnitUtil.formatUKString(tdata, 2));
		            		value = value - 273;
		            		tempHistoryLow.add("" + UnitUtil.formatUKString(value, 2));
		            	}
		            	else
		            		tempHistoryLow.add("-");
		            	
		            	tdata = temp.getString("temp_max");
		            	if(tdata != null)
		            	{
		            		double value = UnitUtil.strToDouble(UnitUtil.formatUKString(tdata, 2));
		            		value = value - 273;
		            		tempHistoryHigh.add("" + UnitUtil.formatUKString(value, 2));
		            	}
		            	else
		            		tempHistoryHigh.add("-");
                    }
            		
	            	// The loop stops after the first record of local hour 23 has been handled, so
	            	// later records in the reply are ignored.
	            	if(chgToHr == 23)
	            		break;
            	}
            }
            
            //Weatherhistory may collect < 24 records
            if(weatherHistoryName.size() < 24)
            {
            	// Each forecast entry is repeated three times, matching its three-hour step, until
            	// 24 names are present. For example, 18 history hours plus the first two forecasts
            	// make 24. The forecast has only names and ids, so the wind, cloud and temperature
            	// lists are padded with "-" to the same length.
            	if(weathernameHourly != null)
            	{
            		for(int h = 0; h < weathernameHourly.size(); h++)
            		{
            			weatherHistoryName.add(weathernameHourly.get(h));
            			weatherHistoryid.add(weatheridHourly.get(h));
            			// Checking after every single add lets the count stop at exactly 24 in the
            			// middle of a triple; with 22 history names, the first forecast entry is
            			// added only twice.
            			if(weatherHistoryName.size() == 24)
            				break;
            			
            			weatherHistoryName.add(weathernameHourly.get(h));
            			weatherHistoryid.add(weatheridHourly.get(h));
            			if(weatherHistoryName.size() == 24)
            				break;
            			
            			weatherHistoryName.add(weathernameHourly.get(h));
            			weatherHistoryid.add(weatheridHourly.get(h));
            			if(weatherHistoryName.size() == 24)
            				break;
            		}           		
            		
            		// The padding loop runs only when forecast names exist; without them the
            		// history lists can stay shorter than 24.
            		while(windHistorySpeed.size() < weatherHistoryid.size())
            		{
            			windHistorySpeed.add("-");
            			windHistoryDirection.add("-");
            			cloudHistoryCount.add("-");
            			tempHistoryLow.add("-");
            			tempHistoryAvg.add("-");
            			tempHistoryHigh.add("-");
            		}
            	}
            }
            
            // The flag is raised whenever lists exist, even if fewer than 24 entries were
            // collected.
            if(weatherHistoryName != null)
            	dataHistoryAvailable = true;
        }
        catch (Exception e) {
            e.printStackTrace(); // For logcat
        }
    }
	
	/**
	 * The current-weather flag; a consumer checks it and then calls consumeData so each refresh is
	 * handled once.
	 */
	public static boolean hasData()
	{
		return dataAvailable;
	}
	
	public static void consumeData()
	{
		dataAvailable = false;
	}
	
	/**
	 * Same pairing with consumeDataHourly for the forecast lists.
	 */
	public static boolean hasDataHourly()
	{
		return dataHourlyAvailable;
	}
	
	public static void consumeDataHourly()
	{
		dataHourlyAvailable = false;
	}
	
	/**
	 * Same pairing with consumeDataHistory for the history lists.
	 */
	public static boolean hasDataHistory()
	{
		return dataHistoryAvailable;
	}
	
	public static void consumeDataHistory()
	{
		dataHistoryAvailable = false;
	}
	
	/**
	 * The recall methods return the live lists themselves, the same ones the matching get* methods
	 * return. A later full parse assigns new lists, so a reference taken earlier does not see the
	 * new data.
	 */
	public static ArrayList<String> recallHourlyIconInfo()
	{
		return weathericonHourly;
	}
	
	public static ArrayList<String> recallHourlyHourInfo()
	{
		return weatherhourHourly;
	}
	
	public static ArrayList<String> recallHistoryWeatherInfo()
	{
		return weatherHistoryid;
	}
	
	public static ArrayList<String> recallHistoryWindSInfo()
	{
		return windHistorySpeed;
	}
	
	public static ArrayList<String> recallHistoryWindDInfo()
	{
		return windHistoryDirection;
	}
	
	public static ArrayList<String> recallHistoryTempLInfo()
	{
		return tempHistoryLow;
	}
	
	public static ArrayList<String> recallHistoryTempAInfo()
	{
		return tempHistoryAvg;
	}
	
	public static ArrayList<String> recallHistoryTempHInfo()
	{
		return tempHistoryHigh;
	}
	
	public static ArrayList<String> recallHistoryCloudInfo()
	{
		return cloudHistoryCount;
	}
	
	/**
	 * Posts form fields to the named script on the cache server and returns the reply body. It
	 * returns "error" on any exception, and null when the status is not 200.
	 */
	private static String processSQL(String phpname, ArrayList<NameValuePair> nameValuePairs) {
		String result = null;		
		StringBuilder sb = new StringBuilder();
		HttpClient httpclient = new DefaultHttpClient();
		try {	
			HttpPost httppost = new HttpPost(weatherCacheUrl + phpname + ".php");			
			// Fields are sent URL-encoded as UTF-8 in the POST body.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			
			StatusLine statusLine = response.getStatusLine();
		    int statusCode = statusLine.getStatusCode();
		    // On a non-200 status the result stays null; callers then throw when they call equals
		    // on it, and their catch reports "Parsing error".
		    if(statusCode == 200){
		    	HttpEntity entity = response.getEntity();
		        InputStream content = entity.getContent();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		        String line;
		        // Lines are joined without separators, so a multi-line JSON reply collapses into
		        // one string; the reader uses the platform default charset.
		        while((line = reader.readLine()) != null){
		        	sb.append(line);
		        }
			    result = sb.toString();
		    }
		}catch(Exception e){
			// The literal "error" is the signal the callers test for a communication failure.
			result = "error";
		} finally {
			// Shuts down the client's connection manager whether or not the request succeeded,
			// since each call builds a new client.
			httpclient.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	/**
	 * Looks up the cached current weather for the location; it returns true only when the reply
	 * held at least one row, whose values then replace the static fields.
	 */
	public static boolean getWeatherFeed()
	{
		boolean result = false;		
		errorMsg = "";
		
		try {
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("lat",UnitUtil.formatUKString(lat, 12)));
			nameValuePairs.add(new BasicNameValuePair("lng",UnitUtil.formatUKString(longt, 12)));
			
			String jsonStr = processSQL("getWeatherFeed", nameValuePairs);			
			// On a communication failure the result stays false and only errorMsg records why.
			if(jsonStr.equals("error"))
				errorMsg="Communication error";
			else
			{				
				// "failnodata" is the server's reply when it has nothing stored for this location.
				if(jsonStr.equals("failnodata"))
					result = false;
				else
				{
					JSONObject jsonObject = new JSONObject(jsonStr);
					JSONArray datas = jsonObject.getJSONArray("weatherFeed");
					
					// Each row overwrites the same fields, so the last row wins.
					for(int i = 0; i < datas.length(); i++){
			            JSONObject jq = datas.getJSONObject(i);
			            country = jq.getString("country");
			            cityID = jq.getString("cityID");
			            
			            sunRiseTime = jq.getString("sunRiseTime");
			            sunSetTime = jq.getString("sunSetTime");
			            			            
			            weathername = jq.getString("weathername");
			            weatherstate = jq.getString("weatherstate");
			            weatherid = jq.getString("weatherid");
			            
			            temperature = jq.getString("temperature");
			            temperature_min = jq.getString("temperature_min");
			            temperature_max = jq.getString("temperature_max");
			            
			            pressure = jq.getString("pressure");
			            humidity = jq.getString("humidity");
			            			            
			            cloudiness = jq.getString("cloudiness");
			            			            
			            wind_speed = jq.getString("wind_speed");
			            wind_bearing = jq.getString("wind_bearing");
			            wind_bearing_begin = jq.getString("wind_bearing_begin");
			            wind_bearing_end = jq.getString("wind_bearing_end");
			            
			            // The cache stores milliseconds, which readWeatherFeed compares directly
			            // with System.currentTimeMillis.
			            lastUpdate = "" + jq.getLong("lastUpdate");
			            			            
			            // The row id is kept so the next saveWeatherFeed sends it back with the
			            // new values.
			            WfId  = jq.getLong("WfId");
			            result = true;
			            
		        	}
				}
			}

		}catch(Exception e){
			errorMsg="Parsing error";
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Sends the current static weather fields to the cache. It returns 1 when the reply starts
	 * with "Success", -1 for any other reply (placed in errorMsg), and 0 on a communication
	 * failure or exception.
	 */
	public static int saveWeatherFeed()
	{
		int result = 0;		
		errorMsg = "";
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("country", country));
			nameValuePairs.add(new BasicNameValuePair("cityID", cityID));
			nameValuePairs.add(new BasicNameValuePair("sunRiseTime", sunRiseTime));
			nameValuePairs.add(new BasicNameValuePair("sunSetTime", sunSetTime));
			
			nameValuePairs.add(new BasicNameValuePair("weathername", weathername));
			nameValuePairs.add(new BasicNameValuePair("weatherstate", weatherstate));
			nameValuePairs.add(new BasicNameValuePair("weatherid", weatherid));
						
			nameValuePairs.add(new BasicNameValuePair("temperature", temperature));
			nameValuePairs.add(new BasicNameValuePair("temperature_min", temperature_min));
			nameValuePairs.add(new BasicNameValuePair("temperature_max", temperature_max));
			
			nameValuePairs.add(new BasicNameValuePair("pressure", pressure));
			nameValuePairs.add(new BasicNameValuePair("humidity", humidity));
			
			nameValuePairs.add(new BasicNameValuePair("cloudiness", cloudiness));
			
			nameValuePairs.add(new BasicNameValuePair("wind_speed", wind_speed));
			nameValuePairs.add(new BasicNameValuePair("wind_bearing", wind_bearing));
			nameValuePairs.add(new BasicNameValuePair("wind_bearing_begin", wind_bearing_begin));
			nameValuePairs.add(new BasicNameValuePair("wind_bearing_end", wind_bearing_end));
			
			// The save time is the device clock in milliseconds, not the API's "dt", and this is
			// what the 30-minute staleness rule later reads.
			nameValuePairs.add(new BasicNameValuePair("lastUpdate", "" + System.currentTimeMillis()));
			nameValuePairs.add(new BasicNameValuePair("lat",UnitUtil.formatUKString(lat, 12)));
			nameValuePairs.add(new BasicNameValuePair("lng",UnitUtil.formatUKString(longt, 12)));
			// WfId is -1 until a cache read has supplied a row id.
			nameValuePairs.add(new BasicNameValuePair("WfId","" + WfId));
			
			String jsonStr = processSQL("saveWeatherFeed", nameValuePairs);
			if(jsonStr.equals("error"))
				errorMsg="Communication error";
			else
			{			
				// Only the prefix is checked, so any reply text after "Success" is ignored.
				if(jsonStr.startsWith("Success"))
					result = 1;
				else
				{
					result = -1;
					errorMsg = jsonStr;
				}
				
			}
		}catch(Exception e){
			errorMsg="Parsing error";
			result = 0;
		}
		
		return result;
	}

	/**
	 * Loads cached forecast rows into the hourly lists; it returns true only when at least one row
	 * was read.
	 */
	public static boolean getWeatherHourly()
	{
		boolean result = false;		
		errorMsg = "";
		
		try {
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("lat",UnitUtil.formatUKString(lat, 12)));
			nameValuePairs.add(new BasicNameValuePair("lng",UnitUtil.formatUKString(longt, 12)));
			
			String jsonStr = processSQL("getWeatherHourly", nameValuePairs);			
			if(jsonStr.equals("error"))
				errorMsg="Communication error";
			else
			{				
				if(jsonStr.equals("failnodata"))
					result = false;
				else
				{
					JSONObject jsonObject = new JSONObject(jsonStr);
					JSONArray datas = jsonObject.getJSONArray("weatherHourly");
					
					// The lists are replaced before rows are read, so a reply with an empty array
					// leaves them empty and returns false.
					weathernameHourly = new ArrayList<String>();
		        	weatherstateHourly = new ArrayList<String>();
		        	weatheridHourly = new ArrayList<String>();
		        	weathericonHourly = new ArrayList<String>();
		        	weatherhourHourly = new ArrayList<String>();
		        	HdId = new ArrayList<Long>();
		        	
		        	// Reset so that an empty array keeps the sentinel; otherwise the last row's
		        	// save time wins.
		        	lastUpdateHourly = "-1.0";
					
					for(int i = 0; i < datas.length(); i++){
			            JSONObject jq = datas.getJSONObject(i);
			            weathernameHourly.add(jq.getString("weathernameHourly"));
			            weatherstateHourly.add(jq.getString("weatherstateHourly"));
			            weatheridHourly.add(jq.getString("weatheridHourly"));
			            weathericonHourly.add(jq.getString("weathericonHourly"));
			            weatherhourHourly.add(jq.getString("weatherhourHourly"));
			            
			            HdId.add(jq.getLong("HdId"));
			            
			            // Every row saved in one saveWeatherHourly call shares one timestamp, so
			            // the last row's value stands for all of them.
			            lastUpdateHourly = "" + jq.getLong("lastUpdate");
			            result = true;
			            
		        	}
				}
			}

		}catch(Exception e){
			errorMsg="Parsing error";
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Posts each forecast slot as its own cache row. The return value and errorMsg reflect only
	 * the last row sent, and a failed row does not stop the loop.
	 */
	public static int saveWeatherHourly()
	{
		int result = 0;		
		errorMsg = "";
		try {
			// One timestamp is taken before the loop so all rows from this save share it.
			long lu = System.currentTimeMillis();
			// If the hourly lists are still null, the size call throws and the catch returns 0.
			for(int i = 0; i < weathernameHourly.size(); i++)
			{
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();			
				nameValuePairs.add(new BasicNameValuePair("weathernameHourly", weathernameHourly.get(i)));
				nameValuePairs.add(new BasicNameValuePair("weatherstateHourly", weatherstateHourly.get(i)));
				nameValuePairs.add(new BasicNameValuePair("weatheridHourly", weatheridHourly.get(i)));
				nameValuePairs.add(new BasicNameValuePair("weathericonHourly", weathericonHourly.get(i)));
				nameValuePairs.add(new BasicNameValuePair("weatherhourHourly", weatherhourHourly.get(i)));
				nameValuePairs.add(new BasicNameValuePair("lastUpdate", "" + lu));
				nameValuePairs.add(new BasicNameValuePair("lat",UnitUtil.formatUKString(lat, 12)));
				nameValuePairs.add(new BasicNameValuePair("lng",UnitUtil.formatUKString(longt, 12)));

				String jsonStr = processSQL("saveWeatherHourly", nameValuePairs);
	
				if(jsonStr.equals("error"))
					errorMsg="Communication error";
				else
				{			
					// Each iteration overwrites result, so an earlier failure can be hidden by a
					// later success.
					if(jsonStr.startsWith("Success"))
						result = 1;
					else
					{
						result = -1;
						errorMsg = jsonStr;
					}
					
				}
			}
		}catch(Exception e){
			errorMsg="Parsing error";
			result = 0;
		}
		return result;
	}

	
	/**
	 * Loads cached history rows into the eight history lists; it returns true only when at least
	 * one row was read.
	 */
	public static boolean getWeatherHistory()
	{
		boolean result = false;		
		errorMsg = "";
		
		try {
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("lat",UnitUtil.formatUKString(lat, 12)));
			nameValuePairs.add(new BasicNameValuePair("lng",UnitUtil.formatUKString(longt, 12)));
			
			String jsonStr = processSQL("getWeatherHistory", nameValuePairs);			
			if(jsonStr.equals("error"))
				errorMsg="Communication error";
			else
			{				
				if(jsonStr.equals("failnodata"))
					result = false;
				else
				{
					JSONObject jsonObject = new JSONObject(jsonStr);
					JSONArray datas = jsonObject.getJSONArray("weatherHistory");
					
					// As in getWeatherHourly, the lists are replaced before any row is read, so an
					// empty array leaves them empty.
					weatherHistoryid = new ArrayList<String>();
	            	weatherHistoryName = new ArrayList<String>();
	            	windHistorySpeed = new ArrayList<String>();
	            	windHistoryDirection = new ArrayList<String>();
	            	cloudHistoryCount = new ArrayList<String>();
	            	tempHistoryLow = new ArrayList<String>();
	            	tempHistoryAvg = new ArrayList<String>();
	            	tempHistoryHigh = new ArrayList<String>();
	            	HistId = new ArrayList<Long>();
	            	
	            	lastUpdateHistory = "-1.0";
					
					for(int i = 0; i < datas.length(); i++){
			            JSONObject jq = datas.getJSONObject(i);
			            weatherHistoryid.add(jq.getString("weatherHistoryid"));
			            weatherHistoryName.add(jq.getString("weatherHistoryName"));
			            windHistorySpeed.add(jq.getString("windHistorySpeed"));
			            windHistoryDirection.add(jq.getString("windHistoryDirection"));
			            cloudHistoryCount.add(jq.getString("cloudHistoryCount"));
			            tempHistoryLow.add(jq.getString("tempHistoryLow"));
			            tempHistoryAvg.add(jq.getString("tempHistoryAvg"));
			            tempHistoryHigh.add(jq.getString("tempHistoryHigh"));
			            
			            // Each row's "HdId" value is collected into HistId.
			            HistId.add(jq.getLong("HdId"));
			            
			            lastUpdateHistory = "" + jq.getLong("lastUpdate");
			            
			            result = true;
		        	}
				}
			}

		}catch(Exception e){
			errorMsg="Parsing error";
			result = false;
		}
		
		return result;
	}
	
	public static int saveWeatherHistory()
	{
		int result = 0;		
		errorMsg = "";
		try {
			long lu = System.currentTimeMillis();
				
			// Same per-row scheme as saveWeatherHourly. Every list is read at index i; the history
			// parse keeps them all as long as weatherHistoryid.
			for(int i = 0; i < weatherHistoryid.size(); i++)
			{
				
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();			
				nameValuePairs.add(new BasicNameValuePair("weatherHistoryid", weatherHistoryid.get(i)));
				nameValuePairs.add(new BasicNameValuePair("weatherHistoryName", weatherHistoryName.get(i)));
				nameValuePairs.add(new BasicNameValuePair("windHistorySpeed", windHistorySpeed.get(i)));
				nameValuePairs.add(new BasicNameValuePair("windHistoryDirection", windHistoryDirection.get(i)));
				nameValuePairs.add(new BasicNameValuePair("cloudHistoryCount", cloudHistoryCount.get(i)));
				nameValuePairs.add(new BasicNameValuePair("tempHistoryLow", tempHistoryLow.get(i)));
				nameValuePairs.add(new BasicNameValuePair("tempHistoryAvg", tempHistoryAvg.get(i)));
				nameValuePairs.add(new BasicNameValuePair("tempHistoryHigh", tempHistoryHigh.get(i)));
				
				nameValuePairs.add(new BasicNameValuePair("lastUpdate", "" + lu));
				nameValuePairs.add(new BasicNameValuePair("lat",UnitUtil.formatUKString(lat, 12)));
				nameValuePairs.add(new BasicNameValuePair("lng",UnitUtil.formatUKString(longt, 12)));			
	
				String jsonStr = processSQL("saveWeatherHistory", nameValuePairs);
	
				if(jsonStr.equals("error"))
					errorMsg="Communication error";
				else
				{			
					// As in saveWeatherHourly, the result and errorMsg describe only the last row
					// sent.
					if(jsonStr.startsWith("Success"))
						result = 1;
					else
					{
						result = -1;
						errorMsg = jsonStr;
					}
				}
			}	
		}catch(Exception e){
			errorMsg="Parsing error";
			result = 0;
		}
		return result;
	}
}
