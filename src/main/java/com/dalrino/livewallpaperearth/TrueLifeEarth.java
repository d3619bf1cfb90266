/*
 * Runs an animated wallpaper that paints a scrolling landscape with sun, moon, stars, clouds,
 * rain, snow, mist, lightning, wind mills and a rotating line of weather text. The service
 * measures the display and builds an EarthEngine, which keeps the whole scene state in its fields.
 * A java.util.Timer task polls DataFetcher every 5 seconds and copies weather and hourly forecast
 * data into those fields through SendDataInfo and SendDataInfoHourly. updateScreen reads the same
 * fields on every frame, asks SunCalc and MoonCalc for positions, moves the particles and paints
 * one canvas, then reposts itself through mHandler while the wallpaper is visible. Bitmaps are
 * loaded lazily by initData and the season methods, and cleanup recycles them whenever the
 * wallpaper is hidden or destroyed.
 */
package com.dalrino.livewallpaperearth;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wallpaper service whose only job besides the base lifecycle is to hand out EarthEngine instances
 * sized to the default display.
 */
public class TrueLifeEarth extends WallpaperService {

	/**
	 * Shared by every engine to schedule mDrawScreen; a Handler built with no looper argument
	 * binds to the looper of the thread that constructs the service.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Name of the private preferences file the engine opens; the keys "seasons" and "intervals"
	 * are read from it in onSharedPreferenceChanged.
	 */
	public static final String SHARED_PREFS_NAME = "earthsettings";

	/**
	 * Set in onCreateEngine before the engine exists; it scales every text size, the text origin
	 * and the tap band in onTouchEvent, so they stay in the same place relative to the text on any
	 * screen.
	 */
	private float mScaledDensity;
	private float mDensity;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads the default display's pixel size and the two density values, then builds the engine
	 * with that width and height. The densities land in outer fields, so a second engine
	 * overwrites the values the first one reads. onSurfaceChanged later replaces the starting size
	 * with the real surface size.
	 */
	@Override
	public Engine onCreateEngine() {
		DisplayMetrics metrics = new DisplayMetrics();
		//noinspection ConstantConditions
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);
		mDensity = getResources().getDisplayMetrics().density;
		mScaledDensity = getResources().getDisplayMetrics().scaledDensity;
		return new EarthEngine(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * One engine draws the whole scene and also listens for preference changes. Its fields are
	 * written by the Timer thread, by the pref listener and by the drawing path; updateScreen and
	 * SendDataInfoHourly both synchronize on the engine, while the other writers do not.
	 */
	@SuppressWarnings({"SynchronizationOnLocalVariableOrMethodParameter", "deprecation"})
	class EarthEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		Thread innerThread = null;

		private Context contxt;
		private String country;
		private String weatherid;
		private String weatherName;
		private String weatherState;
		private String temperature;
		// Starts at "60" so that clouds appear on the first frames, before any weather data has
		// been fetched; SendDataInfo later replaces it.
		private String cloudiness = "60";
		// Holds the cloudiness string that the current cloud list was built for; updateScreen
		// skips rebuilding while it still matches, and cleanup resets it to empty.
		private String prevCloudiness = "";
		private String temperature_Min, temperature_Max;
		private String windSpeed;
		private String windBearing;
		private String windArcStart, windArcEnd;
		private String humidity;
		private String pressure;
		private String lastUpdate;

		private boolean mVisible;
		// bg1 is the landscape strip and bg2 its mirrored copy; the two are drawn side by side so
		// the panorama can scroll horizontally.
		private Bitmap bg1;
		private Bitmap bg2;
		private Bitmap tree;
		private Bitmap southMoon;
		private Bitmap northMoon;
		private Bitmap moon;
		// The moon bitmap cut to the current phase and rotated, rebuilt each frame in updateScreen
		// and null when the moon is unlit.
		private Bitmap clippedMoon;

		private Paint rainPaint;
		private Paint greyPaint;
		private Paint whitePaint;
		// Last season whose images were loaded; handleBGCurrentSeason compares the computed season
		// with it to decide whether to reload.
		private String prevSeason;
		// -1 means no rain, snow or mist list has been built yet, so the first frame that sees a
		// matching weather id always builds one; cleanup sets them back to -1.
		private int prevRainType = -1;
		private int prevSnowType = -1;
		private int prevMistType = -1;
		private int scnWidth;
		private int scnHeight;
		// True until the timer task consumes the first data set, which lets the task try to fetch
		// without first waiting for the user's interval.
		private boolean noFetched;

		private CustomFilter customFilter;
		private String curSeason;

		private ArrayList<CloudStruc> clouds;
		private ArrayList<RainStruc> rains;
		private LightningStruc lightnings;
		private ArrayList<SnowStruc> snows;
		private ArrayList<StarStruct> stars;

		private SharedPreferences mPrefs;
		// Label for which sunrise and sunset source the frame used; updateScreen sets it to "OL"
		// for the fixed 07:00/19:00 times and to "OL-NOAA" when it shifts the times by a day.
		private String method = "NOAA";
		private Bitmap pole;
		private WindMill windMill1, windMill2, windMill3;
		// Screen positions of the three wind mill poles, reset to -100 each frame so a pole counts
		// as off screen unless it is placed again.
		float poleX1, poleY1;
		float poleX2, poleY2;
		float poleX3, poleY3;
		// Blade rotation in degrees shared by all three wind mills, advanced by
		// updateWindMillPosition and kept below 360.
		private float curBladeAngle = 0;
		private String sunRise = "";
		private String sunSet = "";
		// Moon illumination in percent as used to size the phase path; -1 until the first frame
		// reads MoonCalc.
		private double moonLux = -1;
		private boolean isMoonWax = false;
		// Minutes added to the current time for the sun, moon and clock work in updateScreen; 0
		// means real time, and only values above 0 make the code build a shifted UTC time.
		private int offsetTime = 0;
		// Pressure and temperature passed to SunCalc.getSunPosition on every frame; SendDataInfo
		// replaces these starting values with parsed fetched data.
		private double iPressure = -1;
		private double iTemperature = 999;
		// Lightning state kept between frames: the frame counter toward the next bolt, the bolt
		// stage being drawn, whether the scene is lit by the flash, and a 0-2 hold counter; see
		// the lightning drawing block.
		private int lightningFreqIndex = -1;
		private int lightningstage = -1;
		private boolean isLightning = false;
		private int holdLighting = 0;
		// Strength of the mist overlay, set from the mist type and used as the alpha digits of the
		// mist colour.
		private int totalMist = 0;

		// Starts true so the first frames show "Acquiring internet..." until the timer task has
		// checked the connection.
		private boolean noInternet = true;
		private boolean noService = false;
		// True from the moment a fetch is started until data arrives; while it stays true,
		// staleCount counts timer ticks with no result.
		private boolean runningFetchData = false;
		private int staleCount = 0;
		private ConnectionDetector conDetect;
		private LocManager locManager;
		private Timer timer;
		private TimerTask timerTask;
		// Counts due timer ticks so that a fetch is tried only on every second one, that is at
		// most every 10 seconds while data is due.
		private int noFetchCount = 0;
		private long lastFetchTime = 0;
		// In Auto mode, updateScreen checks for a season change when the counter reaches
		// seasonLimit; the limit is 20 frames at first and 100 afterwards.
		private int seasonCheckCounter = 0;
		private int seasonLimit = 20;
		// Selects which info line is drawn; see the rotation logic in updateScreen for its bands.
		private int infoCounter = 0;
		private String userSeason = null;
		private boolean userChangeSeason = false;
		private long lastDisplayTime = 0;
		// Fetch interval in minutes, read from the "intervals" preference; 10 means a new fetch is
		// due 600,000 ms after the last data arrived.
		private int userInterval = 10;

		// Epoch milliseconds of the parsed sunrise and sunset, possibly moved a day forward; they
		// set the sun's progress through the day.
		private long sunRiseTime;
		private long sunSetTime;
		private long time;
		private boolean hideInfo;
		// Lets only the first ACTION_DOWN of a press toggle the info line; any other action
		// re-arms it.
		private boolean validDown = true;
		private String srHour;
		private String ssHour;
		// Forecast icons and their hour labels, kept as parallel lists of equal length by
		// SendDataInfoHourly.
		private ArrayList<Bitmap> wForeCast = null;
		private ArrayList<String> wForeCastHour = null;
		SurfaceHolder sh;

		// Preferences must be loaded before initData runs, because initData can call
		// prepareSeasonImg, which reads userSeason. Calling the listener with a null key loads
		// both settings and raises userChangeSeason, so the first visible frame reloads the season
		// images. The pole and both moons are decoded here, and initData then keeps only the moon
		// for the current hemisphere.
		EarthEngine(int width, int height) {
			super();

			contxt = TrueLifeEarth.this;
			sh = getSurfaceHolder();

			// Cloud paints picked by cloud type when drawn: white at alpha 240, grey at 245 and
			// the rain paint at 255.
			whitePaint = new Paint();
			whitePaint.setAlpha(240);
			greyPaint = new Paint();
			greyPaint.setAlpha(245);
			rainPaint = new Paint();
			rainPaint.setAlpha(255);

			mPrefs = TrueLifeEarth.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			this.onSharedPreferenceChanged(mPrefs, null);

			pole = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.pole);
			southMoon = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.southmoon);
			northMoon = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.northmoon);
			moon = null;
			noFetched = true;
			initData(width, height);
		}

		// The key is ignored, so any change reloads both settings. An "intervals" value that is
		// not an integer makes Integer.parseInt throw. userChangeSeason makes the next drawn frame
		// rebuild the season images from userSeason.
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			userSeason = prefs.getString("seasons", "Auto");
			userInterval = Integer.parseInt(prefs.getString("intervals", "10"));
			userChangeSeason = true;
		}

		// Stops the redraw loop and the fetch timer first, so neither touches bitmaps after
		// cleanup has recycled them, then releases the preference listener and the location
		// source.
		public void onDestroy() {
			super.onDestroy();

			mHandler.removeCallbacks(mDrawScreen);
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			this.cleanup();
			if (locManager != null) {
				locManager.stopUsingGPS();
			}
		}

		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// The system delivers taps to onTouchEvent only once touch events are enabled.
			setTouchEventsEnabled(true);
		}

		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		// Clearing mVisible stops updateScreen from reposting itself, and removing the pending
		// callback ends the loop at once.
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawScreen);
		}

		// A new surface size resets the season counters and stores the size; initData also drops
		// the clouds and stars so they are rebuilt for the new dimensions on the next frame.
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			initData(width, height);
			updateScreen();
		}

		// Showing creates a new location manager and connection detector and starts the fetch
		// timer after a delay. Hiding cancels and nulls the timer, so the next show starts a new
		// one, and calls cleanup. cleanup recycles the bitmaps, so the first frame after showing
		// finds them missing and reloads them through initData.
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				locManager = new LocManager(TrueLifeEarth.this);
				conDetect = new ConnectionDetector(TrueLifeEarth.this);

				// The timer starts 2000 ms later and timer and mVisible are checked again inside the
				// runnable, so several visibility changes within that window start only one timer,
				// and none once hidden again.
				if (timer == null) {
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (timer == null && mVisible) {
								startTimer();
							}
						}
					}, 2000);
				}

				updateScreen();
			} else {
				mHandler.removeCallbacks(mDrawScreen);
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
				this.cleanup();
				if (locManager != null) {
					locManager.stopUsingGPS();
				}
			}
		}

		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
									 int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			updateScreen();
		}

		// Only a press inside the band from 28 to 44 scaled pixels, where the info text starts,
		// toggles the text. With scaledDensity 2 that band is 56 to 88 pixels from the top, at any
		// x.
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (validDown) {
					validDown = false;
					// a tap on the info line toggles it
					float eY = event.getY();

					if (eY > 28 * mScaledDensity && eY < 44 * mScaledDensity) {
						hideInfo = !hideInfo;
					}
				}
			} else {
				validDown = true;
			}
			super.onTouchEvent(event);
		}

		// The redraw step that updateScreen posts back to mHandler for the next frame.
		private final Runnable mDrawScreen = new Runnable() {
			public void run() {
				updateScreen();
			}
		};

		// The task runs on the Timer's own thread, first at once and then every 5000 ms. It writes
		// fields that updateScreen reads, checks connectivity and location only when a fetch is
		// due, and moves whatever DataFetcher has ready into the engine.
		public void startTimer() {
			timer = new Timer();

			timerTask = new TimerTask() {
				@Override
				public void run() {

					long curTime = Calendar.getInstance().getTimeInMillis();
					// A fetch is due when no data has arrived yet or the interval has passed since
					// lastFetchTime. Example: with userInterval 10 the limit is 10 * 60 * 1000 =
					// 600,000 ms, so a fetch becomes due 10 minutes after data last arrived.
					if (noFetched || curTime - lastFetchTime >= (userInterval * 60 * 1000)) {
						noFetchCount++;
						if (noFetchCount >= 2) {
							// check if the user interval has passed
							if (curTime - lastFetchTime >= (userInterval * 60 * 1000)) {
								// check connection
								if (conDetect != null) {
									if (conDetect.isConnectingToInternet()) {
										noInternet = false;
									} else {
										noInternet = true;
									}

								} else {
									noInternet = true;
								}

								// check location
								if (locManager != null) {
									if (locManager.canGetLocation) {
										noService = false;
										// The coordinates go to DataFetcher before runFetech, so
										// the fetch started below uses this tick's position.
										DataFetcher.setLocation(locManager.getLatitude(), locManager.getLongitude());
									} else if (locManager.serviceNotAvailable()) {
										noService = true;
									}
								} else {
									noService = true;
								}

								// A fetch starts only when both the network and the location
								// checks pass; runningFetchData then stays true until data is
								// consumed.
								if (noService == false && noInternet == false) {
									runningFetchData = true;
									DataFetcher.runFetech();
								}
							}

							noFetchCount = 0;
						}
					}

					// lastFetchTime marks when the data was consumed, not when the request
					// started, so the next interval counts from delivery. consumeData keeps the
					// same result from being copied twice.
					if (DataFetcher.hasData()) {
						noFetched = false;
						lastFetchTime = Calendar.getInstance().getTimeInMillis();

						String weatherId = DataFetcher.getWeatherid();
						String country = DataFetcher.getCountry();
						String cloudiness = DataFetcher.getCloudiness();
						String temperature = DataFetcher.getTemperature();
						String temperature_Max = DataFetcher.getTemperature_max();
						String temperature_Min = DataFetcher.getTemperature_min();
						String windSpeed = DataFetcher.getWind_speed();
						String windBearing = DataFetcher.getWind_bearing();
						String windArcStart = DataFetcher.getWind_bearing_begin();
						String windArcEnd = DataFetcher.getWind_bearing_end();
						String humidity = DataFetcher.getHumidity();
						String pressure = DataFetcher.getPressure();
						String weatherName = DataFetcher.getWeathername();
						String weatherState = DataFetcher.getWeatherstate();
						String lastUpdate = DataFetcher.getLastupdate();

						SendDataInfo(country, weatherId, weatherName, weatherState, cloudiness, temperature, temperature_Max, temperature_Min, humidity, pressure, windSpeed,
								windBearing, windArcStart, windArcEnd, lastUpdate);

						DataFetcher.consumeData();
						runningFetchData = false;
						staleCount = 0;
					} else {
						if (runningFetchData) {
							staleCount++;
						}
					}

					// New hourly data takes priority. Otherwise, when no forecast is held, for
					// example after cleanup, the task asks DataFetcher to recall the stored icon
					// and hour lists.
					if (DataFetcher.hasDataHourly()) {
						ArrayList<String> wf = DataFetcher.getWeatherIconHourly();
						ArrayList<String> hf = DataFetcher.getWeatherHourHourly();
						SendDataInfoHourly(wf, hf);
						DataFetcher.consumeDataHourly();
					} else if (wForeCast == null) {
						ArrayList<String> wf = DataFetcher.recallHourlyIconInfo();
						ArrayList<String> hf = DataFetcher.recallHourlyHourInfo();
						if (wf != null) {
							SendDataInfoHourly(wf, hf);
						}
					}
				}
			};
			// The 5000 ms period also sets the pace of noFetchCount and staleCount, which both
			// count ticks of this task.
			timer.scheduleAtFixedRate(timerTask, 0, 5000); // 1000=1sec
		}

		// Maps the user's season choice to images: "Auto" uses the season computed for the
		// hemisphere, the four named seasons use fixed indexes 0 to 3, and any other value falls
		// back to Spring.
		private void prepareSeasonImg() {
			// Choose the background and tree for the season
			if (userSeason.equals("Auto")) {
				if (DataFetcher.seasonState() == 1) {
					handleBGCurrentSeason();
				} else {
					handleBGCurrentSeason();
				}
			} else if (userSeason.equals("Spring")) {
				handleBGFixSeason(0);
			} else if (userSeason.equals("Summer")) {
				handleBGFixSeason(1);
			} else if (userSeason.equals("Authum")) {
				handleBGFixSeason(2);
			} else if (userSeason.equals("Winter")) {
				handleBGFixSeason(3);
			} else {
				handleBGFixSeason(0);
			}
		}

		// Resets the auto-season check to fire after 20 frames, then every 100 (see updateScreen).
		private void initData(int width, int height) {
			// Clearing the counter and restoring the limit of 20 makes the first Auto season check
			// happen soon after a resize or reload.
			seasonCheckCounter = 0;
			seasonLimit = 20;
			infoCounter = 0;
			scnWidth = width;
			scnHeight = height;

			// The pole is reloaded here because cleanup recycles it and sets it to null when the
			// wallpaper is hidden.
			if (pole == null) {
				pole = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.pole);
			}

			// Season images are decoded only when one is missing, so a plain resize keeps the
			// loaded images.
			if (bg1 == null || bg2 == null || tree == null) {
				prepareSeasonImg();
			}

			if (southMoon == null) {
				southMoon = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.southmoon);
			}
			if (northMoon == null) {
				northMoon = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.northmoon);
			}

			// Only the moon for DataFetcher's hemisphere is kept and the other is recycled. moon
			// then refers to the same bitmap as the kept field, which is why cleanup checks
			// isRecycled before recycling each of them.
			if (DataFetcher.getHemisphere().equals("North")) {
				moon = northMoon;
				if (southMoon != null) {
					if (!southMoon.isRecycled()) {
						southMoon.recycle();
					}
					southMoon = null;
				}
			} else {
				moon = southMoon;
				if (northMoon != null) {
					if (!northMoon.isRecycled()) {
						northMoon.recycle();
					}
					northMoon = null;
				}
			}

			// A fresh CustomFilter is made on every init, and the cloud and star lists are dropped
			// so updateScreen rebuilds them at the current size.
			customFilter = new CustomFilter();
			clouds = null;
			stars = null;
		}

		// Index 0 and -1 give Spring, 1 Summer, 2 Authum and anything else Winter. bg2 is a
		// horizontal mirror of bg1 for the scrolling pair, and prevSeason is updated so a later
		// Auto check compares against this season.
		private void handleBGFixSeason(int seasonType) {
			if (bg1 != null) {
				if (!bg1.isRecycled()) {
					bg1.recycle();
				}
				bg1 = null;
			}
			if (bg2 != null) {
				if (!bg2.isRecycled()) {
					bg2.recycle();
				}
				bg2 = null;
			}

			if (seasonType == -1 || seasonType == 0) {
				curSeason = "Spring";
				bg1 = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.springfield);
				tree = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.springsummertree);
			} else if (seasonType == 1) {
				curSeason = "Summer";
				bg1 = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.summerfield);
				tree = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.springsummertree);
			} else if (seasonType == 2) {
				curSeason = "Authum";
				bg1 = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.authumfield);
				tree = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.authumtree);
			} else {
				curSeason = "Winter";
				bg1 = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.winterfield);
				tree = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.wintertree);
			}

			if (bg1 != null) {
				bg2 = flipBitmap(bg1);
			}
			prevSeason = curSeason; // set to current season
		}

		// Asks SeasonTable for the season of the current hemisphere and reloads the field and tree
		// only when the season differs from prevSeason or a background bitmap is missing. A season
		// name that is not Spring, Summer or Authum loads the winter images.
		private void handleBGCurrentSeason() {
			boolean needChgSeason = false;
			curSeason = SeasonTable.getCurrentSeason(DataFetcher.getHemisphere());

			if (prevSeason == null) {
				// initialize for first time
				prevSeason = curSeason;
				needChgSeason = true;
			} else {
				if (prevSeason.equals(curSeason) == false) {
					prevSeason = curSeason;
					needChgSeason = true;
				}
			}

			// force change season data
			if (bg1 == null || bg2 == null) {
				needChgSeason = true;
			}

			if (needChgSeason) {
				if (bg1 != null) {
					if (!bg1.isRecycled()) {
						bg1.recycle();
					}
					bg1 = null;
				}
				if (bg2 != null) {
					if (!bg2.isRecycled()) {
						bg2.recycle();
					}
					bg2 = null;
				}

				if (curSeason.equals("Spring")) {
					bg1 = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.springfield);
					tree = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.springsummertree);
				} else if (curSeason.equals("Summer")) {
					bg1 = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.summerfield);
					tree = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.springsummertree);
				} else if (curSeason.equals("Authum")) {
					bg1 = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.authumfield);
					tree = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.authumtree);
				} else {
					bg1 = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.winterfield);
					tree = BitmapFactory.decodeResource(contxt.getResources(), R.drawable.wintertree);
				}

				if (bg1 != null) {
					bg2 = flipBitmap(bg1);
				}
			}
		}

		// Builds and paints one complete frame, then reposts itself with a 1 ms delay while
		// visible, so the frame rate is set by how long each frame takes. It is synchronized with
		// SendDataInfoHourly, so the forecast lists are never swapped in the middle of a frame.
		// Nothing is drawn unless the engine is visible and the surface is valid.
		private synchronized void updateScreen() {
			long curDisplayTime = Calendar.getInstance().getTimeInMillis();

			// Redraw only when landscape is in view
			if (mVisible && sh.getSurface().isValid()) {

				// A preference change is applied once, at the next drawn frame, and then cleared.
				if (userChangeSeason) {
					prepareSeasonImg();
					userChangeSeason = false;
				}

				// Missing bitmaps, for example after cleanup when the wallpaper was hidden, are
				// reloaded by initData. That skips this frame's Auto season check, but drawing
				// still goes ahead once the reload succeeds.
				if (bg1 == null || bg2 == null || moon == null || tree == null || pole == null) {
					initData(scnWidth, scnHeight);
				} else if (userSeason.equals("Auto")) {
					seasonCheckCounter++;
					// The first check comes after 20 frames and every later one after 100, because
					// the limit is raised after the first check.
					if (seasonCheckCounter >= seasonLimit) {
						handleBGCurrentSeason();
						seasonCheckCounter = 0;
						seasonLimit = 100;
					}
				}

				if (bg1 != null && bg2 != null && moon != null && tree != null && pole != null) {

					// reset pole position
					boolean isWindMill = false;
					poleX1 = -100;
					poleY1 = -100;
					poleX2 = -100;
					poleY2 = -100;
					poleX3 = -100;
					poleY3 = -100;

					// get sun dimension
					float sunRadius = 0;

					// The sun radius is 60/282 of the shorter screen side, with integer division.
					// Example: on 1080 x 1920, 1080 * 60 / 282 = 229.
					if (scnWidth <= scnHeight) {
						sunRadius = (scnWidth * 60) / 282;
					} else {
						sunRadius = (scnHeight * 60) / 282;
					}

					// The horizon line is half the field height above the bottom, and totalStep is
					// how far the sun may rise above it. Example: height 1920 with a 600-pixel
					// field gives a horizon at 1620 and totalStep = 1620 + 229 = 1849.
					float sunEndPositionY = scnHeight - (bg1.getHeight() / 2);
					int curStep = 0;
					int moonStep = 0;
					int totalStep = (int) (sunEndPositionY + sunRadius);

					int curSecond = 0;
					boolean isStar;

					float sunStartPositionY;
					float moonStartPositionY;
					float tX;
					float tY;
					// prepare for sun halo
					float haloRadius = sunRadius;

					float landX1 = 0, landX2 = 0 + bg1.getWidth();

					Date currentTime;

					int rainType = -1;
					int snowType = -1;
					int mistType = -1;

					double activeBearing;
					double curBearing;
					double curAppElevation;
					double curElevation;
					double moonAzimuth;
					double moonElevation;

					// The moon calculation takes the sun's right ascension and declination from
					// SunCalc, so the sun must be computed first in both branches. A time is built
					// only when offsetTime is above 0; otherwise null is passed.
					if (offsetTime > 0) {
						Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						currentTime = new Date();
						cal1.setTime(currentTime);
						cal1.setTimeInMillis(cal1.getTimeInMillis() + (offsetTime * 60 * 1000));

						curBearing = SunCalc.getSunPosition(cal1.getTime(), DataFetcher.getLong(), DataFetcher.getLat(), iPressure, iTemperature);
						moonAzimuth = MoonCalc.calculateMoonPosition(cal1.getTime(), DataFetcher.getLong(), DataFetcher.getLat(), DataFetcher.getHemisphere(), SunCalc.getSunRA(), SunCalc.getSunDec());
					} else {
						curBearing = SunCalc.getSunPosition(null, DataFetcher.getLong(), DataFetcher.getLat(), iPressure, iTemperature);
						moonAzimuth = MoonCalc.calculateMoonPosition(null, DataFetcher.getLong(), DataFetcher.getLat(), DataFetcher.getHemisphere(), SunCalc.getSunRA(), SunCalc.getSunDec());
					}

					activeBearing = curBearing;
					// These getters return values from the SunCalc and MoonCalc calls just above.
					curElevation = SunCalc.getElevation();
					curAppElevation = SunCalc.getApparentElevation();
					moonElevation = MoonCalc.getMoonElevation();

					// get origin position
					if (curBearing > -1) {
						float deg360BearingX = (float) curBearing;
						landX1 = 0.0f - (bg1.getWidth() / 360.0f) * deg360BearingX + (scnWidth / 2);
						if (landX1 > (0)) {
							landX2 = landX1 - bg2.getWidth();
						} else {
							landX2 = landX1 + bg1.getWidth();
						}
					}

					// get sunrise and sunset for current location
					sunRise = SunCalc.getSunRiseTime();
					sunSet = SunCalc.getSunSetTime();

					try {
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						df.setTimeZone(TimeZone.getTimeZone("UTC"));

						Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						currentTime = new Date();
						cal1.setTime(currentTime);
						time = cal1.getTimeInMillis() + (offsetTime * 60 * 1000);
						cal1.setTimeInMillis(time);
						// The second of the day, 0 to 86399. It is read only when no azimuth is
						// available.
						curSecond = cal1.get(Calendar.HOUR_OF_DAY) * (60 * 60) + cal1.get(Calendar.MINUTE) * 60 + cal1.get(Calendar.SECOND);

						if (("" + sunRise).equals("") || ("" + sunSet).equals("")) {
							method = "OL";
							// Fallback sunrise at 07:00 local time, made by moving the UTC hour to
							// 7 minus the timezone offset. Example: offset +2 at UTC 10:xx adds 7
							// - 10 - 2 = -5 hours, giving 05:xx UTC, which is 07:xx local.
							cal1.add(Calendar.HOUR, 7 - cal1.get(Calendar.HOUR_OF_DAY) - UnitUtil.getCurrentTimezoneOffset());
							sunRise = df.format(cal1.getTime());

							// fallback sunset at 19:00
							cal1.setTimeInMillis(time);
							cal1.add(Calendar.HOUR, 19 - cal1.get(Calendar.HOUR_OF_DAY) - UnitUtil.getCurrentTimezoneOffset());
							sunSet = df.format(cal1.getTime());
						}

						// The parsed UTC hour plus the timezone offset gives the local hour,
						// wrapped into a day and padded to two digits. Example: UTC 01 with offset
						// -3 gives -2, so the first branch prints 24 + 1 - 3 = "22:". UTC 22 with
						// offset +3 gives 25, so the third branch prints "01:".
						cal1.setTime(df.parse(sunRise));

						if (cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset() < 0) {
							srHour = (24 + cal1.get(Calendar.HOUR_OF_DAY)) + UnitUtil.getCurrentTimezoneOffset() + ":";
						} else if (cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset() >= 0 && cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset() < 10) {
							srHour = "0" + (cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset()) + ":";
						} else if (cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset() > 23) {
							srHour = "0" + ((cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset()) - 24) + ":";
						} else {
							srHour = (cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset()) + ":";
						}

						if (cal1.get(Calendar.MINUTE) < 10) {
							srHour += "0" + cal1.get(Calendar.MINUTE);
						} else {
							srHour += cal1.get(Calendar.MINUTE);
						}

						// The epoch time of the parsed sunrise; the later comparisons use it, not
						// the formatted text.
						sunRiseTime = cal1.getTimeInMillis();
						// The sunset string goes through the same local-hour conversion and
						// padding as sunrise above.
						cal1.setTime(df.parse(sunSet));
						if (cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset() < 0) {
							ssHour = (24 + cal1.get(Calendar.HOUR_OF_DAY)) + UnitUtil.getCurrentTimezoneOffset() + ":";
						} else if (cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset() >= 0 && cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset() < 10) {
							ssHour = "0" + (cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset()) + ":";
						} else if (cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset() > 23) {
							ssHour = "0" + ((cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset()) - 24) + ":";
						} else {
							ssHour = (cal1.get(Calendar.HOUR_OF_DAY) + UnitUtil.getCurrentTimezoneOffset()) + ":";
						}

						if (cal1.get(Calendar.MINUTE) < 10) {
							ssHour += "0" + cal1.get(Calendar.MINUTE);
						} else {
							ssHour += cal1.get(Calendar.MINUTE);
						}

						sunSetTime = cal1.getTimeInMillis();

						// Milliseconds since sunrise. The limit below is 23 h 48 min = 85,680,000
						// ms; past it, both times move a full day forward so the sun's progress
						// restarts.
						long diffTime = time - sunRiseTime;
						// a day has nearly passed since sunrise
						if (diffTime >= (23 * 60 * 60 * 1000 + 48 * 60 * 1000)) {
							// translate to next day sunrise and sunset
							method = "OL-NOAA";
							sunRiseTime = sunRiseTime + (24 * 60 * 60 * 1000);
							sunSetTime = sunSetTime + (24 * 60 * 60 * 1000);
						}

						// Fraction of daylight elapsed: 0 at sunrise, 1 at sunset, below 0 before
						// sunrise and above 1 after sunset. Example: sunrise 06:00, sunset 18:00,
						// now 15:00 gives 9 / 12 = 0.75.
						float curMark = (float) (time - sunRiseTime) / (sunSetTime - sunRiseTime);
						if (curBearing > -1) {
							// With a known azimuth, the rise in pixels follows the apparent
							// elevation. Example with totalStep 1849: 30 degrees gives sin(30) *
							// 1849 = 924 pixels up, and -10 degrees gives (cos(10) - 1) * 1849,
							// about -28, which puts the sun just below the horizon line.
							if (curAppElevation >= 0) {
								curStep = (int) (Math.sin(Math.toRadians(curAppElevation)) * totalStep);
							} else {
								curStep = (int) ((Math.cos(Math.toRadians(curAppElevation)) - 1.0) * totalStep);
							}

							// The halo shrinks toward sunset and grows after sunrise. Example on a
							// 1080-pixel width with radius 229: curMark 0.75 and elevation 30
							// gives 229 + 2160 * 0.25 = 769, and curMark 0.3 gives 229 + 2160 *
							// 0.3 = 877.
							if (curMark > 0.5f) {
								if (curElevation > 18.0) {
									// push sun halo
									haloRadius = sunRadius + ((scnWidth * 2.0f) * (1.0f - curMark));
								} else if (curElevation > 0.0 && curElevation <= 18.0) {
									// stay halo
									haloRadius = sunRadius + (scnWidth * 0.20f);
								} else {
									// no change
									haloRadius = sunRadius;
								}
							} else if (curMark < 0.1f && curMark > 0.0f) {
								// stay halo
								haloRadius = sunRadius + (scnWidth * 0.20f);
							} else if (curMark >= 0.1f) {
								// pull halo
								haloRadius = sunRadius + ((scnWidth * 2.0f) * (curMark));
							} else {
								// no change
								haloRadius = sunRadius;
							}

						} else {
							// smoothen the drop
							if (curMark > 0.5f) {
								// Without an azimuth, the sun follows a triangle that peaks at
								// midday. Example with totalStep 1849: curMark 0.75 gives 1849 -
								// (int)(0.5 * 1849) = 925.
								curStep = (totalStep - ((int) (2.0f * (curMark - 0.5f) * totalStep)));

								if ((1.0f - curMark) < 0.15f && (1.0f - curMark) > 0.0f) {
									// stay halo
									haloRadius = sunRadius + (scnWidth * 0.18f);
								} else if ((1.0f - curMark) >= 0.15f) {
									// push halo
									haloRadius = sunRadius + ((scnWidth * 2.5f) * (1.0f - curMark));
								} else {
									// no change
									haloRadius = sunRadius;
								}

							} else {
								// Morning half of the same triangle. Example: curMark 0.25 gives
								// (int)(0.5 * 1849) = 924.
								curStep = ((int) (2.0f * curMark * totalStep));

								if (curMark < 0.15f && (1.0f - curMark) > 0.0f) {
									// stay halo
									haloRadius = sunRadius + (scnWidth * 0.2f);
								} else if ((1.0f - curMark) >= 0.15f) {
									// pull halo
									haloRadius = sunRadius + ((scnWidth * 2.5f) * (curMark));
								} else {
									// no change
									haloRadius = sunRadius;
								}

							}
						}

						// The moon's rise is linear in its elevation, so 45 degrees gives half of
						// totalStep; a negative elevation puts the moon below the horizon line.
						if (moonAzimuth > -1) {
							moonStep = ((int) (moonElevation / 90.0 * totalStep));
						}

					} catch (Exception e) {
						// If parsing fails, the steps keep their zero defaults, which places the
						// sun and moon on the horizon line, and the halo keeps the plain sun
						// radius.
						e.printStackTrace();
					}

					// Screen y grows downward, so subtracting the step raises the body above the
					// horizon line.
					sunStartPositionY = sunEndPositionY - curStep;
					moonStartPositionY = sunEndPositionY - moonStep;

					// stars show once the sun is below -6 degrees
					if (curElevation < -6) {
						// Stars are drawn only while the sun is more than 6 degrees below the
						// horizon.
						isStar = true;
					} else {
						isStar = false;
					}

					// draw moon
					moonLux = MoonCalc.getMoonLux();
					isMoonWax = MoonCalc.getWax();
					// Moon x uses the same 360-degrees-per-bg1-width scale as the landscape;
					// landX1 is added only after the night re-centring below, so the moon stays
					// fixed to the terrain.
					float moonstartPositionX = (float) ((bg1.getWidth() / 360.0f) * moonAzimuth);
					// Moon phase
					Path path = new Path();
					// The lit shape is a half-disc rectangle on one side joined to an elliptical
					// arc whose inset is lux percent of the width. Example: width 200 and lux 30
					// give an inset of 60 and an oval from x 60 to 140. From 50 percent upward the
					// oval's left edge exceeds its right, which sends the arc to the other side.
					// Waning builds the mirror-image shape, and values from 50 up to 50.1 add one
					// extra half-disc contour.
					if (moonLux > 0) {
						path.reset();

						if (isMoonWax) {
							float offSetX = (float) ((moonLux * moon.getWidth()) / 100.0);
							if (moonLux >= 50 && moonLux < 50.1) {
								path.moveTo(moon.getWidth() / 2, 0);
								path.lineTo(0, 0);
								path.lineTo(0, moon.getHeight());
								path.lineTo(moon.getWidth(), moon.getHeight());
								path.lineTo(moon.getWidth() / 2, 0);
								path.close();
							}

							if (moonLux < 50) {
								path.moveTo(moon.getWidth() / 2, 0);
								path.lineTo(0, 0);
								path.lineTo(0, moon.getHeight());
								path.lineTo(moon.getWidth() / 2, moon.getHeight());
								RectF oval = new RectF(offSetX, 0, moon.getWidth() - offSetX, moon.getHeight());
								path.arcTo(oval, 90, 180);
								path.close();
							} else {
								path.moveTo(moon.getWidth() / 2, moon.getHeight());
								path.lineTo(0, moon.getHeight());
								path.lineTo(0, 0);
								path.lineTo(moon.getWidth() / 2, 0);
								RectF oval = new RectF(moon.getWidth() - offSetX, 0, offSetX, moon.getHeight());
								path.arcTo(oval, 270, 180);
								path.lineTo(moon.getWidth(), moon.getHeight());
								path.close();
							}
						} else {
							float offSetX = (float) ((moonLux * moon.getWidth()) / 100.0);
							if (moonLux >= 50 && moonLux < 50.1) {
								path.moveTo(moon.getWidth() / 2, 0);
								path.lineTo(moon.getWidth(), 0);
								path.lineTo(moon.getWidth(), moon.getHeight());
								path.lineTo(moon.getWidth() / 2, moon.getHeight());
								path.lineTo(moon.getWidth() / 2, 0);
								path.close();
							}

							if (moonLux < 50) {
								path.moveTo(moon.getWidth() / 2, moon.getHeight());
								path.lineTo(moon.getWidth(), moon.getHeight());
								path.lineTo(moon.getWidth(), 0);
								path.lineTo(moon.getWidth() / 2, 0);
								RectF oval = new RectF(offSetX, 0, moon.getWidth() - offSetX, moon.getHeight());
								path.arcTo(oval, 270, 180);
								path.lineTo(moon.getWidth() / 2, moon.getHeight());
								path.close();
							} else {
								path.moveTo(moon.getWidth() / 2, 0);
								path.lineTo(moon.getWidth(), 0);
								path.lineTo(moon.getWidth(), moon.getHeight());
								path.lineTo(moon.getWidth() / 2, moon.getHeight());
								RectF oval = new RectF(moon.getWidth() - offSetX, 0, offSetX, moon.getHeight());
								path.arcTo(oval, 90, 180);
								path.close();
							}
						}

						// A new clipped and rotated bitmap is made every frame the moon is lit;
						// the rotation angle is the moon's azimuth in degrees.
						clippedMoon = clipTheMoon(moon, path);
						clippedMoon = RotateBitmap(clippedMoon, (float) moonAzimuth);
					} else {
						clippedMoon = null;
					}

					// Without an azimuth the panorama scrolls by time of day, with bg1's width
					// standing for 86,400 seconds. Example: at 12:00, 43,200 seconds put the
					// middle of bg1 at the screen centre.
					if (curBearing <= -1) {
						float deg360BearingX = curSecond;
						landX1 = 0.0f - (bg1.getWidth() / 86400f) * deg360BearingX + (scnWidth / 2);
						if (landX1 > (0)) {
							landX2 = landX1 - bg2.getWidth();
						} else {
							landX2 = landX1 + bg1.getWidth();
						}
					}

					// Once the sun is more than 18 degrees below the horizon and the moon is up,
					// the view follows the moon's azimuth. activeBearing follows too, so clouds,
					// rain and snow drift relative to the new view.
					if (curElevation < -18.0 && moonElevation > 0) {
						activeBearing = moonAzimuth;
						float deg360BearingX = (float) moonAzimuth;
						landX1 = 0.0f - (bg1.getWidth() / 360.0f) * deg360BearingX + (scnWidth / 2);
						if (landX1 > (0)) {
							landX2 = landX1 - bg2.getWidth();
						} else {
							landX2 = landX1 + bg1.getWidth();
						}

					}

					moonstartPositionX += landX1;

					// Clouds processing
					// Load clouds
					boolean needCloud = false;

					// Any cloudiness above 0 asks for clouds; null or empty cloudiness asks for
					// none.
					if (cloudiness != null && cloudiness.equals("") == false) {
						if (Float.parseFloat(cloudiness) > 0) {
							needCloud = true;
						}
					}

					// keep existing clouds while cloudiness is unchanged
					if (needCloud && prevCloudiness == cloudiness && clouds != null) {
						// Keeping the existing list lets the clouds carry on moving instead of
						// respawning each frame.
						needCloud = false;
					}

					// The old cloud bitmaps are destroyed before the new list replaces them.
					if (needCloud) {
						prevCloudiness = cloudiness;

						// destroy resource
						if (clouds != null) {
							if (clouds.size() > 0) {
								for (int c = 0; c < clouds.size(); c++) {
									if (clouds.get(c).getCloud() != null) {
										if (!clouds.get(c).getCloud().isRecycled()) {
											clouds.get(c).destroyCloud();
										}
									}
								}
							}
						}

						// Counts how many half-width by sixth-height cloud boxes fit on the
						// screen, then doubles it. Example: 1080 x 1920 gives 2,073,600 / (540 *
						// 320) = 12, times 2 = 24, so cloudiness 60 gives (int)(0.6 * 24) = 14
						// clouds.
						int maxCloudArea = scnWidth * scnHeight / ((scnWidth / 2) * ((scnHeight / 6))) * 2;
						int totalCloud = 0;

						if (cloudiness == null) {
							totalCloud = 1;
						} else {
							totalCloud = (int) ((Float.parseFloat(cloudiness) / 100.0f) * maxCloudArea);
						}

						// The first character of the weather id picks the cloud type: "2" or "7"
						// gives 2, "3", "5" or "6" gives 1, and anything else gives 0. The type
						// later picks among the three cloud paints.
						int cloudType = 0;
						if (weatherid == null) {
							cloudType = 0;
						} else if (weatherid.startsWith("2") || weatherid.startsWith("7")) {
							cloudType = 2;
						} else if (weatherid.startsWith("3") || weatherid.startsWith("5") || weatherid.startsWith("6")) {
							cloudType = 1;
						} else {
							cloudType = 0; // 8
						}

						clouds = new ArrayList<CloudStruc>();
						for (int c = 0; c < totalCloud; c++) {
							CloudStruc cloud = new CloudStruc(TrueLifeEarth.this, new Rect(0, 0, (scnWidth / 2), (scnHeight / 6)), cloudType);
							clouds.add(cloud);
						}
					}

					if (clouds != null) {
						if (clouds.size() > 0 && bg1 != null) {
							updateCloudPosition(windSpeed, windBearing, activeBearing);
						}
					}

					// weather and lighting effect
					if (weatherid != null) {

						// The prefix tests run in order, so the longer codes such as "500" and
						// "501" are tested before the broader "51" to "53" group. Codes 611, 612,
						// 615 and 616 also match the heavy snow group below, so they produce rain
						// and snow together.
						int totalRainDrop = 0;

						// Early Rain
						if (weatherid.startsWith("30")) {
							rainType = 0;
							totalRainDrop = 10;
						}

						// Moderate Rain 31-32
						else if (weatherid.startsWith("31") || weatherid.startsWith("32")) {
							rainType = 0;
							totalRainDrop = 20;
						}

						// Light Rain 500, 611 612 615 616
						else if (weatherid.startsWith("500") || weatherid.startsWith("611") || weatherid.startsWith("612") || weatherid.startsWith("615") || weatherid.startsWith("616")) {
							rainType = 1;
							totalRainDrop = 30;
						}

						// Moderate Rain 501
						else if (weatherid.startsWith("501")) {
							rainType = 1;
							totalRainDrop = 50;
						}

						// Heavy Rain 502-504
						else if (weatherid.startsWith("502") || weatherid.startsWith("503") || weatherid.startsWith("504")) {
							rainType = 2;
							totalRainDrop = 80;
						}
						// Very Heavy Rain 51-53
						else if (weatherid.startsWith("51") || weatherid.startsWith("52") || weatherid.startsWith("53")) {
							rainType = 3;
							totalRainDrop = 100;
						}

						// Lightning 20
						else if (weatherid.startsWith("20")) {
							rainType = 4;
							totalRainDrop = 150;
						}
						// Thunderstorm 21-23
						else if (weatherid.startsWith("21") || weatherid.startsWith("22") || weatherid.startsWith("23")) {
							rainType = 5;
							totalRainDrop = 150;
						} else {
							rainType = -1;
						}

						// Drops are rebuilt only when the rain type changes, so steady rain keeps
						// its moving drops.
						if (rainType > -1) {
							if (prevRainType != rainType) {
								prevRainType = rainType;
								rains = new ArrayList<RainStruc>();

								for (int r = 0; r < totalRainDrop; r++) {
									RainStruc rain = new RainStruc(rainType, scnWidth, scnHeight);
									rains.add(rain);
								}
							}

							// A bolt sequence is created only for types 4 and 5 and only when none
							// is active. The drawing block sets lightnings to null at the end of a
							// sequence, so a continuing storm starts a new one on a later frame.
							if (rainType >= 4 && lightnings == null) {
								lightnings = new LightningStruc(rainType, scnWidth, scnHeight);
								lightningFreqIndex = -1;
								lightningstage = -1;
							}
						} else {
							rains = null;
						}

						// Snow
						int totalSnowDrop = 0;
						// Light snow
						if (weatherid.startsWith("600")) {
							// Snow types 0 to 2 carry 80, 150 and 200 flakes. The "62" type leaves
							// the count at 0, so its list is empty.
							snowType = 0;
							totalSnowDrop = 80;

						}

						// Moderate Snow
						else if (weatherid.startsWith("601")) {
							snowType = 1;
							totalSnowDrop = 150;
						}
						// Heavy Snow
						else if (weatherid.startsWith("602") || weatherid.startsWith("611") || weatherid.startsWith("612") || weatherid.startsWith("615") || weatherid.startsWith("616")) {
							snowType = 2;
							totalSnowDrop = 200;
						} else if (weatherid.startsWith("62")) {
							// Shower Snow
							snowType = 3;
						} else {
							snowType = -1;
						}

						// As with rain, flakes are rebuilt only when the snow type changes.
						if (snowType > -1 && prevSnowType != snowType) {
							prevSnowType = snowType;
							snows = new ArrayList<>();

							for (int r = 0; r < totalSnowDrop; r++) {
								SnowStruc snow = new SnowStruc(snowType, scnWidth, scnHeight);
								snows.add(snow);
							}
						}

						if (snowType < 0) {
							snows = null;
						}

						// Mist
						if (weatherid.startsWith("701")) {
							// Mist
							mistType = 1;
						}

						else if (weatherid.startsWith("72")) {
							// Smoke
							mistType = 2;
						}

						else if (weatherid.startsWith("74")) {
							// Fog
							mistType = 3;
						} else {
							// none
							mistType = -1;
						}

						// The mist strength is set only when the mist type changes. It feeds the
						// alpha digits of the mist colour.
						if (mistType > 0) {
							// Example: light mist, type 1, gives 60, which the draw step turns
							// into "#60F2FFFF".
							if (prevMistType != mistType) {
								prevMistType = mistType;
								if (mistType == 1) {
									totalMist = 60;
								} else if (mistType == 2) {
									totalMist = 80;
								} else {
									totalMist = 99;
								}
							}
						} else {
							totalMist = 0;
						}
					}

					// Particles move before painting, so each frame draws their new positions.
					if (rains != null) {
						updateRainPosition(windSpeed, windBearing, activeBearing);
					}

					if (snows != null) {
						updateSnowPosition(windSpeed, windBearing, activeBearing);
					}

					// stars
					if (stars == null && bg1 != null) {
						// 20 stars are scattered over the sky area above the field; they persist
						// until initData clears the list.
						stars = new ArrayList<StarStruct>();
						int totalStar = 20;
						for (int s = 0; s < totalStar; s++) {
							stars.add(new StarStruct(new Rect(0, 0, scnWidth, (scnHeight - bg1.getHeight()))));
						}
					}

					// do windmill calculation
					if (pole != null) {
						// With an azimuth, the poles stand at 250, 300 and 350 degrees of the
						// panorama. In time-of-day mode they stand at the points for 19:00, 19:15
						// and 19:30, since 68,400,000 ms is 19 hours. Example: with bg1 width
						// 3600, pole 1 sits 2500 pixels into bg1 before landX1 is added.
						if (curBearing > -1) {
							poleX1 = (bg1.getWidth()) * 250.0f / 360.0f;
							poleX2 = (bg1.getWidth()) * 300.0f / 360.0f;
							poleX3 = (bg1.getWidth()) * 350.0f / 360.0f;
						} else {
							poleX1 = 68400000f * (bg1.getWidth()) / 86400000f;
							poleX2 = 69300000f * (bg1.getWidth()) / 86400000f;
							poleX3 = 70200000f * (bg1.getWidth()) / 86400000f;
						}

						poleX1 += landX1;
						poleX2 += landX1;
						poleX3 += landX1;

						// Each pole's base sits 10 percent of the way from the horizon to the
						// screen bottom. Example: horizon 1620 on a 1920 screen gives 1650 minus
						// the pole height as the top.
						poleY1 = (float) (sunEndPositionY + ((scnHeight - sunEndPositionY) * 0.1) - pole.getHeight());
						poleY2 = poleY1;
						poleY3 = poleY1;

						// A wind mill object is created the first time its pole comes on screen
						// and then kept. The blades turn only on frames where at least one pole is
						// visible.
						if ((poleX1 >= 0 && poleX1 <= scnWidth) || (poleX2 >= 0 && poleX2 <= scnWidth) || (poleX3 >= 0 && poleX3 <= scnWidth)) {
							isWindMill = true;
						}

						if (isWindMill) {
							if (poleX1 >= 0 && poleX1 <= scnWidth) {
								if (windMill1 == null) {
									windMill1 = new WindMill(pole.getHeight() / 2.0f);
								}
							}

							if (poleX2 >= 0 && poleX2 <= scnWidth) {
								if (windMill2 == null) {
									windMill2 = new WindMill(pole.getHeight() / 2.0f);
								}
							}
							if (poleX3 >= 0 && poleX3 <= scnWidth) {
								if (windMill3 == null) {
									windMill3 = new WindMill(pole.getHeight() / 2.0f);
								}
							}

							updateWindMillPosition(windSpeed, windBearing, activeBearing);
						}

					}

					// Non-short-circuit & evaluates every test, and the frame is painted only if
					// all the bitmaps and the holder exist.
					if ((bg1 != null) & (bg2 != null) & (sh != null) & (tree != null) & (moon != null) & (pole != null)) {
						// lockCanvas can return null when the surface cannot be drawn; the whole
						// paint step is then skipped for this frame.
						Canvas canvas = sh.lockCanvas();
						if (canvas != null) {
							// The sky base is one colour tinted by the ambient filter for sun
							// elevation, rain, snow and any lightning flash.
							Paint fillPaint = new Paint();
							fillPaint.setColorFilter(customFilter.ambientLighting(curElevation, rainType, snowType, isLightning));
							fillPaint.setColor(0xff0094FF);
							canvas.drawRect(0, 0, scnWidth, scnHeight, fillPaint);

							// Between 0 and 18 degrees of elevation a vertical gradient runs from
							// transparent half a sun radius above the sun down to an opaque warm
							// colour at the horizon. Each of the four elevation bands uses its own
							// colour pair.
							if (curElevation >= 0.0 && curElevation < 18.0) {
								// sky gradient color
								Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
								linePaint.setColorFilter(customFilter.ambientLighting(curElevation, rainType, snowType, isLightning));
								linePaint.setStyle(Paint.Style.FILL);
								linePaint.setDither(true);
								if (curElevation > 12) {
									linePaint.setShader(new LinearGradient(0.0f, sunStartPositionY - (sunRadius / 2.0f), 0.0f, sunEndPositionY, Color.parseColor("#000094FF"), Color
											.parseColor("#FFFFF2CE"), Shader.TileMode.CLAMP));
								} else if (curElevation > 8) {
									linePaint.setShader(new LinearGradient(0.0f, sunStartPositionY - (sunRadius / 2.0f), 0.0f, sunEndPositionY, Color.parseColor("#00FFF2CE"), Color
											.parseColor("#FFFFF091"), Shader.TileMode.CLAMP));
								} else if (curElevation > 4) {
									linePaint.setShader(new LinearGradient(0.0f, sunStartPositionY - (sunRadius / 2.0f), 0.0f, sunEndPositionY, Color.parseColor("#00FFF091"), Color
											.parseColor("#FFFF530F"), Shader.TileMode.CLAMP));
								} else {
									linePaint.setShader(new LinearGradient(0.0f, sunStartPositionY - (sunRadius / 2.0f), 0.0f, sunEndPositionY, Color.parseColor("#00601CFF"), Color
											.parseColor("#FFFF0400"), Shader.TileMode.CLAMP));
								}

								canvas.drawRect(0, 0, scnWidth, sunEndPositionY + 40.0f, linePaint);
							}

							// stars draw
							if (isStar && stars != null) {
								// Star states 0 to 6 step the brightness down and back up through
								// 255, 200 and 128.
								if (stars.size() > 0) {
									Paint starPaint = new Paint();
									for (int s = 0; s < stars.size(); s++) {
										int starState = stars.get(s).getState();

										if (starState == 0) {
											starPaint.setARGB(255, 255, 255, 255);
										} else if (starState == 1) {
											starPaint.setARGB(255, 200, 200, 200);
										} else if (starState == 2) {
											starPaint.setARGB(255, 128, 128, 128);
										} else if (starState == 3) {
											starPaint.setARGB(255, 128, 128, 128);
										} else if (starState == 4) {
											starPaint.setARGB(255, 200, 200, 200);
										} else if (starState == 5) {
											starPaint.setARGB(255, 255, 255, 255);
										} else if (starState == 6) {
											starPaint.setARGB(255, 255, 255, 255);
										}

										canvas.drawCircle(stars.get(s).getPosX(), stars.get(s).getPosY(), stars.get(s).getRadius(), starPaint);
									}
								}
							}

							// sun halo and core
							// draw sun halo
							Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
							// The halo is centred one radius below the sun's top edge, the same
							// centre as the core, and fades from opaque to fully transparent at
							// haloRadius.
							haloPaint.setStyle(Paint.Style.FILL);
							haloPaint.setShader(new RadialGradient(scnWidth / 2, sunStartPositionY + sunRadius, haloRadius, Color.parseColor("#FF" + customFilter.sunHaloColoring(curElevation)),
									Color.parseColor("#00" + customFilter.sunHaloColoring(curElevation)), Shader.TileMode.CLAMP));
							haloPaint.setDither(true);
							canvas.drawCircle(scnWidth / 2, sunStartPositionY + sunRadius, haloRadius, haloPaint);

							// draw sun core
							Paint fPaint = new Paint();
							// The core's gradient spans only a third of the sun radius, so the
							// outer part of the drawn circle takes the faint end colour.
							fPaint.setStyle(Paint.Style.FILL);
							fPaint.setColorFilter(customFilter.sunCoreLighting(curElevation));
							fPaint.setShader(new RadialGradient(scnWidth / 2, sunStartPositionY + sunRadius, (sunRadius / 3.0f), Color.parseColor("#FF"
									+ customFilter.sunCoreColoring(curElevation)), Color.parseColor("#10" + customFilter.sunCoreColoring(curElevation)), Shader.TileMode.CLAMP));
							canvas.drawCircle(scnWidth / 2, sunStartPositionY + sunRadius, sunRadius, fPaint);

							// draw the moon, its alpha depends on sun and moon position
							if (clippedMoon != null) {
								// The moon's alpha comes from CustomFilter and depends on both
								// bodies' positions and half the clipped moon's width.
								Paint moonPaint = new Paint();
								moonPaint.setStyle(Paint.Style.FILL);
								moonPaint.setColorFilter(customFilter.moonCoreLighting(curElevation));

								moonPaint.setAlpha(customFilter.moonAlphaIndex(curElevation, curBearing, sunRadius, moonElevation, moonAzimuth, clippedMoon.getWidth() / 2));
								canvas.drawBitmap(clippedMoon, moonstartPositionX, moonStartPositionY, moonPaint);
							}

							// draw clouds
							if (clouds != null) {
								if (clouds.size() > 0) {
									for (int c = 0; c < clouds.size(); c++) {
										Paint cloudPaint;
										// The cloud type picks one of the three shared paints, and
										// its colour filter is reset on every cloud.
										if (clouds.get(c).getCloudType() == 0) {
											cloudPaint = whitePaint;
										} else if (clouds.get(0).getCloudType() == 1) {
											cloudPaint = greyPaint;
										} else {
											cloudPaint = rainPaint;
										}
										// add light tint
										cloudPaint.setColorFilter(customFilter.ambientLighting(curElevation, rainType, snowType, isLightning));

										// A cloud at scale 1 is drawn as is, any other non-zero
										// scale is resized into a new bitmap each frame, and scale
										// 0 is not drawn.
										if (clouds.get(c).getScaleFactor() == 1) {
											canvas.drawBitmap(clouds.get(c).getCloud(), clouds.get(c).getPosX(), clouds.get(c).getPosY(), cloudPaint);
										} else {
											if (clouds.get(c).getScaleFactor() != 0) {
												canvas.drawBitmap(getResizedBitmap(clouds.get(c).getCloud(), clouds.get(c).getScaleFactor()), clouds.get(c).getPosX(), clouds.get(c).getPosY(), cloudPaint);
											}
										}
									}
								}
							}

							// draw bg1 and bg2
							Paint paint = new Paint();
							// Both landscape halves sit on the bottom edge, at the horizontal
							// positions worked out from the sun, the moon or the time.
							paint.setColorFilter(customFilter.ambientLighting(curElevation, rainType, snowType, isLightning));
							canvas.drawBitmap(bg1, landX1, scnHeight - bg1.getHeight(), paint);
							canvas.drawBitmap(bg2, landX2, scnHeight - bg2.getHeight(), paint);

							// draw Tree
							if (landX1 >= -tree.getWidth() && landX1 <= scnWidth) {
								// The tree is pinned to bg1's left edge and drawn only while that
								// spot overlaps the screen.
								paint = new Paint();
								paint.setColorFilter(customFilter.ambientLighting(curElevation, rainType, snowType, isLightning));
								canvas.drawBitmap(tree, landX1, scnHeight - bg1.getHeight(), paint);
							}

							// draw wind mills
							if (isWindMill) {
								// Only the wind mill objects created so far are drawn, at their
								// current pole positions. The red lights are drawn at all three
								// hubs whenever the day stage is below 4.
								Paint windMillPaint = new Paint();
								windMillPaint.setStyle(Paint.Style.FILL);
								windMillPaint.setColor(Color.parseColor("#CCDEFF"));
								windMillPaint.setColorFilter(customFilter.ambientLighting(curElevation, rainType, snowType, isLightning));

								// Pole
								if (windMill1 != null) {
									canvas.drawBitmap(pole, poleX1, poleY1, windMillPaint);
									canvas.drawCircle(poleX1 + pole.getWidth() / 2.0f, poleY1, pole.getWidth() / 4.0f, windMillPaint);
									canvas.drawPath(windMill1.getBlades(poleX1 + pole.getWidth() / 2.0f, poleY1, curBladeAngle), windMillPaint);
								}

								if (windMill2 != null) {
									canvas.drawBitmap(pole, poleX2, poleY2, windMillPaint);
									canvas.drawCircle(poleX2 + pole.getWidth() / 2.0f, poleY2, pole.getWidth() / 4.0f, windMillPaint);
									canvas.drawPath(windMill2.getBlades(poleX2 + pole.getWidth() / 2.0f, poleY2, curBladeAngle), windMillPaint);
								}

								if (windMill3 != null) {
									canvas.drawBitmap(pole, poleX3, poleY3, windMillPaint);
									canvas.drawCircle(poleX3 + pole.getWidth() / 2.0f, poleY3, pole.getWidth() / 4.0f, windMillPaint);
									canvas.drawPath(windMill3.getBlades(poleX3 + pole.getWidth() / 2.0f, poleY3, curBladeAngle), windMillPaint);
								}

								// draw warning light
								if (customFilter.getDayStage() < 4) {
									Paint redPaint = new Paint();
									redPaint.setColor(Color.RED);
									redPaint.setStyle(Paint.Style.FILL);
									canvas.drawCircle(poleX1 + pole.getWidth() / 2.0f, poleY1, pole.getWidth() / 10.0f, redPaint);
									canvas.drawCircle(poleX2 + pole.getWidth() / 2.0f, poleY2, pole.getWidth() / 10.0f, redPaint);
									canvas.drawCircle(poleX3 + pole.getWidth() / 2.0f, poleY3, pole.getWidth() / 10.0f, redPaint);

								}

							}

							// draw rains
							if (rains != null) {
								// Each drop is a line whose gradient runs from opaque at its
								// bottom point to transparent at its top.
								if (rains.size() > 0) {
									Paint pPaint = new Paint();
									pPaint.setStyle(Paint.Style.STROKE);
									pPaint.setColorFilter(customFilter.ambientLighting(curElevation, rainType, snowType, isLightning));

									for (int r = 0; r < rains.size(); r++) {
										pPaint.setShader(new LinearGradient(rains.get(r).getBottomX(), rains.get(r).getBottomY(), rains.get(r).getTopX(), rains.get(r).getTopY(), Color.parseColor("#FFF0F0F0"),
												Color.parseColor("#00F0F0F0"), Shader.TileMode.CLAMP));

										canvas.drawLine(rains.get(r).getBottomX(), rains.get(r).getBottomY(), rains.get(r).getTopX(), rains.get(r).getTopY(), pPaint);
									}
								}
							}

							// draw snows
							if (snows != null) {
								if (snows.size() > 0) {
									Paint sPaint = new Paint();
									sPaint.setStyle(Paint.Style.FILL);
									// Flakes share one semi-transparent colour, tinted like the
									// rest of the scene.
									sPaint.setColor(Color.parseColor("#A0F2FFFF"));
									sPaint.setColorFilter(customFilter.ambientLighting(curElevation, rainType, snowType, isLightning));

									for (int s = 0; s < snows.size(); s++) {
										canvas.drawCircle(snows.get(s).getPosX(), snows.get(s).getPosY(), snows.get(s).getRadius(), sPaint);
									}
								}
							}

							// draw mist cover the whole field
							if (mistType > -1) {
								// Mist covers the whole screen with one flat tint.
								Paint mPaint = new Paint();
								mPaint.setStyle(Paint.Style.FILL);

								if (totalMist == 0) {
									mPaint.setColor(Color.parseColor("#00F2FFFF"));
								} else {
									// totalMist is pasted in as the two alpha hex digits. 60 gives
									// "#60F2FFFF", which is alpha 0x60 = 96. 99 gives alpha 0x99 =
									// 153. The values set in the mist block must therefore stay two
									// digits.
									mPaint.setColor(Color.parseColor("#" + totalMist + "F2FFFF"));
								}

								mPaint.setColorFilter(customFilter.ambientLighting(curElevation, rainType, snowType, isLightning));
								canvas.drawRect(0, 0, scnWidth, scnHeight, mPaint);
							}

							// draw lightning
							if (lightnings != null) {
								// Trace with freq 50 and maxStage 3. At frame index 49 the scene
								// flashes. At 50 stage 0 is drawn, at 51 the flash goes off, and
								// at 52 it comes back on. Stages 1 and 2 repeat this pattern from
								// 53 and 56, and stage 2 switches the flash off. At 59 the stage
								// reaches 3, so the sequence resets and lightnings becomes null.
								lightningFreqIndex++;
								if (lightningFreqIndex >= (lightnings.getFreq() - 1)) {
									if ((lightningFreqIndex + 1) == lightnings.getFreq()) {
										// Fire the bolt
										isLightning = true;
										holdLighting = 0;
									} else {

										if (holdLighting == 0) {
											lightningstage++;
											if (lightningstage >= lightnings.getMaxStage()) {
												lightningstage = 0;
												lightningFreqIndex = 0;
												lightnings = null;
												isLightning = false;
											} else {
												if (rainType >= 4) {

													// draw lightning
													Paint bPaint = new Paint();
													bPaint.setStyle(Paint.Style.STROKE);
													bPaint.setStrokeWidth(3f);
													bPaint.setColor(Color.parseColor("#FFFFFFFF"));

													canvas.drawPath(lightnings.getBolt(lightningstage), bPaint);
												}

												if (lightningstage == (lightnings.getMaxStage() - 1)) {
													isLightning = false;
												}
											}

											holdLighting++;
										} else if (holdLighting == 1) {
											isLightning = false;
											holdLighting++;
										} else if (holdLighting == 2) {
											holdLighting = 0;
											if (lightningstage == (lightnings.getMaxStage() - 1)) {
												isLightning = false;
											} else {
												isLightning = true;
											}
										}
									}
								}

							}

							// draw information text
							Rect bounds = new Rect();

							// Text paint with a black offset shadow; every size below is
							// multiplied by mScaledDensity.
							Paint tPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
							tPaint.setStrokeWidth(2);
							tPaint.setStyle(Paint.Style.FILL_AND_STROKE);
							tPaint.setTextAlign(Paint.Align.LEFT);
							tPaint.setShadowLayer(5, 8, 8, Color.BLACK);

							// The text starts 10 scaled pixels from the left and 28 from the top,
							// the same top value the tap band in onTouchEvent uses.
							tX = 10 * mScaledDensity;
							tY = 28 * mScaledDensity;

							boolean hasConnected = false;

							// Data counts as received once temperature_Min holds a value other
							// than the "-" literal.
							if (temperature_Min != null) {
								if (temperature_Min != "-") {
									hasConnected = true;
								}
							}

							// Status messages come before weather data: no internet first, then no
							// location, then a sync message while data is still missing.
							if (hasConnected == false || noInternet || noService) {
								if (noInternet) {
									tPaint.setColor(0xffff0000);
									tPaint.setTextSize(16 * mScaledDensity);
									// The measured text height moves the baseline down so the
									// text's top stays near the starting y.
									tPaint.getTextBounds("Acquiring internet... ", 0, 22, bounds);

									tY = bounds.height() + tY - 5 * mScaledDensity;

									canvas.drawText("Acquiring internet... ", tX, tY, tPaint);
								} else if (noService) {
									tPaint.setColor(0xffff0000);
									tPaint.setTextSize(16 * mScaledDensity);
									tPaint.getTextBounds("Acquiring location... ", 0, 22, bounds);

									tY = bounds.height() + tY - 5 * mScaledDensity;

									canvas.drawText("Acquiring location... ", tX, tY, tPaint);
								} else {
									tPaint.setColor(0xffff0000);
									tPaint.setTextSize(16 * mScaledDensity);
									tPaint.getTextBounds("Refreshing data... ", 0, 16, bounds);

									tY = bounds.height() + tY - 5 * mScaledDensity;

									canvas.drawText("Syncing data... ", tX, tY, tPaint);
								}
							} else if (runningFetchData && staleCount < 2) {
								// "Fetching data..." shows only for the first two stale timer
								// ticks, about 10 seconds; after that the normal info line
								// returns.
								tPaint.setColor(0xffff0000);
								tPaint.setTextSize(16 * mScaledDensity);
								tPaint.getTextBounds("Fetching data... ", 0, 16, bounds);

								tY = bounds.height() + tY - 5 * mScaledDensity;

								canvas.drawText("Fetching data... ", tX, tY, tPaint);
							} else {
								// Setting staleCount to 5 keeps it above 2, so the fetching
								// message stays hidden until new data resets the count.
								if (runningFetchData && staleCount > 0) {
									staleCount = 5;
								}

								// select which info line to display
								if (infoCounter != 60 && infoCounter != 120 && infoCounter != 180 && infoCounter != 240 && infoCounter != 300 && infoCounter != 360 && infoCounter != 420) {

									// Bands: up to 60 weather, 120 temperature, 180 wind, 240
									// sunrise and sunset, 300 sun, 360 moon, 420 season, 560
									// forecast. Each frame adds one, and once 3 seconds pass since
									// the last switch the counter jumps into the next band (61,
									// 120, 181, and so on). Landing exactly on a multiple of 60 up
									// to 420 restarts the 3-second clock instead.
									if (curDisplayTime - lastDisplayTime > 3000) {
										// change info by time
										if (infoCounter < 60) {
											infoCounter = 61;
										} else if (infoCounter < 120) {
											infoCounter = 120;
										} else if (infoCounter < 180) {
											infoCounter = 181;
										} else if (infoCounter < 240) {
											infoCounter = 241;
										} else if (infoCounter < 300) {
											infoCounter = 301;
										} else if (infoCounter < 360) {
											infoCounter = 361;
										} else if (infoCounter < 480) {
											infoCounter = 481;
										} else {
											infoCounter = 1;
										}
										lastDisplayTime = curDisplayTime;
									} else {
										infoCounter++;
									}

								} else {
									infoCounter++;
									lastDisplayTime = curDisplayTime;
								}

								// Hiding the info skips only the drawing; the counter above still
								// advances.
								if (hideInfo == false) {
									// Any exception, such as a fetched value that is not a number,
									// ends this frame's info line without disturbing the rest of
									// the frame.
									try {
										if (infoCounter <= 60) {

											tPaint.setColor(0xffffffff);
											tPaint.setTextSize(16 * mScaledDensity);
											tPaint.getTextBounds("Weather ", 0, 8, bounds);
											tY = tY + bounds.height();

											canvas.drawText("Weather ", tX, tY, tPaint);

											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xff00ff00);

											if (weatherName == null) {
												canvas.drawText("-", tX, tY, tPaint);
											} else {
												if (weatherName.equals("")) {
													canvas.drawText("-", tX, tY, tPaint);
												} else if (weatherName.length() > 1) {
													// Only the first letter is upper-cased; a
													// one-character name shows "-".
													canvas.drawText(Character.toString(weatherName.charAt(0)).toUpperCase() + weatherName.substring(1), tX, tY, tPaint);
												} else {
													canvas.drawText("-", tX, tY, tPaint);
												}

											}
										} else if (infoCounter <= 120) {
											// Shows minimum, current and maximum in °C, with the
											// current value larger and to two decimals, and then
											// the same three values in °F.
											tPaint.setColor(0xffffffff);
											tPaint.setTextSize(16 * mScaledDensity);
											tPaint.getTextBounds("°C", 0, "°C".length(), bounds);
											tY = tY + bounds.height();

											canvas.drawText("°C", tX, tY, tPaint);
											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xffffff00);
											if (temperature_Min == null) {
												// Replaces null with the "-" literal in the field
												// itself, which the later checks compare against.
												temperature_Min = "-";
											}

											if (temperature_Min != "-") {
												canvas.drawText("" + UnitUtil.formatLocaleString(Float.parseFloat(temperature_Min), 1), tX, tY, tPaint);
												tPaint.getTextBounds("" + UnitUtil.formatLocaleString(Float.parseFloat(temperature_Min), 1), 0,
														("" + UnitUtil.formatLocaleString(Float.parseFloat(temperature_Min), 1)).length(), bounds);
											} else {
												canvas.drawText("-", tX, tY, tPaint);
												tPaint.getTextBounds("-", 0, "-".length(), bounds);
											}

											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xff00ff00);
											tPaint.setTextSize(20 * mScaledDensity);
											if (temperature == null) {
												temperature = "-";
											}

											if (temperature != "-") {
												canvas.drawText("" + UnitUtil.formatLocaleString(Float.parseFloat(temperature), 2), tX, tY, tPaint);
												tPaint.getTextBounds("" + UnitUtil.formatLocaleString(Float.parseFloat(temperature), 2), 0,
														("" + UnitUtil.formatLocaleString(Float.parseFloat(temperature), 2)).length(), bounds);
											} else {
												canvas.drawText("-", tX, tY, tPaint);
												tPaint.getTextBounds("-", 0, "-".length(), bounds);
											}

											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xffff0000);
											tPaint.setTextSize(16 * mScaledDensity);
											if (temperature_Max != "-") {
												canvas.drawText("" + UnitUtil.formatLocaleString(Float.parseFloat(temperature_Max), 1), tX, tY, tPaint);
												tPaint.getTextBounds("" + UnitUtil.formatLocaleString(Float.parseFloat(temperature_Max), 1), 0,
														("" + UnitUtil.formatLocaleString(Float.parseFloat(temperature_Max), 1)).length(), bounds);
											} else {
												canvas.drawText("-", tX, tY, tPaint);
												tPaint.getTextBounds("-", 0, "-".length(), bounds);
											}

											tX = bounds.width() + tX + 20 * mScaledDensity;

											tPaint.setColor(0xffffffff);
											tPaint.setTextSize(16 * mScaledDensity);
											canvas.drawText("°F", tX, tY, tPaint);
											tPaint.getTextBounds("°F", 0, "°F".length(), bounds);
											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xffffff00);
											String ftemperature_Min;
											String ftemperature;
											String ftemperature_Max;

											if (temperature_Min == "-") {
												ftemperature_Min = "-";
											} else {
												// Fahrenheit is 1.8 * C + 32. Example: 20 gives
												// 68.0.
												ftemperature_Min = UnitUtil.formatLocaleString(((1.8f * Float.parseFloat(temperature_Min)) + 32.0f), 1);
											}
											canvas.drawText("" + ftemperature_Min, tX, tY, tPaint);
											tPaint.getTextBounds("" + ftemperature_Min, 0, ("" + ftemperature_Min).length(), bounds);

											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xff00ff00);
											tPaint.setTextSize(20 * mScaledDensity);

											if (temperature == "-") {
												ftemperature = "-";
											} else {
												ftemperature = UnitUtil.formatLocaleString(((1.8f * Float.parseFloat(temperature)) + 32.0f), 2);
											}
											canvas.drawText("" + ftemperature, tX, tY, tPaint);
											tPaint.getTextBounds("" + ftemperature, 0, ("" + ftemperature).length(), bounds);

											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xffff0000);
											tPaint.setTextSize(16 * mScaledDensity);

											if (temperature_Max == "-") {
												ftemperature_Max = "-";
											} else {
												ftemperature_Max = UnitUtil.formatLocaleString(((1.8f * Float.parseFloat(temperature_Max)) + 32.0f), 1);
											}
											canvas.drawText("" + ftemperature_Max, tX, tY, tPaint);

										} else if (infoCounter <= 180) {

											tPaint.setColor(0xffffffff);
											tPaint.setTextSize(14 * mScaledDensity);
											tPaint.getTextBounds("Windspeed ", 0, 10, bounds);
											tY = tY + bounds.height();

											canvas.drawText("Windspeed ", tX, tY, tPaint);

											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xff00ff00);

											String sWindSpeed;
											if (windSpeed == null) {
												sWindSpeed = "-";
											} else {
												// Converts metres per second to feet per second with
												// 3.28083989501. Example: "5" becomes "5 m/s  16.40
												// fps".
												sWindSpeed = windSpeed + " m/s  " + UnitUtil.formatLocaleString((Float.parseFloat(windSpeed) * 3.28083989501), 2) + " fps";
											}

											canvas.drawText(sWindSpeed, tX, tY, tPaint);
											tPaint.getTextBounds(sWindSpeed, 0, sWindSpeed.length(), bounds);

											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xffffffff);
											canvas.drawText("Direction ", tX, tY, tPaint);
											tPaint.getTextBounds("Direction ", 0, 10, bounds);

											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xff00ff00);

											String direction;

											if (windBearing == null) {
												direction = "-";
											} else {
												direction = windBearing;
											}

											// The bearing string is shown as fetched, so a compass
											// letter appears with a degree sign.
											canvas.drawText(direction + "°", tX, tY, tPaint);

										} else if (infoCounter <= 240) {

											tPaint.setColor(0xffffffff);
											tPaint.setTextSize(16 * mScaledDensity);
											tPaint.getTextBounds("Sunrise ", 0, 8, bounds);
											tY = tY + bounds.height();

											canvas.drawText("Sunrise ", tX, tY, tPaint);

											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xffff0000);
											if (srHour == null) {
												srHour = "--:--";
											}

											canvas.drawText(srHour, tX, tY, tPaint);
											tPaint.getTextBounds(srHour, 0, srHour.length(), bounds);
											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xffffffff);
											canvas.drawText("Sunset ", tX, tY, tPaint);
											tPaint.getTextBounds("Sunset ", 0, 7, bounds);
											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xffffff00);
											if (ssHour == null) {
												ssHour = "--:--";
											}

											canvas.drawText(ssHour, tX, tY, tPaint);

										} else if (infoCounter <= 300) {
											tPaint.setColor(0xffffffff);
											tPaint.setTextSize(16 * mScaledDensity);
											tPaint.getTextBounds("Sun ", 0, 4, bounds);

											tY = tY + bounds.height();
											canvas.drawText("Sun ", tX, tY, tPaint);
											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xff00ff00);

											// Shows the sun's elevation and bearing from this
											// frame's SunCalc results, to one decimal.
											String sEle = UnitUtil.formatLocaleString(curElevation, 1) + "° (E)";

											canvas.drawText(sEle, tX, tY, tPaint);
											tPaint.getTextBounds(sEle, 0, sEle.length(), bounds);

											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xff00ff00);

											String curB = UnitUtil.formatLocaleString(curBearing, 1) + "° (B)";

											canvas.drawText(curB, tX, tY, tPaint);
										} else if (infoCounter <= 360) {
											tPaint.setColor(0xffffffff);
											tPaint.setTextSize(16 * mScaledDensity);
											tPaint.getTextBounds("Moon ", 0, 5, bounds);

											tY = tY + bounds.height();
											canvas.drawText("Moon ", tX, tY, tPaint);
											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xff00ff00);
											String sEle = UnitUtil.formatLocaleString(moonElevation, 1) + "° (E)";
											canvas.drawText(sEle, tX, tY, tPaint);
											tPaint.getTextBounds(sEle, 0, sEle.length(), bounds);
											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xff00ff00);
											String curB = UnitUtil.formatLocaleString(moonAzimuth, 1) + "° (B)";
											canvas.drawText(curB, tX, tY, tPaint);
											tPaint.getTextBounds(curB, 0, curB.length(), bounds);
											tX = bounds.width() + tX + 10 * mScaledDensity;

											tPaint.setColor(0xff00ff00);
											// Moon illumination percent, as used for the phase
											// path.
											String lux = UnitUtil.formatLocaleString(moonLux, 1) + "%";
											canvas.drawText(lux, tX, tY, tPaint);
										} else if (infoCounter <= 420) {
											tPaint.setColor(0xffffffff);
											tPaint.setTextSize(16 * mScaledDensity);
											tPaint.getTextBounds("Season ", 0, 7, bounds);
											tY = tY + bounds.height();

											canvas.drawText("Season ", tX, tY, tPaint);

											tX = bounds.width() + tX + 10 * mScaledDensity;

											// The season colour depends only on the name; anything
											// but Spring, Summer or Authum is white.
											if (curSeason.equals("Spring")) {
												tPaint.setColor(0xff00ff00);
											} else if (curSeason.equals("Summer")) {
												tPaint.setColor(Color.rgb(255, 38, 0));
											} else if (curSeason.equals("Authum")) {
												tPaint.setColor(Color.rgb(255, 142, 81));
											} else {
												tPaint.setColor(0xffffffff);
											}

											canvas.drawText(curSeason, tX, tY, tPaint);

										} else if (infoCounter <= 560) {
											tPaint.setColor(0xffffffff);
											tPaint.setTextSize(16 * mScaledDensity);

											// The forecast band uses a more compact layout: the
											// baseline moves less than in the other lines, and
											// later text is drawn at 8 scaled pixels.
											tPaint.getTextBounds("3-Hourly ", 0, 8, bounds);

											tY = bounds.height() + tY - 5 * mScaledDensity;

											canvas.drawText("3-Hourly  ", tX, tY, tPaint);

											tX = bounds.width() + tX + 10 * mScaledDensity;
											if (wForeCast == null || wForeCastHour == null) {
												canvas.drawText("-", tX, tY, tPaint);
											} else {
												if (wForeCast.size() > 0) {
													tPaint.setTextSize(8 * mScaledDensity);
													for (int f = 0; f < wForeCast.size(); f++) {
														if (f < wForeCastHour.size()) {
															canvas.drawText(wForeCastHour.get(f), tX, tY, tPaint);
															tPaint.getTextBounds(wForeCastHour.get(f), 0, wForeCastHour.get(f).length(), bounds);
															tX = tX + bounds.width();
														}
														// Each icon is drawn above the baseline by two text
														// heights plus 8 scaled pixels, right after its hour
														// label.
														canvas.drawBitmap(wForeCast.get(f), tX, (tY - bounds.height() - bounds.height() - 8 * mScaledDensity), tPaint);
														tX = tX + wForeCast.get(f).getWidth() + 2 * mScaledDensity;
														// Drawing stops once one more label and icon would
														// run past the screen's right edge.
														if ((tX + bounds.width() + wForeCast.get(f).getWidth() + 3 * mScaledDensity) > scnWidth) {
															break;
														}
													}
												} else {
													canvas.drawText("-", tX, tY, tPaint);
												}
											}
										} else {
											// Past 560 the counter wraps to 0, which restarts the
											// rotation at the weather line.
											infoCounter = 0;
										}
									} catch (Exception e) {
									}
								}
							}
						}
						// Errors while posting the frame are ignored, so one bad frame does not
						// stop the redraw loop.
						if (canvas != null) {
							try {
								sh.unlockCanvasAndPost(canvas);
							} catch (Exception e) {
								// skip any problem during displaying
							}
						}
					}
				}
			}

			// Removing before posting keeps at most one pending redraw, and the loop ends on the
			// first frame run while hidden.
			mHandler.removeCallbacks(mDrawScreen);
			if (mVisible) {
				mHandler.postDelayed(mDrawScreen, 1);
			}
		}

		// Releases every bitmap the engine holds and resets the prev* markers and the season
		// counter, so the next visible frame reloads the images and rebuilds rain, snow, mist and
		// clouds. The fetch timer is not touched here; the callers stop it themselves.
		public void cleanup() {

			if (bg1 != null) {
				if (!bg1.isRecycled()) {
					bg1.recycle();
				}
				bg1 = null;
			}
			if (bg2 != null) {
				if (!bg2.isRecycled()) {
					bg2.recycle();
				}
				bg2 = null;
			}

			if (southMoon != null) {
				if (!southMoon.isRecycled()) {
					southMoon.recycle();
				}
				southMoon = null;
			}

			if (northMoon != null) {
				if (!northMoon.isRecycled()) {
					northMoon.recycle();
				}
				northMoon = null;
			}

			// moon refers to the same bitmap as the hemisphere moon kept by initData, which may
			// already be recycled above, so the isRecycled check matters here.
			if (moon != null) {
				if (!moon.isRecycled()) {
					moon.recycle();
				}
				moon = null;
			}

			if (clippedMoon != null) {
				if (!clippedMoon.isRecycled()) {
					clippedMoon.recycle();
				}
				clippedMoon = null;
			}

			if (clouds != null) {
				if (clouds.size() > 0) {
					for (int c = 0; c < clouds.size(); c++) {
						if (clouds.get(c).getCloud() != null) {
							if (!clouds.get(c).getCloud().isRecycled()) {
								clouds.get(c).destroyCloud();
							}
						}
					}
				}
			}
			clouds = null;

			if (pole != null) {
				if (!pole.isRecycled()) {
					pole.recycle();
				}
				pole = null;
			}

			if (tree != null) {
				if (!tree.isRecycled()) {
					tree.recycle();
				}
				tree = null;
			}

			// Forecast icons are recycled too; the timer task's recall path can restore the lists
			// later.
			if (wForeCast != null) {
				if (wForeCast.size() > 0) {
					for (int i = 0; i < wForeCast.size(); i++) {
						if (wForeCast.get(i) != null) {
							if (!wForeCast.get(i).isRecycled()) {
								wForeCast.get(i).recycle();
							}
						}
					}
				}
				wForeCast = null;
			}

			wForeCastHour = null;
			rains = null;
			snows = null;
			prevMistType = -1;

			prevCloudiness = "";
			prevRainType = -1;
			prevSnowType = -1;
			seasonCheckCounter = 0;
		}

		public void SendDataInfo(String cName, String wId, String wName, String wState, String cloudi, String tempe, String tempMax, String tempMin, String hum, String press, String wSpeed,
				String wBearing, String wArcStart, String wArcEnd, String lastU) {
			// Called from the timer thread without synchronization. It stores every fetched
			// string, the old cloudiness becomes prevCloudiness, and temperature and pressure are
			// parsed for the SunCalc call on each frame.
			country = cName;
			weatherid = wId;
			weatherName = wName;
			weatherState = wState;
			temperature = tempe;
			temperature_Max = tempMax;
			temperature_Min = tempMin;
			humidity = hum;
			pressure = press;
			windSpeed = wSpeed;
			windBearing = wBearing;
			windArcStart = wArcStart;
			windArcEnd = wArcEnd;
			prevCloudiness = cloudiness;
			cloudiness = cloudi;
			lastUpdate = lastU;
			iTemperature = UnitUtil.strToDouble(temperature);
			iPressure = UnitUtil.strToDouble(pressure);
		}

		// Turns icon codes into drawables named "w" plus the code and pairs each with an hour
		// label. Old bitmaps are recycled when the first item of a new list resolves to a
		// drawable. Lists of unequal size or null lists clear the forecast entirely.
		public synchronized void SendDataInfoHourly(ArrayList<String> wf, ArrayList<String> hf) {
			boolean isResult = false;

			if (wf != null && hf != null) {

				if (wf.size() > 0 && wf.size() == hf.size()) {
					for (int i = 0; i < wf.size(); i++) {
						try {
							// A code with no matching drawable, or any exception for one item,
							// skips only that item; the rest of the list is still processed.
							Drawable drawable = TrueLifeEarth.this.getResources().getDrawable(
									TrueLifeEarth.this.getResources().getIdentifier("w" + wf.get(i), "drawable", contxt.getPackageName()));

							if (drawable != null) {
								if (wForeCast == null) {
									wForeCast = new ArrayList<Bitmap>();
									wForeCastHour = new ArrayList<String>();
								} else if (i == 0) {
									// recycle
									if (wForeCast.size() > 0) {
										for (int nn = 0; nn < wForeCast.size(); nn++) {
											if (wForeCast.get(nn) != null) {
												if (!wForeCast.get(nn).isRecycled()) {
													wForeCast.get(nn).recycle();
												}
											}
										}
									}
									wForeCast = new ArrayList<Bitmap>();
									wForeCastHour = new ArrayList<String>();
								}

								wForeCast.add(drawableToBitmap(drawable));
								// The hour value is in milliseconds; its hour of the UTC day plus
								// the timezone offset gives the local hour. Example: UTC 02 with
								// offset -5 gives -3, wrapped to 21, labelled "21H". UTC 22 with
								// offset +5 gives 27, which becomes 3.
								long hrstr = (((Long.parseLong(hf.get(i)) % (86400 * 1000)) / (60 * 60 * 1000)) + (UnitUtil.getCurrentTimezoneOffset() % 24));
								if (hrstr > 24) {
									hrstr = hrstr % 24;
								} else if (hrstr < 0) {
									hrstr = hrstr + 24;
								}

								wForeCastHour.add("" + hrstr + "H");
							}
						} catch (Exception e) {

						}
					}
					isResult = true;
				}
			}

			// Missing or mismatched input clears the forecast, so the info line shows "-" until
			// new data arrives or a recall fills it.
			if (!isResult) {
				if (wForeCast != null) {
					if (wForeCast.size() > 0) {
						for (int i = 0; i < wForeCast.size(); i++) {
							if (wForeCast.get(i) != null) {
								if (!wForeCast.get(i).isRecycled()) {
									wForeCast.get(i).recycle();
								}
							}
						}
					}
					wForeCast = null;
				}
				wForeCastHour = null;
			}
		}

		// Returns the drawable as a bitmap at twice its size. A BitmapDrawable's own bitmap is
		// scaled directly; any other drawable is first painted onto a new canvas of its intrinsic
		// size.
		private Bitmap drawableToBitmap(Drawable drawable) {
			if (drawable instanceof BitmapDrawable) {
				return getResizedBitmap(((BitmapDrawable) drawable).getBitmap(), 2.0f);
			}

			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return getResizedBitmap(bitmap, 2.0f);
		}

		// Moves each cloud for one frame from the wind speed and bearing. Missing values default
		// to 3 m/s and 240 degrees, and compass letters become degrees. Clouds higher on screen
		// are drawn larger, so clouds moving up grow and clouds moving down shrink. With an
		// azimuth, the wind bearing is taken relative to the view; without one, the raw bearing is
		// used.
		private void updateCloudPosition(String wSpeed, String wBearing, double curBearing) {
			if (wSpeed == null) {
				wSpeed = "3";
			}

			if (wBearing == null) {
				wBearing = "240";
			} else if (wBearing.equals("W")) {
				wBearing = "270";
			} else if (wBearing.equals("E")) {
				wBearing = "90";
			} else if (wBearing.equals("N")) {
				wBearing = "0";
			} else if (wBearing.equals("S")) {
				wBearing = "180";
			} else if (wBearing.equals("SE")) {
				wBearing = "135";
			} else if (wBearing.equals("NE")) {
				wBearing = "65";
			} else if (wBearing.equals("NW")) {
				wBearing = "315";
			} else if (wBearing.equals("SW")) {
				wBearing = "225";
			}

			int i;
			float px, py, sf;
			final float bearing = Float.parseFloat(wBearing);

			// Per-frame step limits. Example with 5 m/s on a 1080-pixel width: moveFar = (5 / 318)
			// * 54, about 0.85 pixels, and moveNear = 0.0189 * 1080 / 10, about 2.04 pixels. Each
			// move uses a random fraction of these.
			float speedFar = ((Float.parseFloat(wSpeed)) / 318.0f);
			float speedNear = speedFar * 1.2f;
			float moveFar = speedFar * ((scnWidth) / 20);
			float moveNear = speedNear * (scnWidth) / 10;

			// 360 minus the view azimuth (or its negative) is the same as subtracting it modulo
			// 360. Example: view 200 and wind 240 give (240 + 160) % 360 = 40, which moves clouds
			// up and left while growing. View 90 gives 150, which moves them down and left while
			// shrinking.
			if (curBearing > -1) {
				double tmpBearing;
				if (curBearing > 180) {
					tmpBearing = (360.0 - curBearing);
				} else {
					tmpBearing = (0 - curBearing);
				}

				tmpBearing = tmpBearing % 360;
				float adjBearing = (float) ((bearing + tmpBearing) % 360);
				if (adjBearing < 0) {
					adjBearing = 360 + adjBearing;
				}

				for (i = 0; i < clouds.size(); i++) {
					px = clouds.get(i).getPosX();
					py = clouds.get(i).getPosY();
					sf = clouds.get(i).getScaleFactor();

					boolean moveLeft = false;
					boolean moveRight = false;
					boolean moveTop = false;
					boolean moveDown = false;
					boolean expand = false;
					boolean contract = false;

					// The bearing is split into eight 45-degree sectors centred on 0, 45, 90 and
					// so on; each sector sets the move flags and whether the cloud grows or
					// shrinks.
					if (adjBearing > 337.5 && adjBearing <= 360f) {
						moveTop = true;
						expand = true;
					} else if (adjBearing >= 0f && adjBearing <= 22.5) {
						moveTop = true;
						expand = true;
					} else if (adjBearing > 22.5 && adjBearing <= 67.5) {
						moveTop = true;
						moveLeft = true;
						expand = true;
					} else if (adjBearing > 67.5 && adjBearing <= 112.5) {
						moveLeft = true;
					} else if (adjBearing > 112.5 && adjBearing <= 157.5) {
						moveDown = true;
						moveLeft = true;
						contract = true;
					} else if (adjBearing > 157.5 && adjBearing <= 202.5) {
						moveDown = true;
						contract = true;
					} else if (adjBearing > 202.5 && adjBearing <= 247.5) {
						moveDown = true;
						moveRight = true;
						contract = true;
					} else if (adjBearing > 247.5 && adjBearing <= 292.5) {
						moveRight = true;
					} else if (adjBearing > 292.5 && adjBearing <= 337.5) {
						moveTop = true;
						moveRight = true;
						expand = true;
					}

					Random random = new Random();

					// Clouds whose doubled y lies below the line H - H/6 - field/2 are treated as
					// far away and use the slower moveFar.
					if (moveLeft) {
						if ((2 * py) > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							px = px - (random.nextFloat() * moveFar);
						} else {
							px = px - (random.nextFloat() * moveNear);
						}
					} else if (moveRight) {
						if ((2 * py) > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							px = px + (random.nextFloat() * moveFar);
						} else {
							px = px + (random.nextFloat() * moveNear);
						}
					}

					if (moveTop) {
						if ((2 * py) > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							py = py - (random.nextFloat() * moveFar);
						} else {
							py = py - (random.nextFloat() * moveNear);
						}
					} else if (moveDown) {
						if ((2 * py) > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							py = py + (random.nextFloat() * moveFar);
						} else {
							py = py + (random.nextFloat() * moveNear);
						}
					}

					// The scale is 2 at the top of the screen and 0 at the horizon line, from sf =
					// 2 - 2y / (H - field/2). The cloud shifts left by half the width gained over
					// one step, so it grows around its centre. Example: H 1920 with a 600-pixel
					// field gives 1620, so y 405 gives 1.5.
					if (expand) {
						sf = (2.0f - (2.0f * py) / (scnHeight - (bg1.getHeight() / 2.0f)));

						float sf2;

						if (2 * py > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							sf2 = (2.0f - (2.0f * (py + moveFar)) / (scnHeight - (bg1.getHeight() / 2.0f)));
						} else {
							sf2 = (2.0f - (2.0f * (py + moveNear)) / (scnHeight - (bg1.getHeight() / 2.0f)));
						}

						float OffsetX = (((scnWidth / 2 * sf) - (scnWidth / 2 * sf2)) / 2.0f);

						px = px - OffsetX;

					} else if (contract) {
						// While shrinking, both scales are capped at 2, and x moves right by half
						// the width lost, so the cloud shrinks around its centre.
						sf = (2.0f - (2.0f * py) / (scnHeight - (bg1.getHeight() / 2)));
						if (sf > 2.0f) {
							sf = 2.0f;
						}
						float sf2;

						if (2 * py > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							sf2 = (2.0f - (2.0f * (py - moveFar)) / (scnHeight - (bg1.getHeight() / 2.0f)));
						} else {
							sf2 = (2.0f - (2.0f * (py - moveNear)) / (scnHeight - (bg1.getHeight() / 2.0f)));
						}

						if (sf2 > 2.0f) {
							sf2 = 2.0f;
						}

						float OffsetX = (((scnWidth / 2 * sf2) - (scnWidth / 2 * sf)) / 2.0f);
						px = px + OffsetX;
					}

					float apparantWidth = clouds.get(i).getCloudWidth() * sf;
					float maxWidth = clouds.get(i).getCloudWidth() * 2.0f;
					float apparantHeight = clouds.get(i).getCloudHeight() * sf;
					float maxHeight = clouds.get(i).getCloudHeight() * 2.0f;

					// Sideways-only clouds wrap to the opposite edge. Growing clouds that leave
					// the top or sides respawn at the horizon at a random x. Shrinking clouds that
					// fall below the horizon respawn above the top, moved against their sideways
					// motion by one and a half widths.
					if (!expand && !contract) {
						if (moveLeft) {
							if (px < -apparantWidth) {
								px = scnWidth;
							}
						} else {
							if (px > scnWidth) {
								px = -(1.5f * apparantWidth);
							}
						}
					} else {
						if (expand) {
							if (py < -maxHeight || px < -apparantWidth || px > scnWidth) {
								py = scnHeight - (bg1.getHeight() / 2);
								px = random.nextInt(scnWidth);
							}
						} else { // contract
							if (py > (scnHeight - (bg1.getHeight() / 2)) || px < -apparantWidth || px > scnWidth) {
								py = -maxHeight;

								if (moveLeft) {
									px = random.nextInt(scnWidth) + maxWidth + maxWidth / 2.0f;
								} else if (moveRight) {
									px = random.nextInt(scnWidth) - maxWidth - maxWidth / 2.0f;
								} else {
									px = random.nextInt(scnWidth);
								}
							}
						}
					}

					clouds.get(i).setPosX(px);
					clouds.get(i).setPosY(py);
					clouds.get(i).setScaleFactor(sf);
				}
			} else { // else for local
				// Same movement rules as above, using the raw wind bearing because no azimuth is
				// known.
				for (i = 0; i < clouds.size(); i++) {
					px = clouds.get(i).getPosX();
					py = clouds.get(i).getPosY();
					sf = clouds.get(i).getScaleFactor();

					boolean moveLeft = false;
					boolean moveRight = false;
					boolean moveTop = false;
					boolean moveDown = false;
					boolean expand = false;
					boolean contract = false;

					if (bearing > 337.5 && bearing <= 360f) {
						moveTop = true;
						expand = true;
					} else if (bearing >= 0f && bearing <= 22.5) {
						moveTop = true;
						expand = true;
					} else if (bearing > 22.5 && bearing <= 67.5) {
						moveTop = true;
						moveLeft = true;
						expand = true;
					} else if (bearing > 67.5 && bearing <= 112.5) {
						moveLeft = true;
					} else if (bearing > 112.5 && bearing <= 157.5) {
						moveDown = true;
						moveLeft = true;
						contract = true;
					} else if (bearing > 157.5 && bearing <= 202.5) {
						moveDown = true;
						contract = true;
					} else if (bearing > 202.5 && bearing <= 247.5) {
						moveDown = true;
						moveRight = true;
						contract = true;
					} else if (bearing > 247.5 && bearing <= 292.5) {
						moveRight = true;
					} else if (bearing > 292.5 && bearing <= 337.5) {
						moveTop = true;
						moveRight = true;
						expand = true;
					}

					Random random = new Random();

					if (moveLeft) {
						if ((2 * py) > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							px = px - (random.nextFloat() * moveFar);
						} else {
							px = px - (random.nextFloat() * moveNear);
						}
					} else if (moveRight) {
						if ((2 * py) > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							px = px + (random.nextFloat() * moveFar);
						} else {
							px = px + (random.nextFloat() * moveNear);
						}
					}

					if (moveTop) {
						if ((2 * py) > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							py = py - (random.nextFloat() * moveFar);
						} else {
							py = py - (random.nextFloat() * moveNear);
						}
					} else if (moveDown) {
						if ((2 * py) > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							py = py + (random.nextFloat() * moveFar);
						} else {
							py = py + (random.nextFloat() * moveNear);
						}
					}

					if (expand) {
						sf = (2.0f - (2.0f * py) / (scnHeight - (bg1.getHeight() / 2.0f)));

						float sf2;

						if (2 * py > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							sf2 = (2.0f - (2.0f * (py + moveFar)) / (scnHeight - (bg1.getHeight() / 2.0f)));
						} else {
							sf2 = (2.0f - (2.0f * (py + moveNear)) / (scnHeight - (bg1.getHeight() / 2.0f)));
						}

						float OffsetX = (((scnWidth / 2 * sf) - (scnWidth / 2 * sf2)) / 2.0f);

						px = px - OffsetX;

					} else if (contract) {
						sf = (2.0f - (2.0f * py) / (scnHeight - (bg1.getHeight() / 2)));
						if (sf > 2.0f) {
							sf = 2.0f;
						}
						float sf2;

						if (2 * py > (scnHeight - (scnHeight / 6) - (bg1.getHeight() / 2.0f))) {
							sf2 = (2.0f - (2.0f * (py - moveFar)) / (scnHeight - (bg1.getHeight() / 2.0f)));
						} else {
							sf2 = (2.0f - (2.0f * (py - moveNear)) / (scnHeight - (bg1.getHeight() / 2.0f)));
						}

						if (sf2 > 2.0f) {
							sf2 = 2.0f;
						}

						float OffsetX = (((scnWidth / 2 * sf2) - (scnWidth / 2 * sf)) / 2.0f);
						px = px + OffsetX;
					}

					float apparantWidth = clouds.get(i).getCloudWidth() * sf;
					float maxWidth = clouds.get(i).getCloudWidth() * 2.0f;
					float apparantHeight = clouds.get(i).getCloudHeight() * sf;
					float maxHeight = clouds.get(i).getCloudHeight() * 2.0f;

					if (!expand && !contract) {
						if (moveLeft) {
							if (px < -apparantWidth) {
								px = scnWidth;
							}
						} else {
							if (px > scnWidth) {
								px = -(1.5f * apparantWidth);
							}
						}
					} else {
						if (expand) {
							if (py < -maxHeight || px < -apparantWidth || px > scnWidth) {
								py = scnHeight - (bg1.getHeight() / 2);
								px = random.nextInt(scnWidth);
							}
						} else { // contract
							if (py > (scnHeight - (bg1.getHeight() / 2)) || px < -apparantWidth || px > scnWidth) {
								py = -maxHeight;

								if (moveLeft) {
									px = random.nextInt(scnWidth) + maxWidth + maxWidth / 2.0f;
								} else if (moveRight) {
									px = random.nextInt(scnWidth) - maxWidth - maxWidth / 2.0f;
								} else {
									px = random.nextInt(scnWidth);
								}
							}
						}
					}

					clouds.get(i).setPosX(px);
					clouds.get(i).setPosY(py);
					clouds.get(i).setScaleFactor(sf);
				}
			}
		}

		// Moves each rain drop one step down and sideways from the wind, with the same defaults
		// and relative bearing as the clouds. Drops that pass the bottom or leave the side they
		// drift toward restart at the top at a random x.
		private void updateRainPosition(String wSpeed, String wBearing, double curBearing) {

			if (wSpeed == null) {
				wSpeed = "3";
			}

			if (wBearing == null) {
				wBearing = "240";
			} else if (wBearing.equals("W")) {
				wBearing = "270";
			} else if (wBearing.equals("E")) {
				wBearing = "90";
			} else if (wBearing.equals("N")) {
				wBearing = "0";
			} else if (wBearing.equals("S")) {
				wBearing = "180";
			} else if (wBearing.equals("SE")) {
				wBearing = "135";
			} else if (wBearing.equals("NE")) {
				wBearing = "65";
			} else if (wBearing.equals("NW")) {
				wBearing = "315";
			} else if (wBearing.equals("SW")) {
				wBearing = "225";
			}

			int i;
			float px, py, pl, curX;
			float bearing = Float.parseFloat(wBearing);

			if (curBearing > -1) {
				double tmpBearing;
				if (curBearing > 180) {
					tmpBearing = (360.0 - curBearing);
				} else {
					tmpBearing = (0 - curBearing);
				}

				tmpBearing = tmpBearing % 360;
				bearing = (float) (bearing + tmpBearing);
			}

			boolean moveLeft;
			boolean moveRight;
			Random random = new Random();

			for (i = 0; i < rains.size(); i++) {
				// reset rain if cross borders
				px = rains.get(i).getBottomX();
				py = rains.get(i).getBottomY();
				pl = rains.get(i).getSpriteLen();

				// The slant angle goes from 90 degrees in calm air down to 0 at 159 m/s. Example:
				// 5 m/s gives 90 - 900 / 318, about 87.2 degrees.
				float angle = 90.0f - ((180.0f * Float.parseFloat(wSpeed)) / 318.0f);

				moveLeft = false;
				moveRight = false;

				if (py > scnHeight) {
					py = 0;
					px = random.nextFloat() * scnWidth;
				}

				float newPy = py + pl;
				float newPx = px;

				if (angle != 0) {

					// Bearings between 22.5 and 157.5 push drops left, those between 202.5 and
					// 337.5 push them right, and the north and south sectors fall straight down.
					if (bearing > 22.5 && bearing <= 67.5) {
						moveLeft = true;
					} else if (bearing > 67.5 && bearing <= 112.5) {
						moveLeft = true;
					} else if (bearing > 112.5 && bearing <= 157.5) {
						moveLeft = true;
					} else if (bearing > 202.5 && bearing <= 247.5) {
						moveRight = true;
					} else if (bearing > 247.5 && bearing <= 292.5) {
						moveRight = true;
					} else if (bearing > 292.5 && bearing <= 337.5) {
						moveRight = true;
					}

					// The step is twice the sprite length along the slant. Example: length 20 at
					// 87.2 degrees gives about 39.95 down and 1.98 sideways.
					float tht = (float) (2.0f * pl * Math.sin(Math.toRadians(angle)));
					float twd = (float) (2.0f * pl * Math.cos(Math.toRadians(angle)));

					if (moveLeft) {
						if (px < 0) {
							py = 0;
							px = random.nextFloat() * scnWidth;
						}
						curX = px - twd;
						newPx = curX;
					} else if (moveRight) {
						if (px > scnWidth) {
							py = 0;
							px = random.nextFloat() * scnWidth;
						}
						curX = px + twd;
						newPx = curX;
					}

					newPy = py + tht;
				}
				// Passes the advanced point together with the point the drop started from this
				// frame.
				rains.get(i).setNewPos(newPx, newPy, px, py);
			}
		}

		// Moves each snowflake like the rain. The first half of the list falls at twice the wind
		// speed per frame and the second half at five times, which gives two layers, and a flake
		// that wraps at a side edge gets a new radius.
		private void updateSnowPosition(String wSpeed, String wBearing, double curBearing) {

			if (wSpeed == null) {
				wSpeed = "3";
			}

			if (wBearing == null) {
				wBearing = "240";
			} else if (wBearing.equals("W")) {
				wBearing = "270";
			} else if (wBearing.equals("E")) {
				wBearing = "90";
			} else if (wBearing.equals("N")) {
				wBearing = "0";
			} else if (wBearing.equals("S")) {
				wBearing = "180";
			} else if (wBearing.equals("SE")) {
				wBearing = "135";
			} else if (wBearing.equals("NE")) {
				wBearing = "65";
			} else if (wBearing.equals("NW")) {
				wBearing = "315";
			} else if (wBearing.equals("SW")) {
				wBearing = "225";
			}

			int i;
			float px, py, pl, curX;
			float bearing = Float.parseFloat(wBearing);

			if (curBearing > -1) {
				double tmpBearing;
				if (curBearing > 180) {
					tmpBearing = (360.0 - curBearing);
				} else {
					tmpBearing = (0 - curBearing);
				}

				tmpBearing = tmpBearing % 360;
				bearing = (float) (bearing + tmpBearing);
			}

			boolean moveLeft;
			boolean moveRight;
			Random random = new Random();

			for (i = 0; i < snows.size(); i++) {
				// reset snow if cross borders
				px = snows.get(i).getPosX();
				py = snows.get(i).getPosY();

				// Example: with 80 flakes, indexes 0 to 39 use speed * 2 and 40 to 79 use speed *
				// 5.
				if (((i * 2) < snows.size())) {
					pl = Float.parseFloat(wSpeed) * 2.0f;
				} else {
					pl = Float.parseFloat(wSpeed) * 5.0f;
				}

				float angle = 90.0f - ((180.0f * Float.parseFloat(wSpeed)) / 318.0f);
				moveLeft = false;
				moveRight = false;

				if (py > scnHeight) {
					py = 0;
					px = random.nextFloat() * scnWidth;
				}

				float newPy = py + pl;
				float newPx = px;

				if (angle != 0) {

					if (bearing > 22.5 && bearing <= 67.5) {
						moveLeft = true;
					} else if (bearing > 67.5 && bearing <= 112.5) {
						moveLeft = true;
					} else if (bearing > 112.5 && bearing <= 157.5) {
						moveLeft = true;
					} else if (bearing > 202.5 && bearing <= 247.5) {
						moveRight = true;
					} else if (bearing > 247.5 && bearing <= 292.5) {
						moveRight = true;
					} else if (bearing > 292.5 && bearing <= 337.5) {
						moveRight = true;
					}

					// A single step along the slant, unlike rain's doubled step.
					float tht = (float) (pl * Math.sin(Math.toRadians(angle)));
					float twd = (float) (pl * Math.cos(Math.toRadians(angle)));

					if (moveLeft) {
						if (px < 0) {
							py = 0;
							px = random.nextFloat() * scnWidth;
							snows.get(i).setNewRadius();
						}
						curX = px - twd;
						newPx = curX;
					} else if (moveRight) {
						if (px > scnWidth) {
							py = 0;
							px = random.nextFloat() * scnWidth;
							snows.get(i).setNewRadius();
						}
						curX = px + twd;
						newPx = curX;
					}

					newPy = py + tht;
				}
				snows.get(i).setNewPos(newPx, newPy);
			}
		}

		// Turns the blades 4 degrees per m/s on each frame, with 3 m/s when the speed is missing.
		// Example: 5 m/s adds 20 degrees, kept below 360 by the modulo. The bearing arguments do
		// not affect the result.
		private void updateWindMillPosition(String wSpeed, String wBearing, double curBearing) {
			if (wSpeed == null) {
				wSpeed = "3";
			}

			float baseAngle = Float.parseFloat(wSpeed);
			baseAngle = ((40.0f * Float.parseFloat(wSpeed)) / 10.0f);
			curBladeAngle = (curBladeAngle + baseAngle) % 360.0f;
		}

		private Bitmap getResizedBitmap(Bitmap bm, float scaleWeight) {
			int width = bm.getWidth();
			int height = bm.getHeight();

			// minimum compress level 5%
			if (scaleWeight < 0.05f) {
				// Scales below 5 percent are raised to 0.05, so a cloud near the horizon still
				// yields a bitmap of at least one pixel.
				scaleWeight = 0.05f;
			}

			float scaleWidth = scaleWeight;
			float scaleHeight = scaleWeight;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);

			// "RECREATE" THE NEW BITMAP
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
			// Each call returns a new bitmap scaled without filtering; the caller owns it.
			return resizedBitmap;
		}

		private Bitmap RotateBitmap(Bitmap source, float angle) {
			int width = source.getWidth();
			int height = source.getHeight();

			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			// Rotating enlarges the bounding box. Example: 45 degrees turns 100 x 100 into about
			// 142 x 142, and filtering smooths the edges.
			Bitmap tbitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			return tbitmap;
		}

		private Bitmap clipTheMoon(Bitmap bm, Path path) {
			// create new bitmap, which will be painted and becomes result image
			Bitmap tbitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);

			// Drawing into the clipped canvas keeps only the pixels inside the phase path;
			// everything else stays transparent. If clipping fails, the blank bitmap is returned.
			try {
				Canvas canvas = new Canvas(tbitmap);
				canvas.clipPath(path);
				canvas.drawBitmap(bm, 0.0f, 0.0f, null);
			} catch (Exception e) {

			}
			return tbitmap;
		}

		private Bitmap flipBitmap(Bitmap bm) {
			Matrix m = new Matrix();
			// Scaling x by -1 mirrors the bitmap horizontally, so bg2 is a mirror image of bg1.
			m.preScale(-1, 1);
			return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, false);
		}
	}
}
