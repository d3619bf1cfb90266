package com.dalrino.livewallpaperearth;

import android.graphics.Rect;

import java.util.Random;

/**
 * One star at a random place in the area. Each getState call moves its twinkle on: it holds a
 * state for a few frames, then steps through 0 to 6 and round again.
 */
public class StarStruct {

	private final Random random = new Random();
	private final float posX, posY, radius;
	private int state;
	private int hold;

	public StarStruct(Rect area)
	{
		posX = area.left + random.nextFloat() * area.width();
		posY = area.top + random.nextFloat() * area.height();
		radius = 1.0f + random.nextFloat() * 2.0f;
		state = random.nextInt(7);
		hold = random.nextInt(10);
	}

	public int getState()
	{
		if(--hold < 0)
		{
			state = (state + 1) % 7;
			hold = 3 + random.nextInt(10);
		}
		return state;
	}

	public float getPosX()
	{
		return posX;
	}

	public float getPosY()
	{
		return posY;
	}

	public float getRadius()
	{
		return radius;
	}
}
