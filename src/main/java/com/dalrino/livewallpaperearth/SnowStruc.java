package com.dalrino.livewallpaperearth;

import java.util.Random;

/**
 * One snow flake at a random place, its radius random within the size of its snow type (0 to
 * 3, larger flakes for heavier snow).
 */
public class SnowStruc {

	private final Random random = new Random();
	private final int snowType;
	private final float unit;
	private float posX, posY;
	private float radius;

	public SnowStruc(int snowType, int width, int height)
	{
		this.snowType = snowType;
		unit = Math.max(1.0f, width / 360.0f);
		posX = random.nextFloat() * width;
		posY = random.nextFloat() * height;
		setNewRadius();
	}

	public void setNewRadius()
	{
		radius = unit * (1.0f + random.nextFloat() * (1.5f + snowType));
	}

	public void setNewPos(float posX, float posY)
	{
		this.posX = posX;
		this.posY = posY;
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
