package com.calretro.busquerysystemsfm.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

// The device position from Android's LocationManager (GPS and network providers)
public class GPSTracker implements LocationListener {
	static final long MIN_TIME_BW_UPDATES = 10 * 1000;
	static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	Context mContext;
	LocationListener mListener;
	LocationManager locationManager;
	Location location = null;
	double latitude = 0;
	double longitude = 0;
	boolean canGetLocation = false;
	boolean bReady = false;
	boolean bSimulated = false;
	int locationType = 0; // 0: GPS fix, 1: network fix (indoor)

	// listener (may be null) also gets the location updates
	public GPSTracker(Context context, LocationListener listener) {
		mContext = context;
		mListener = listener;
		getLocation();
	}

	void getLocation() {
		try {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (!isGPSEnabled && !isNetworkEnabled) {
				canGetLocation = false;
				bReady = true; // nothing to wait for
				return;
			}
			canGetLocation = true;
			if (isNetworkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
				setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
			}
			if (isGPSEnabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
				setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
		} catch (SecurityException e) {
			canGetLocation = false;
			bReady = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	synchronized void setLocation(Location newLocation) {
		if (newLocation == null || bSimulated)
			return;
		location = newLocation;
		latitude = newLocation.getLatitude();
		longitude = newLocation.getLongitude();
		locationType = LocationManager.GPS_PROVIDER.equals(newLocation.getProvider()) ? 0 : 1;
		bReady = true;
	}

	public void setSimulatedLocation(boolean bUseSimulated, double lat, double lng) {
		if (!bUseSimulated)
			return;
		synchronized (this) {
			bSimulated = true;
			latitude = lat;
			longitude = lng;
			locationType = 0;
			canGetLocation = true;
			bReady = true;
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	// true once a position is known (or no provider can give one)
	public boolean isReady() {
		return bReady;
	}

	public synchronized double getLatitude() {
		return latitude;
	}

	public synchronized double getLongitude() {
		return longitude;
	}

	public int getLocationType() {
		return locationType;
	}

	public void stopUsingGPS() {
		try {
			if (locationManager != null)
				locationManager.removeUpdates(this);
		} catch (Exception e) {}
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		setLocation(newLocation);
		if (mListener != null)
			mListener.onLocationChanged(newLocation);
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (mListener != null)
			mListener.onProviderDisabled(provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (mListener != null)
			mListener.onProviderEnabled(provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (mListener != null)
			mListener.onStatusChanged(provider, status, extras);
	}
}
