/*
 * Receives EZLocation's active-update broadcasts and starts the app's service with either a
 * provider-disabled action or the new fix.
 */
package us.belvinor.ezlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import us.belvinor.utility.Logging;

class LocationChangedReceiver extends BroadcastReceiver {
	
    protected static String TAG = "LocationChangedReceiver";
    
    private Class<?> serviceClass;
    
    LocationChangedReceiver(Class<?> serviceClass) {
    	this.serviceClass = serviceClass;
    }
    
    public void onReceive(Context context, Intent intent) {
		Logging.debug(EZLocation.TAG, TAG, ":onReceive(), action = " + intent.getAction());
		// The enabled extra is read only when present, with true as the default, so only an
		// explicit false leads to LOCATION_PROVIDER_DISABLED.
		if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
			boolean enabled = intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true);
			if (!enabled) {
				Logging.debug(EZLocation.TAG, TAG, ":onReceive(), provider disabled");
				Intent updateServiceIntent = new Intent(context, serviceClass);
				updateServiceIntent.setAction(EZLocationConstants.LOCATION_PROVIDER_DISABLED);
				context.startService(updateServiceIntent);
			}
		}
		// Checked independently of the enabled extra, so one broadcast carrying both extras starts
		// the service twice.
		if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
			Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
			Logging.debug(EZLocation.TAG, TAG, ":onReceive(), lat = " + Double.toString(location.getLatitude()) + ", lon = " + Double.toString(location.getLongitude()));
			// Forward the new location to the service
			Intent updateServiceIntent = new Intent(context, serviceClass);
			// The fix is re-sent under EXTRA_KEY_LOCATION with ACTION_LOCATION_UPDATE, the action
			// and key EZLocationService reads.
			updateServiceIntent.setAction(EZLocationConstants.ACTION_LOCATION_UPDATE);
			updateServiceIntent.putExtra(EZLocationConstants.EXTRA_KEY_LOCATION, location);
			context.startService(updateServiceIntent);
		}
    }
}
