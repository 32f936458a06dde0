/*
 * Shared defaults, intent actions, an extra key and power-state codes used across the location
 * library and its tests.
 */
package us.belvinor.ezlocation;

public class EZLocationConstants {

	/**
	 * Times are in milliseconds: 60 * 1000 is one minute, and the passive default of 5 * 60 * 1000
	 * is five minutes.
	 */
	public final static long DEFAULT_MIN_ACTIVE_TIME = 60 * 1000;
	public final static float DEFAULT_MAX_ACTIVE_DISTANCE = 100;
	public final static long DEFAULT_MIN_PASSIVE_TIME = 5 * 60 * 1000;
	public final static float DEFAULT_MAX_PASSIVE_DISTANCE = 500;

	/**
	 * Actions of the intents started on the app's service; a forwarded fix travels as a parcelable
	 * under EXTRA_KEY_LOCATION.
	 */
	public final static String ACTION_LOCATION_UPDATE = "us.belvinor.ezlocation.ACTION_LOCATION_UPDATE";
	public final static String ACTION_PASSIVE_LOCATION_UPDATE = "us.belvinor.ezlocation.ACTION_PASSIVE_LOCATION_UPDATE";
	public final static String LOCATION_PROVIDER_DISABLED = "us.belvinor.ezlocation.LOCATION_PROVIDER_DISABLED";
	public final static String EXTRA_KEY_LOCATION = "us.belvinor.ezlocation.EXTRA_KEY_LOCATION";

	/**
	 * Passed to onPowerStateChanged for the battery-low and battery-okay broadcasts.
	 */
	public final static int BATTERY_LOW = 0;
	public final static int BATTERY_OK = 1;
}
