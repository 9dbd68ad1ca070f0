/*
 * Receives a location fix for an AdLoader and copies it, with its arrival time, into the loader's
 * fields. It then unregisters itself, so each listener handles only one update.
 */
package com.ixtavia.android.ads;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

final class AdLocationListener implements LocationListener {
	final AdLoader loader;
	private final LocationManager locationManager;
	
	AdLocationListener(AdLoader loader, LocationManager locationManager) {
		this.loader = loader;
		this.locationManager = locationManager;
	};
		
	@Override
	public void onLocationChanged(Location location) {
		loader.lastLocation = location;
		loader.lastLocationTime = System.currentTimeMillis();
		// The time is recorded even for a null location; in that case the coordinates keep their
		// old values.
		if (loader.lastLocation != null) {
			loader.latitude = loader.lastLocation.getLatitude();
			loader.longitude = loader.lastLocation.getLongitude();
		}
		locationManager.removeUpdates(this);
	}
	
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
