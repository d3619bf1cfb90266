package com.dalrino.livewallpaperearth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.util.Random;

/**
 * One cloud: its art scaled to the tile (half the screen's width, a sixth of its height) at a
 * random place in the sky. Types: 0 white, 1 grey, 2 dark.
 */
public class CloudStruc {

	private static final int[] CLOUD_ART = { R.drawable.cloudwhite, R.drawable.cloudgrey, R.drawable.clouddark };

	private Bitmap cloud;
	private int cloudType;
	private float posX, posY;
	private float scaleFactor = 1;

	public CloudStruc(Context context, Rect tile, int cloudType)
	{
		this.cloudType = cloudType;
		Bitmap art = BitmapFactory.decodeResource(context.getResources(), CLOUD_ART[cloudType]);
		cloud = Bitmap.createScaledBitmap(art, tile.width(), tile.height(), true);
		if(cloud != art)
			art.recycle();

		// The screen is two tiles wide; the sky above the land is about four tiles high.
		Random random = new Random();
		posX = random.nextInt(tile.width() * 2) - tile.width() / 2.0f;
		posY = random.nextInt(tile.height() * 3);
	}

	public Bitmap getCloud()
	{
		return cloud;
	}

	public void destroyCloud()
	{
		if(cloud != null && !cloud.isRecycled())
			cloud.recycle();
	}

	public int getCloudType()
	{
		return cloudType;
	}

	public float getPosX()
	{
		return posX;
	}

	public float getPosY()
	{
		return posY;
	}

	public void setPosX(float posX)
	{
		this.posX = posX;
	}

	public void setPosY(float posY)
	{
		this.posY = posY;
	}

	public float getScaleFactor()
	{
		return scaleFactor;
	}

	public void setScaleFactor(float scaleFactor)
	{
		this.scaleFactor = scaleFactor;
	}

	public int getCloudWidth()
	{
		return cloud.getWidth();
	}

	public int getCloudHeight()
	{
		return cloud.getHeight();
	}
}
