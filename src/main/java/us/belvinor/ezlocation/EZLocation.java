/*
 * Wraps LocationManager so a caller gets location updates either directly on a LocationListener or
 * routed to a service. The constructor decides which path start() takes. The IEZLocationListener
 * constructors leave serviceClass null, so updates go straight to that listener. The serviceClass
 * constructors instead request updates through two PendingIntent broadcasts, one active and one
 * passive, which in-app receivers turn into startService calls on that class. When an
 * IEZLocationListener is present, start() also registers battery and connectivity receivers that
 * report to it. start() must run before stop(), which unregisters whatever receivers start()
 * created and removes each update request it holds.
 */
package us.belvinor.ezlocation;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;

import us.belvinor.utility.Logging;

/*
 * EZLocation requests active (GPS/network) and passive location updates through
 * PendingIntent broadcasts and forwards them, via BroadcastReceivers, to the
 * given service class.
 */
public class EZLocation {

	public final static String TAG = "EZLocation";

	/**
	 * Used both to register and to unregister receivers, so stop() talks to the same object
	 * start() registered with.
	 */
	private final Context context;
	
	private final LocationManager locationManager;
	
	private boolean bListening;
	/**
	 * Receives direct LocationManager updates when serviceClass is null; the IEZLocationListener
	 * constructors store their listener here too, through setLocationListener.
	 */
	private LocationListener singleFixListener;
	private IEZLocationListener ezLocationListener;
	/**
	 * When non-null, start() routes fixes through broadcasts to this service class instead of to
	 * singleFixListener.
	 */
	private Class<?> serviceClass;
	/**
	 * Both PendingIntents are kept so stop() can hand the same objects to removeUpdates.
	 */
	private PendingIntent activeListenerPendingIntent;
	private PendingIntent passiveListenerPendingIntent;
	private ConnectivityChangedReceiver connectivityChangedReceiver;
	private PowerStateChangedReceiver powerStateChangedReceiver;
	private LocationChangedReceiver locationChangedReceiver;
	private PassiveLocationChangedReceiver passiveLocationChangedReceiver;
	/**
	 * Holds the same listener as singleFixListener; getLastBestLocation and cancelLocationListener
	 * delegate to it.
	 */
	private final LastLocation lastLocation;
	
	/**
	 * Active limits apply to GPS and network requests, passive limits to the passive provider;
	 * times are milliseconds, distances meters.
	 */
	private long minActiveTime;
	private float minActiveDistance;
	private long minPassiveTime;
	private float minPassiveDistance;

	/**
	 * Call before start(): requestListenerUpdates registers whichever listener is held at that
	 * moment, and stop() removes updates only for the one held when it runs.
	 */
	public void setLocationListener(LocationListener value) {
		this.singleFixListener = value;
		if (lastLocation != null)
			lastLocation.setChangedLocationListener(value);
	}

	public void cancelLocationListener() {
		if (lastLocation != null)
			lastLocation.cancel();
	}

	/**
	 * @param context
	 *            Application context, NOT activity context.
	 * @param ezLocationListener
	 *            listener; must not be null.
	 */
	public EZLocation(Context context, IEZLocationListener ezLocationListener) {
		
		// The check comes before any field is set, so a null listener fails here rather than later
		// inside start().
		if (ezLocationListener == null) {
			Logging.debug(TAG, "EZLocation", "Caller must implement IEZLocationListener");
			throw new IllegalArgumentException("EZLocation: Caller must implement IEZLocationListener");
		}

		this.context = context;
		
		// The DEFAULT_MAX_*_DISTANCE constants are what fills the minimum-distance fields.
		this.minActiveTime = EZLocationConstants.DEFAULT_MIN_ACTIVE_TIME;
		this.minActiveDistance = EZLocationConstants.DEFAULT_MAX_ACTIVE_DISTANCE;
		this.minPassiveTime = EZLocationConstants.DEFAULT_MIN_PASSIVE_TIME;
		this.minPassiveDistance = EZLocationConstants.DEFAULT_MAX_PASSIVE_DISTANCE;

		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.lastLocation = new LastLocation(context);
		// setLocationListener also stores the listener as singleFixListener, and serviceClass
		// stays null, so start() hands this listener straight to LocationManager.
		setLocationListener(ezLocationListener);
		this.ezLocationListener = ezLocationListener;
		
		bListening = false;
	}

	/**
	 * Service-routing constructor. singleFixListener goes only to lastLocation and to stop()'s
	 * removeUpdates, because start() takes the broadcast path here. With no IEZLocationListener,
	 * no battery or connectivity receivers are registered.
	 */
	public EZLocation(Context context, Class<?> serviceClass, LocationListener singleFixListener) {

		this.context = context;

		this.minActiveTime = EZLocationConstants.DEFAULT_MIN_ACTIVE_TIME;
		this.minActiveDistance = EZLocationConstants.DEFAULT_MAX_ACTIVE_DISTANCE;
		this.minPassiveTime = EZLocationConstants.DEFAULT_MIN_PASSIVE_TIME;
		this.minPassiveDistance = EZLocationConstants.DEFAULT_MAX_PASSIVE_DISTANCE;

		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.serviceClass = serviceClass;
		this.lastLocation = new LastLocation(context);
		this.lastLocation.setChangedLocationListener(singleFixListener);
		this.singleFixListener = singleFixListener;

		bListening = false;
	}

	/**
	 * @param context
	 *            Application context, NOT activity context.
	 * @param ezLocationListener
	 *            listener.
	 * @param minActiveTime
	 *            minimum time between active updates in milliseconds.
	 * @param minActiveDistance
	 *            distance between active updates in meters.
	 * @param minPassiveTime
	 *            minimum time between passive updates in milliseconds.
	 * @param minPassiveDistance
	 *            distance between passive updates in meters.
	 */
	public EZLocation(Context context, IEZLocationListener ezLocationListener,
			long minActiveTime, float minActiveDistance, long minPassiveTime,
			float minPassiveDistance) {

		this.context = context;

		this.minActiveTime = minActiveTime;
		this.minActiveDistance = minActiveDistance;
		this.minPassiveTime = minPassiveTime;
		this.minPassiveDistance = minPassiveDistance;

		this.lastLocation = new LastLocation(context);
		setLocationListener(ezLocationListener);
		this.ezLocationListener = ezLocationListener;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		bListening = false;
	}

	/**
	 * @param context
	 *            Application context, NOT activity context.
	 * @param serviceClass
	 *            Class of the service to start
	 * @param singleFixListener
	 *            singleFixListener
	 * @param minActiveTime
	 *            minimum time between active updates in milliseconds.
	 * @param minActiveDistance
	 *            distance between active updates in meters.
	 * @param minPassiveTime
	 *            minimum time between passive updates in milliseconds.
	 * @param minPassiveDistance
	 *            distance between passive updates in meters.
	 */
	public EZLocation(Context context, Class<?> serviceClass,
			LocationListener singleFixListener, long minActiveTime,
			float minActiveDistance, long minPassiveTime,
			float minPassiveDistance) {
		this.context = context;
		this.minActiveTime = minActiveTime;
		this.minActiveDistance = minActiveDistance;
		this.minPassiveTime = minPassiveTime;
		this.minPassiveDistance = minPassiveDistance;
				
		this.lastLocation = new LastLocation(context);
		this.lastLocation.setChangedLocationListener(singleFixListener);
		this.singleFixListener = singleFixListener;
		this.serviceClass = serviceClass;

		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		bListening = false;
	}

	/**
	 * Must be called to subscribe and listen to location updates.
	 */
	public void start() {
		// serviceClass decides delivery: null means direct listener callbacks, otherwise
		// PendingIntent broadcasts handled by the two receivers registered below.
		if (serviceClass == null) {
			requestListenerUpdates();
		} else {
			registerLocationChangedReceiver(context);
			registerPassiveLocationChangedReceiver(context);
		}
		// Battery and connectivity receivers exist only for IEZLocationListener callers. The power
		// filter takes BATTERY_LOW and BATTERY_OKAY, the two actions PowerStateChangedReceiver
		// tells apart.
		if (ezLocationListener != null) {
			powerStateChangedReceiver = new PowerStateChangedReceiver(ezLocationListener);
			IntentFilter powerFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
			powerFilter.addAction(Intent.ACTION_BATTERY_OKAY);
			registerAppReceiver(powerStateChangedReceiver, powerFilter);
			connectivityChangedReceiver = new ConnectivityChangedReceiver(ezLocationListener);
			registerAppReceiver(connectivityChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
	
	/**
	 * Must be called when updates are no longer needed.
	 */
	public void stop() {
		// Each null check skips what the chosen mode never created, so the same stop() serves both
		// delivery paths.
		if(locationChangedReceiver != null)
			context.unregisterReceiver(locationChangedReceiver);
		if(passiveLocationChangedReceiver != null)
			context.unregisterReceiver(passiveLocationChangedReceiver);
		if(powerStateChangedReceiver != null)
			context.unregisterReceiver(powerStateChangedReceiver);
		if(connectivityChangedReceiver != null)
			context.unregisterReceiver(connectivityChangedReceiver);
		// Removing the listener and both PendingIntents from LocationManager stops further fixes
		// after the receivers are gone.
		if(singleFixListener != null)
			locationManager.removeUpdates(singleFixListener);
		if(activeListenerPendingIntent != null)
			locationManager.removeUpdates(activeListenerPendingIntent);
		if(passiveListenerPendingIntent != null)
			locationManager.removeUpdates(passiveListenerPendingIntent);
	}

	/**
	 * True when GPS or network is enabled; the passive provider does not count. The loop only logs
	 * each provider name.
	 */
	public boolean locationProviderEnabled() {
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean net = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		for (String provider : locationManager.getAllProviders())
			Logging.debug(TAG, "locationProviderEnabled", "provider = " + provider);

		if (gps || net) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null without asking lastLocation when neither GPS nor network is enabled; otherwise
	 * lastLocation chooses the fix using minDistance and minTime.
	 */
	public Location getLastBestLocation(int minDistance, long minTime) {
		if (locationProviderEnabled()) {
			return lastLocation.getBestLastKnownLocation(minDistance, minTime);
		} else {
			return null;
		}
	}

	private void registerLocationChangedReceiver(Context context) {
		// setPackage keeps the broadcast inside this app, matching the not-exported receiver
		// registered below.
		Intent i = new Intent(EZLocationConstants.ACTION_LOCATION_UPDATE);
		i.setPackage(context.getPackageName());
		// Request code 0 is shared with the passive PendingIntent, but the actions differ, so the
		// system keeps two separate PendingIntents. FLAG_MUTABLE lets LocationManager add its
		// location extras, and FLAG_UPDATE_CURRENT reuses a matching existing intent.
		activeListenerPendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		// Each enabled provider is requested separately with the same PendingIntent and active
		// limits, so GPS and network fixes both arrive as ACTION_LOCATION_UPDATE. A provider that
		// is disabled when start() runs is not requested.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				minActiveTime, minActiveDistance, activeListenerPendingIntent);
		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				minActiveTime, minActiveDistance, activeListenerPendingIntent);

		IntentFilter filter = new IntentFilter();
		filter.addAction(EZLocationConstants.ACTION_LOCATION_UPDATE);
		// This receiver forwards each broadcast fix, or a provider-disabled notice, to
		// serviceClass.
		locationChangedReceiver = new LocationChangedReceiver(serviceClass);
		registerAppReceiver(locationChangedReceiver, filter);
	}

	/**
	 * Same pattern as the active path but with the passive action and passive limits, so fixes
	 * requested by other apps also reach this app's service.
	 */
	private void registerPassiveLocationChangedReceiver(Context context) {
		Intent i = new Intent(EZLocationConstants.ACTION_PASSIVE_LOCATION_UPDATE);
		i.setPackage(context.getPackageName());
		passiveListenerPendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		if(locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
				minPassiveTime, minPassiveDistance, passiveListenerPendingIntent);

		IntentFilter filter = new IntentFilter();
		filter.addAction(EZLocationConstants.ACTION_PASSIVE_LOCATION_UPDATE);
		passiveLocationChangedReceiver = new PassiveLocationChangedReceiver(serviceClass);
		registerAppReceiver(passiveLocationChangedReceiver, filter);
	}

	/**
	 * Direct-listener path: GPS and network use the active limits and the passive provider uses
	 * the passive limits, all on singleFixListener, so one listener can get fixes from up to three
	 * providers.
	 */
	private void requestListenerUpdates() {
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			if(locationManager.isProviderEnabled(provider))
				locationManager.requestLocationUpdates(provider, minActiveTime, minActiveDistance, singleFixListener);
		if(locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
				minPassiveTime, minPassiveDistance, singleFixListener);
	}

	/**
	 * API 33 and later accept RECEIVER_NOT_EXPORTED, which keeps other apps from sending to these
	 * receivers; older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.context.registerReceiver(receiver, filter);
	}
}
