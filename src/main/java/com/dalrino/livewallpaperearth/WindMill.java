/*
 * Builds one Path of three triangular blades around a hub, each turned 120 degrees from the last,
 * for drawing a rotor at any angle.
 */
package com.dalrino.livewallpaperearth;

import android.graphics.Path;

/**
 * A windmill's rotor: three tapered blades of the given length, 120 degrees apart.
 */
public class WindMill {

	private final float bladeLength;

	public WindMill(float bladeLength)
	{
		this.bladeLength = bladeLength;
	}

	public Path getBlades(float hubX, float hubY, float angle)
	{
		Path path = new Path();
		float halfBase = bladeLength / 12.0f;
		for(int b = 0; b < 3; b++)
		{
			double a = Math.toRadians(angle + b * 120.0);
			// Unit vector along the blade; angle 0 points up the screen because y grows downward.
			float dx = (float) Math.sin(a), dy = (float) -Math.cos(a);
			path.moveTo(hubX - dy * halfBase, hubY + dx * halfBase);
			path.lineTo(hubX + dx * bladeLength, hubY + dy * bladeLength);
			path.lineTo(hubX + dy * halfBase, hubY - dx * halfBase);
			path.close();
		}
		return path;
	}
}
