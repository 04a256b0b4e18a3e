/*
 * Process-wide singleton that gets a device location from LocationManager and passes each fix to
 * registered listeners. start picks the best enabled provider for fine accuracy, seeds mLocation
 * from that provider's last fix and requests updates. While active, onLocationChanged stores and
 * forwards each fix. It ends the session once a fix is better than 50 m or 30 s have passed. A new
 * session starts only when none is running and the last ended over five minutes ago, or when no
 * location is known.
 */
package com.zenberix.scanditsdk.internal.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class LocationHub implements LocationListener {
	private static final int DESIRED_ACCURACY = 50; // meters

	private static LocationHub sInstance = null;

	private LocationManager mLocationManager;
	private Location mLocation;
	private long mUpdateStart = 0;
	private long mLastUpdate = 0;

	private final ArrayList<LocationHubListener> mListeners;
	private boolean mIsActive;
	private boolean mIsActiveForMap;

	private LocationHub() {
		mListeners = new ArrayList<LocationHubListener>();
		mIsActive = false;
		mIsActiveForMap = false;
	}

	public static LocationHub getInstance() {
		if (sInstance == null) {
			sInstance = new LocationHub();
		}
		return sInstance;
	}

	private void notifyListeners() {
		for (LocationHubListener l : mListeners) {
			l.onLocationUpdate(mLocation);
		}
	}

	/**
	 * Compares the last fix of every enabled provider. Accuracies within 50 m count as equal. A
	 * candidate replaces the current one only if it is not older and not worse. For example,
	 * current 80 m and candidate 20 m differ by 60, so a newer candidate wins; current 30 m and
	 * candidate 60 m count as equal, so the fresher one wins.
	 */
	public Location getLastKnownLocation(Context context) {
		Location location = null;
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		List<String> providers = mLocationManager.getProviders(true);
		for (String p : providers) {
			Location l = mLocationManager.getLastKnownLocation(p);

			// If this is the first location then it is the best location
			if (location == null) {
				// A null first result is also stored, so the next non-null fix simply takes its
				// place.
				location = l;
			} else {
				if (l != null) {
					float accuracy = 0;
					if (location.hasAccuracy() && 
						l.hasAccuracy()) {
						// As we don't have speed and bearings, we use a relative measure
						// (meters) to decide which location is best. If both
						// are of the same magnitude, we favour the freshest one.
						accuracy = location.getAccuracy() - l.getAccuracy();
						if (Math.abs(accuracy) < DESIRED_ACCURACY) {
							accuracy = 0;
						}
					}
					boolean isNewer = l.getTime() - location.getTime() >= 0;
					boolean isMoreAccurate = accuracy >= 0;
					if (isNewer && isMoreAccurate) {
						location = l;
					}
				}
			}
		}
		return location;
	}

	public boolean hasLocation() {
		return mLocation != null;
	}
	
	public boolean isLocationPermissionGranted(Context context) {
		PackageManager pm = context.getPackageManager();
		// Either the coarse or the fine permission is enough.
		int coarseLocPerm = pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName());
		int fineLocPerm = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName());
		return coarseLocPerm==PackageManager.PERMISSION_GRANTED || fineLocPerm==PackageManager.PERMISSION_GRANTED;
	}
	
	/* LOCATION LISTENER CALLBACKS */

	@Override
	public void onLocationChanged(Location location) {
		long currentTime = System.currentTimeMillis();
		if (mIsActive || mIsActiveForMap) {
			mLocation = location;
			notifyListeners();
		}
		// When no session time is set (mUpdateStart 0), the elapsed time counts from the epoch, so
		// any update ends the session. A soft stop keeps the last location.
		if ((location.hasAccuracy() && location.getAccuracy() < DESIRED_ACCURACY)
				|| (currentTime - mUpdateStart > 1000 * 30)) {
			mLastUpdate = currentTime;
			mUpdateStart = 0;
			stop(false);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/* START / STOP UPDATING */

	public void start(Context context) {
		long currentTime = System.currentTimeMillis();
		// With mLastUpdate at 100000 ms, a call at 400001 ms is more than 300000 ms later and
		// starts a session. A missing location forces a new request even while a session is
		// running.
		if ((mLastUpdate < currentTime - 1000 * 60 * 5 && mUpdateStart == 0)
				|| mLocation == null) {
			mUpdateStart = currentTime;
			mLocationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			String bestprovider = mLocationManager.getBestProvider(criteria,
					true);
			if (bestprovider != null) {
				mIsActive = true;
				// If we currently don't have a location then get one from the
				// last known
				if (mLocation == null) {
					mLocation = mLocationManager
							.getLastKnownLocation(bestprovider);
				}
				// Asks for updates at most every 5 ms and after 5 m of movement.
				mLocationManager.requestLocationUpdates(bestprovider, 5, 5, this);
			} else {
				// With no provider, this counts as an update, so new attempts wait five minutes
				// unless no location is known.
				mLastUpdate = currentTime;
			}
		}
	}

	/**
	 * Acts only for a single-fix session. A hard stop also clears the location, which forces the
	 * next start to request updates.
	 */
	public void stop(boolean hardStop) {
		if (mIsActive && !mIsActiveForMap) {
			mIsActive = false;
			mLocationManager.removeUpdates(this);
			if (hardStop) {
				mLocation = null;
			}
		}
	}

	public void stopMapTracking(LocationHubListener listener) {
		if (mIsActiveForMap && !mIsActive) {
			mIsActiveForMap = false;
			mListeners.remove(listener);
			mLocationManager.removeUpdates(this);
		}
	}
}
