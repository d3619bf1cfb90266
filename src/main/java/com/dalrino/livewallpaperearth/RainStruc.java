package com.dalrino.livewallpaperearth;

import java.util.Random;

/**
 * One rain drop, a streak from its top to its bottom point. Heavier rain types (0 to 5) have
 * longer drops.
 */
public class RainStruc {

	private float bottomX, bottomY, topX, topY;
	private float spriteLen;

	public RainStruc(int rainType, int width, int height)
	{
		Random random = new Random();
		spriteLen = height * (0.01f + 0.004f * rainType);
		bottomX = random.nextFloat() * width;
		bottomY = random.nextFloat() * height;
		topX = bottomX;
		topY = bottomY - spriteLen;
	}

	public void setNewPos(float bottomX, float bottomY, float topX, float topY)
	{
		this.bottomX = bottomX;
		this.bottomY = bottomY;
		this.topX = topX;
		this.topY = topY;
	}

	public float getBottomX()
	{
		return bottomX;
	}

	public float getBottomY()
	{
		return bottomY;
	}

	public float getTopX()
	{
		return topX;
	}

	public float getTopY()
	{
		return topY;
	}

	public float getSpriteLen()
	{
		return spriteLen;
	}
}
