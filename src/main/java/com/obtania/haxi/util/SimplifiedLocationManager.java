package com.obtania.haxi.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.obtania.haxi.BuildConstants;

/**
 * Listens to both the network and GPS providers and reports accepted fixes, or failure, to one
 * listener.
 */
public class SimplifiedLocationManager implements LocationListener {
	public static final int MINIMUM_METERS_FINE = 0;
	public static final int MINIMUM_METERS_GOOD = 50;
	public static final int MINIMUM_METERS_COARSE_GRAINED = 500;

	private static final int TIMEOUT = 3000;

	/**
	 * 120000 ms. Fixes further apart than this are judged on time alone.
	 */
	private static final int MAX_AGE = 1000 * 60 * 2; // 2 minutes

	private static final String TAG = SimplifiedLocationManager.class.getSimpleName();

	public interface Listener {
		void onLocationFailed();
		void onLocationChanged(Location location);
	}

	private Handler _handler = new Handler();

	private LocationManager _locationManager;
	private Listener _listener;

	/**
	 * Static, so the last accepted fix is shared across all instances and outlives them.
	 */
	private static Location _cachedLocation;

	/**
	 * A static gate shared by every instance. While it is false, starting does nothing and no
	 * listener callback ever fires.
	 */
	public static boolean acceptedGpsUsage = false;

	private Location _currentLocation;
	private boolean _isNetworkUnavailable;
	private boolean _isGpsUnavailable;

	public SimplifiedLocationManager(LocationManager locationManager) {
		_locationManager = locationManager;
	}

	public SimplifiedLocationManager(LocationManager locationManager, Listener listener) {
		_locationManager = locationManager;
		setListener(listener);
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	public void removeListener() {
		_listener = null;
	}

	public void startReceivingLocationUpdates() {
		startReceivingLocationUpdates(0, 0);
	}

	/**
	 * We start the location updates and makes sure we do not get locations that are to old. In addition, we have a timeout.
	 */
	public void startReceivingLocationUpdates(int minTime, float minDistance) {
		if (acceptedGpsUsage) {
			try {
				// requestLocationUpdates throws IllegalArgumentException for a provider the device
				// lacks. That provider is then treated as unavailable, and the other one is still
				// requested.
				_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
				_isNetworkUnavailable = !_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (IllegalArgumentException e) {
				_isNetworkUnavailable = true;
			}
			try {
				_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
				_isGpsUnavailable = !_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (IllegalArgumentException e) {
				_isGpsUnavailable = true;
			}

			// Last known fixes are delivered through a post, so the listener hears about them only
			// after this method returns.
			_handler.post(_retrieveCachedLocationJob);
			// If no fix has been accepted 3000 ms later, the listener gets onLocationFailed.
			_handler.postDelayed(_timeoutJob, TIMEOUT);
		}
	}

	private Runnable _retrieveCachedLocationJob = new Runnable() {
		@Override
		public void run() {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.d(TAG, "We retrieve getLastKnownLocation");
			}

			if (acceptedGpsUsage) {
				// Report the last known locations right away.
				Location cachedGpsLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location cachedNetworkLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if (BuildConstants.IS_LOG_ENABLED) {
					Log.d(TAG, "cached gps: " + cachedGpsLocation + ", cachedNetwork: " + cachedNetworkLocation);
				}

				// Cached fixes go through onLocationChanged so they are filtered like live ones
				// and can become the baseline.
				if (cachedGpsLocation != null && cachedNetworkLocation != null) {
					if (isBetterLocation(cachedGpsLocation, cachedNetworkLocation)) {
						onLocationChanged(cachedGpsLocation);
					} else {
						onLocationChanged(cachedNetworkLocation);
					}
				} else if (cachedGpsLocation != null) {
					onLocationChanged(cachedGpsLocation);
				} else if (cachedNetworkLocation != null) {
					onLocationChanged(cachedNetworkLocation);
				}
			}
		}
	};

	private Runnable _timeoutJob = new Runnable() {
		@Override
		public void run() {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.d(TAG, "We check for timeout");
			}

			// Any fix accepted before the deadline, cached or live, counts as success.
			boolean isTimedOut = _currentLocation == null;
			if (isTimedOut) {
				if (BuildConstants.IS_LOG_ENABLED) {
					Log.d(TAG, "We have timeout");
				}
				
				fireOnFailed();
			}
		}
	};

	public void stopReceivingLocationUpdates() {
		_locationManager.removeUpdates(this);
		_handler.removeCallbacks(_retrieveCachedLocationJob);
		_handler.removeCallbacks(_timeoutJob);
	}

	public static Location getCachedLocation() {
		return _cachedLocation;
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	//
	// LocationListener
	//
	// ////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onLocationChanged(Location location) {
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "onLocationChanged: " + location);
		}

		// Determine whether the reported location update is better or worse
		// than the current best fix and update accordingly.
		final boolean isBetter = isBetterLocation(location, _currentLocation);
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "isBetter: " + isBetter);
		}

		if (isBetter) {
			_currentLocation = location;
			_cachedLocation = location;
			fireOnLocationChanged(_currentLocation);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "onStatusChanged for " + provider + ": "+ status);
		}
		// Only OUT_OF_SERVICE and AVAILABLE change the flags. TEMPORARILY_UNAVAILABLE leaves them
		// as they were.
		if (status == LocationProvider.OUT_OF_SERVICE) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				_isGpsUnavailable = true;
			} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				_isNetworkUnavailable = true;
			}
		} else if (status == LocationProvider.AVAILABLE) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				_isGpsUnavailable = false;
			} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				_isNetworkUnavailable = false;
			}
		}

		// Failure fires whenever both providers are down, even after fixes were reported, and it
		// can fire more than once.
		if (_isGpsUnavailable && _isNetworkUnavailable) {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.d(TAG, "Location failed");
			}
			
			fireOnFailed();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "onProviderEnabled: " + provider);
		}
		// Re-enabling a provider only clears its flag. It neither requests updates again nor
		// notifies the listener.
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			_isGpsUnavailable = false;
		} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			_isNetworkUnavailable = false;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "onProviderDisabled: " + provider);
		}
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			_isGpsUnavailable = true;
		} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			_isNetworkUnavailable = true;
		}

		if (_isGpsUnavailable && _isNetworkUnavailable) {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.d(TAG, "Location failed");
			}
			
			fireOnFailed();
		}
	}

	private void fireOnFailed() {
		// Cancels a pending timeout so this failure is not followed by a second one from the
		// timeout.
		_handler.removeCallbacks(_timeoutJob);
		
		if (_listener != null) {
			_listener.onLocationFailed();
		}		
	}

	private void fireOnLocationChanged(Location currentLocation) {
		if (_listener != null) {
			_listener.onLocationChanged(currentLocation);
		}		
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	public static boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean useNewLocation = false;

		if (currentBestLocation == null) {
			useNewLocation = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > MAX_AGE;
			boolean isSignificantlyOlder = timeDelta < -MAX_AGE;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the new location because the user has likely moved
			if (isSignificantlyNewer) {
				useNewLocation = true;
				// If the new location is more than two minutes older, it must be worse
			} else if (isSignificantlyOlder) {
				useNewLocation = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// A newer fix from the same provider that is 150 m worse is accepted, but one that
				// is 250 m worse is not. A fix from another provider is rejected even when only 1
				// m worse, unless it is more than two minutes newer.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					useNewLocation = true;
				} else if (isNewer && !isLessAccurate) {
					useNewLocation = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					useNewLocation = true;
				}
			}
		}
		return useNewLocation;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
