package com.dalrino.livewallpaperearth;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (the plain test run leaves it out): the wallpaper in its host, on a
 * 1080 x 1920 phone screen, with a location fix at -Dlat/-Dlng and DataFetcher pointed at the
 * stubs (-Dapi, -Dcache), run in real time for -Dseconds, writing a frame a second as PNG under
 * target/frames/:
 *
 *     mvn test -Dtest=WallpaperStart -Dlat=51.48 -Dlng=0.0 -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WallpaperStart {

	@Test
	public void run() throws Exception {
		double lat = Double.parseDouble(System.getProperty("lat", "51.48"));
		double lng = Double.parseDouble(System.getProperty("lng", "0.0"));
		long seconds = Long.parseLong(System.getProperty("seconds", "30"));
		DataFetcher.weatherApiUrl = System.getProperty("api", "http://127.0.0.1:8081/data/2.5/");
		DataFetcher.weatherCacheUrl = System.getProperty("cache", "http://127.0.0.1:8082/weather/");

		WallpaperHost host = new WallpaperHost(1080, 1920, lat, lng);
		File dir = new File("target/frames");
		dir.mkdirs();
		long start = System.currentTimeMillis(), last = start, nextShot = start;
		int shots = 0;
		while (last - start < seconds * 1000) {
			long now = System.currentTimeMillis();
			// the looper's clock follows the real one, so the draw loop and the timer run in real time
			host.advance(Math.max(1, now - last));
			last = now;
			if (now >= nextShot) {
				Bitmap frame = host.takeFrame();
				if (frame != null) {
					File png = new File(dir, String.format("frame-%03d.png", shots++));
					try (FileOutputStream out = new FileOutputStream(png)) {
						frame.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
					System.out.println("frame " + png.getAbsolutePath());
					nextShot += 1000;
				}
			}
		}
		host.destroy();
		System.out.println(shots + " frames written to " + dir.getAbsolutePath());
	}
}
