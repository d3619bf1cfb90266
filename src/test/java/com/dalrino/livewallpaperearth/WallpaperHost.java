package com.dalrino.livewallpaperearth;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system's part for the wallpaper under Robolectric (NATIVE graphics): binds
 * TrueLifeEarth, makes its engine, gives it a surface, shows
 * it, and drives the main looper. Used by the tests and by the start (WallpaperStart).
 */
class WallpaperHost {

	final TrueLifeEarth service;
	final TrueLifeEarth.EarthEngine engine;
	int width, height;
	private Bitmap screen;
	private final SurfaceHolder holder;
	private int posted, taken;

	/** Gives the device a location fix, then binds and shows the wallpaper on a width x height surface. */
	WallpaperHost(int width, int height, double lat, double lng) {
		this.width = width;
		this.height = height;
		service = Robolectric.setupService(TrueLifeEarth.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(service.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		engine = (TrueLifeEarth.EarthEngine) service.onCreateEngine();
		holder = engine.getSurfaceHolder();
		engine.onCreate(holder);

		// What the system does once it has laid out the wallpaper's window: a valid surface (an
		// ImageReader's) whose canvas draws into the screen bitmap, each post counted.
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Surface surface = new Surface() {
			@Override
			public Canvas lockCanvas(Rect inOutDirty) {
				return new Canvas(screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				posted++;
			}
		};
		surface.transferFrom(ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).getSurface());
		ReflectionHelpers.setField(holder, "mSurface", surface);
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		holder.getSurfaceFrame().set(0, 0, width, height);

		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
	}

	/** The surface takes a new size, as on a rotation. */
	void resize(int newWidth, int newHeight) {
		width = newWidth;
		height = newHeight;
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		holder.getSurfaceFrame().set(0, 0, width, height);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
	}

	/** What the system does when it lets the wallpaper go. */
	void destroy() {
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		holder.getSurface().release();
	}

	/** Moves the looper's clock on and runs what fell due: at most one frame of the draw loop. */
	void advance(long millis) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A copy of the newest frame if one was posted since the last call, else null. */
	Bitmap takeFrame() {
		if (posted == taken)
			return null;
		taken = posted;
		return screen.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** A tap at x, y as the system delivers it: only to an engine whose window takes touches. */
	void tap(float x, float y) {
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0)
			return;
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Runs the draw loop one step and returns the frame it posted, or null. */
	Bitmap nextFrame() {
		advance(1);
		return takeFrame();
	}
}
