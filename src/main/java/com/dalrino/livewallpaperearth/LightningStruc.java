package com.dalrino.livewallpaperearth;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Random;

/**
 * One lightning bolt: a random zig-zag from the top of the sky down to about two thirds of the
 * screen, grown one step at a time. The frequency is the number of frames before it fires,
 * shorter in a thunderstorm (rain type 5) than in rain with lightning (type 4).
 */
public class LightningStruc {

	private final int freq;
	private final ArrayList<PointF> points = new ArrayList<PointF>();

	public LightningStruc(int rainType, int width, int height)
	{
		Random random = new Random();
		freq = (rainType >= 5) ? 40 + random.nextInt(60) : 120 + random.nextInt(120);

		int steps = 8 + random.nextInt(7);
		float x = width / 4.0f + random.nextFloat() * width / 2.0f;
		float stepY = (height * 2.0f / 3.0f) / steps;
		points.add(new PointF(x, 0));
		for(int s = 1; s <= steps; s++)
		{
			x += (random.nextFloat() - 0.5f) * width / 8.0f;
			points.add(new PointF(x, s * stepY));
		}
	}

	public int getFreq()
	{
		return freq;
	}

	public int getMaxStage()
	{
		return points.size() - 1;
	}

	// The bolt from the top through step stage + 1.
	public Path getBolt(int stage)
	{
		Path path = new Path();
		path.moveTo(points.get(0).x, points.get(0).y);
		for(int s = 1; s <= Math.min(stage + 1, getMaxStage()); s++)
			path.lineTo(points.get(s).x, points.get(s).y);
		return path;
	}
}
