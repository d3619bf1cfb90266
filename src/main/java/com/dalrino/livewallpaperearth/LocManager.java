package com.dalrino.livewallpaperearth;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The device's location from the GPS or the network provider. It starts from the providers'
 * last known fixes and keeps listening for new ones until stopUsingGPS. canGetLocation is true
 * once a fix is known; the coordinates are read only then.
 */
public class LocManager implements LocationListener {

	private static final long MIN_TIME_UPDATES = 60 * 1000; // 1 minute
	private static final float MIN_DISTANCE_UPDATES = 100; // metres

	public boolean canGetLocation = false;

	private LocationManager locationManager;
	private Location location;

	public LocManager(Context context)
	{
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this);
				setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
			}
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this);
				setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
		} catch (SecurityException e) {
			// no location permission: canGetLocation stays false
		}
	}

	private void setLocation(Location loc)
	{
		if(loc != null)
		{
			location = loc;
			canGetLocation = true;
		}
	}

	public double getLatitude()
	{
		return location.getLatitude();
	}

	public double getLongitude()
	{
		return location.getLongitude();
	}

	/**
	 * True when neither the GPS nor the network provider is enabled.
	 */
	public boolean serviceNotAvailable()
	{
		return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public void stopUsingGPS()
	{
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location loc)
	{
		setLocation(loc);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}
}
