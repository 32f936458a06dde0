/*
 * Picks the best stored fix across providers and can fetch a newer one. A refresh is requested
 * only once a changed-location listener is set, so setChangedLocationListener has to come before
 * getBestLastKnownLocation. cancel withdraws a request that is still pending.
 */
package us.belvinor.ezlocation;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import us.belvinor.utility.LocationUtil;
import us.belvinor.utility.Logging;

/*
 * Finds the best last-known fix over all providers and, when it is missing,
 * too old or too coarse, asks the best enabled provider for one fresh fix,
 * which goes to the changed-location listener.
 */
class LastLocation implements LocationListener {

	private final static String TAG = "LastLocation";

	private final LocationManager locationManager;

	/**
	 * When null, no fresh fix is requested and any fix that arrives is dropped.
	 */
	private LocationListener changedLocationListener;

	LastLocation(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	void setChangedLocationListener(LocationListener value) {
		this.changedLocationListener = value;
	}

	void cancel() {
		locationManager.removeUpdates(this);
	}

	/**
	 * minTime is compared with getTime, so it is a wall-clock cutoff rather than an age, and
	 * minDistance is the largest accepted accuracy radius. A best fix at time 3000 with minTime
	 * 5000, or one with accuracy 20 and minDistance 10, triggers a request.
	 */
	Location getBestLastKnownLocation(int minDistance, long minTime) {
		Location best = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			// Only a strictly BETTER fix replaces the current one, so on a tie the provider listed
			// first keeps its place.
			if (location != null && (best == null || LocationUtil.compare(location, best) == LocationUtil.BETTER))
				best = location;
		}

		if (changedLocationListener != null
				&& (best == null || best.getTime() < minTime || best.getAccuracy() > minDistance)) {
			// An empty Criteria with enabledOnly set yields any enabled provider, or null when
			// none is on, and then nothing is requested.
			String provider = locationManager.getBestProvider(new Criteria(), true);
			if (provider != null) {
				Logging.debug(EZLocation.TAG, TAG, "requesting a fresh fix from " + provider);
				locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
			}
		}
		// The stored fix, possibly null, is returned at once; the requested one arrives later
		// through onLocationChanged on the main looper.
		return best;
	}

	public void onLocationChanged(Location location) {
		if (changedLocationListener != null)
			changedLocationListener.onLocationChanged(location);
	}
}
