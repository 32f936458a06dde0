/*
 * Abstract IntentService that apps extend to receive the fixes EZLocation's receivers forward,
 * keeping the best one seen so far in lastBestLocation.
 */
package us.belvinor.ezlocation;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import us.belvinor.utility.LocationUtil;

public abstract class EZLocationService extends IntentService {
	
	public final static String TAG = "EZLocationService";
	
	protected Location lastBestLocation;
	
	public EZLocationService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Only ACTION_LOCATION_UPDATE is handled, which covers both active and passive fixes;
	 * LOCATION_PROVIDER_DISABLED and other actions are ignored here.
	 */
	protected void onHandleIntent(Intent intent) {
		if (EZLocationConstants.ACTION_LOCATION_UPDATE.equals(intent.getAction())) {
			Location location = intent.getParcelableExtra(EZLocationConstants.EXTRA_KEY_LOCATION);
			if (lastBestLocation == null || LocationUtil.compare(location, lastBestLocation) == LocationUtil.BETTER)
				lastBestLocation = location;
		}
	}	
}
