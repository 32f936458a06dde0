/*
 * Installs a test location provider through LocationManager and pushes mock fixes into it. A
 * MockLocationBuilder collects the provider's capability flags and creates the instance.
 * setUpMockProvider() must run before either setMockLocation overload, and removeProvider() undoes
 * it. The two-argument setMockLocation derives bearing and speed from the previous fix. That fix
 * is held in static fields shared by every instance, so successive fixes from any instance are
 * measured against each other.
 */
package us.belvinor.ezlocation.mock;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.SystemClock;
import android.provider.Settings;

import us.belvinor.ezlocation.EZLocation;
import us.belvinor.utility.Logging;

public class MockLocation {
	
    private static final String TAG = "MockLocation";

    private final Context context;
    private final String providerName;

    private LocationManager locationManager;

    private boolean requiresNetwork;
    private boolean requiresSatellite;
    private boolean requiresCell;
    private boolean hasMonetaryCost;
    private boolean supportsAltitude;
    private boolean supportsSpeed;
    private boolean supportsBearing;
    /**
     * powerRequirement and accuracy hold Criteria constants and are passed unchanged to
     * addTestProvider.
     */
    private int powerRequirement;
    private int accuracy;

    /**
     * Static, so the last fix and its time in milliseconds are shared by all instances and survive
     * removeProvider(); the two-argument setMockLocation reads them to compute bearing and speed.
     */
    private static Location lastLocation = null;
    private static long lastTime = 0;

    /**
     * Set true only once setUpMockProvider finishes; removeProvider uses it to decide whether
     * there is anything to remove.
     */
    private boolean providerEnabled;

	/**
	 * Defaults describe a low-power, fine-accuracy provider with altitude, speed and bearing
	 * support and no network, satellite, cell or cost requirement. Each setter returns the builder
	 * for chaining.
	 */
	public static class MockLocationBuilder {
    	
        private final Context context;
        private final String providerName;

        boolean requiresNetwork = false;
        boolean requiresSatellite = false;
        boolean requiresCell = false;
        boolean hasMonetaryCost = false;
        boolean supportsAltitude = true;
        boolean supportsSpeed = true;
        boolean supportsBearing = true;
        int powerRequirement = Criteria.POWER_LOW;
        int accuracy = Criteria.ACCURACY_FINE;

    	public MockLocationBuilder( Context context, String providerName ) {
    		this.context = context;
    		this.providerName = providerName;
    		Logging.debug(EZLocation.TAG, TAG, "mock provider = " + providerName);
    	}
    	
    	public MockLocationBuilder requiresNetwork( boolean value ) {
    		this.requiresNetwork = value;
    		return this;
    	}
    	
    	public MockLocationBuilder requiresSatellite( boolean value ) {
    		this.requiresSatellite = value;
    		return this;
    	}

    	public MockLocationBuilder requiresCell( boolean value ) {
    		this.requiresCell = value;
    		return this;
    	}

    	public MockLocationBuilder hasMonetaryCost( boolean value ) {
    		this.hasMonetaryCost = value;
    		return this;
    	}

    	public MockLocationBuilder supportsAltitude( boolean value ) {
    		this.supportsAltitude = value;
    		return this;
    	}

    	public MockLocationBuilder supportsSpeed( boolean value ) {
    		this.supportsSpeed = value;
    		return this;
    	}

    	public MockLocationBuilder supportsBearing( boolean value ) {
    		this.supportsBearing = value;
    		return this;
    	}

    	public MockLocationBuilder powerRequirement( int value ) {
    		this.powerRequirement = value;
    		return this;
    	}

    	public MockLocationBuilder accuracy( int value ) {
    		this.accuracy = value;
    		return this;
    	}
    	
    	/**
    	 * Rejects a null or empty provider name before the constructor runs, since every
    	 * LocationManager call here is keyed by that name.
    	 */
    	public MockLocation build() {
            if(providerName != null && providerName.length() != 0) {
            	return new MockLocation( this );
            }
            else {
    			Logging.debug(EZLocation.TAG, TAG, "providerName must not be null or empty");
                throw new IllegalArgumentException("MockLocation: providerName must not be null or empty");
            }
    	}
    }

    private MockLocation( MockLocationBuilder builder ) {
    	this.context = builder.context;
        this.providerName = builder.providerName;
        this.requiresNetwork = builder.requiresNetwork;
        this.requiresSatellite = builder.requiresSatellite;
        this.requiresCell = builder.requiresCell;
        this.hasMonetaryCost = builder.hasMonetaryCost;
        this.supportsAltitude = builder.supportsAltitude;
        this.supportsSpeed = builder.supportsSpeed;
        this.supportsBearing = builder.supportsBearing;
        this.powerRequirement = builder.powerRequirement;
        this.accuracy = builder.accuracy;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Throws SecurityException when the ALLOW_MOCK_LOCATION secure setting reads 0, including when
     * it is missing (default 0), before LocationManager is touched.
     */
    public void setUpMockProvider() {
        if (Settings.Secure.getInt(this.context.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 0) {
			Logging.debug(EZLocation.TAG, TAG, "Mock locations are currently disabled in device Settings. Requires ACCESS_MOCK_LOCATION secure setting");
            throw new SecurityException("Mock locations are currently disabled in device Settings. Requires ACCESS_MOCK_LOCATION secure setting");
        }
        
        // An existing provider with the same name is removed first so addTestProvider starts
        // fresh. The network and GPS names are excluded from that removal, and an
        // IllegalArgumentException from it is only logged.
        if (!this.providerName.equals(LocationManager.NETWORK_PROVIDER) &&
        		!this.providerName.equals(LocationManager.GPS_PROVIDER) &&            
        		this.locationManager.getProvider(this.providerName) != null) {
            try {
                this.locationManager.removeTestProvider(this.providerName);
            } catch (IllegalArgumentException e) {
    			Logging.debug(EZLocation.TAG, TAG, e.getMessage());
            }
        }
  
		Logging.debug(EZLocation.TAG, TAG, "Adding test provider " + providerName);
        // The provider must be added before it can be enabled or given a status, and
        // providerEnabled is set last so a throw along the way leaves it false.
        this.locationManager.addTestProvider(this.providerName, this.requiresNetwork, this.requiresSatellite,
                this.requiresCell, this.hasMonetaryCost, this.supportsAltitude,
                this.supportsSpeed, this.supportsBearing, this.powerRequirement, this.accuracy);
        this.locationManager.setTestProviderEnabled(this.providerName, true);
        this.locationManager.setTestProviderStatus(this.providerName, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        this.providerEnabled = true;
    }
    
    /**
     * Builds a complete fix from the wall-clock and elapsed-realtime clocks, since LocationManager
     * rejects test locations lacking time or elapsed realtime; altitude is 0 and accuracy comes
     * from the builder.
     */
    public void setMockLocation(double latitude, double longitude) {
		Logging.debug(EZLocation.TAG, TAG, "set mock location (defaults): " + Double.toString(latitude) + ", " + Double.toString(longitude));
        Location newLocation = new Location(providerName);
        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        newLocation.setAccuracy(this.accuracy);
        newLocation.setTime(System.currentTimeMillis());
        newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        newLocation.setAltitude(0);
        
        // On the first fix the previous point is the fix itself: bearing comes out as atan2(0, 0)
        // = 0 and the time gap is 0 ms, so speed is 0.
        if(lastLocation == null) {
        	lastLocation = newLocation;
        	lastTime = newLocation.getTime();
        }
        newLocation.setBearing(getBearing(lastLocation, newLocation));
        // Speed uses the previous coordinates and lastTime, e.g. 100 m covered since a fix 5000 ms
        // earlier gives 100 * 1000 / 5000 = 20 m/s.
        newLocation.setSpeed(getSpeed(latitude, longitude, 
        		lastLocation.getLatitude(), lastLocation.getLongitude(),
        		newLocation.getTime() - lastTime));
 
        this.locationManager.setTestProviderLocation(providerName, newLocation);
        
        // Updated only after setTestProviderLocation returns, so a throw from it keeps the
        // previous reference, except on the very first fix, which was stored above.
        lastLocation = newLocation;
        lastTime = newLocation.getTime();
    }

    /**
     * Uses the caller's altitude, speed and bearing as given, but still records the fix as the
     * reference for the next two-argument call.
     */
    public void setMockLocation(double latitude, double longitude, double altitude, float speed, float bearing) {
    	
        Location newLocation = new Location(providerName);
        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        newLocation.setAccuracy(this.accuracy);
        newLocation.setTime(System.currentTimeMillis());
        newLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        
        if(lastLocation == null) {
        	lastLocation = newLocation;
        	lastTime = newLocation.getTime();
        }
        newLocation.setAltitude(altitude);
        newLocation.setSpeed(speed);
        newLocation.setBearing(bearing);

        this.locationManager.setTestProviderLocation(providerName, newLocation);
        lastLocation = newLocation;
        lastTime = newLocation.getTime();
    }
    
    public boolean providerEnabled() {
    	return this.providerEnabled;
    }

    /**
     * Clears the enabled state and status before removing the provider. When setUpMockProvider has
     * not succeeded, or the provider was already removed, it only logs.
     */
    public void removeProvider() {
    	if(providerEnabled) {
			Logging.debug(EZLocation.TAG, TAG, "Removing mock provider with name = " + providerName);
        	this.locationManager.clearTestProviderEnabled(providerName);
        	this.locationManager.clearTestProviderStatus(providerName);
        	this.locationManager.removeTestProvider(providerName);
        	this.providerEnabled = false;
    	}
    	else {
			Logging.debug(EZLocation.TAG, TAG, "There is no enabled mock provider with name = " + providerName);
    	}
    }

    /**
     * Initial great-circle bearing from previous to current, in degrees clockwise from north.
     * atan2 yields -180..180, and adding 360 then taking % 360 maps it to 0..360, e.g. -90 becomes
     * 270. From (0, 0) to (0, 1), y = sin 1° and x = 0, so the result is 90, due east.
     */
    public float getBearing(Location previous, Location current) {
    	
    	double radPreviousLat = Math.toRadians(previous.getLatitude());
    	double radCurrentLat = Math.toRadians(current.getLatitude());
    	double dLon = Math.toRadians(current.getLongitude()-previous.getLongitude());

    	double y = Math.sin(dLon)*Math.cos(radCurrentLat);
    	double x = Math.cos(radPreviousLat)*Math.sin(radCurrentLat)-
    			Math.sin(radPreviousLat)*Math.cos(radCurrentLat)*Math.cos(dLon);
    	return (float)((Math.toDegrees(Math.atan2(y, x))+360) % 360);
    }
    
    /**
     * Same formula as the Location overload, taking raw coordinates in degrees.
     */
    public float getBearing(double previousLat, double previousLon, double currentLat, double currentLon) {
    	
    	double radPreviousLat = Math.toRadians(previousLat);
    	double radCurrentLat = Math.toRadians(currentLat);
    	double dLon = Math.toRadians(currentLon-previousLon);

    	double y = Math.sin(dLon)*Math.cos(radCurrentLat);
    	double x = Math.cos(radPreviousLat)*Math.sin(radCurrentLat)-
    			Math.sin(radPreviousLat)*Math.cos(radCurrentLat)*Math.cos(dLon);
    	return (float)((Math.toDegrees(Math.atan2(y, x))+360) % 360);
    } 
    
    /**
     * Divides the distance in meters from Location.distanceBetween by timeDiff in milliseconds and
     * multiplies by 1000 to give m/s. Integer division makes seconds 0 for any gap strictly
     * between -1000 and 1000 ms, e.g. 999 / 1000 = 0, so those gaps return 0. An
     * IllegalArgumentException from distanceBetween also returns 0.
     */
    public float getSpeed(Location l1, Location l2, long timeDiff) {

    	float[] results = new float[1];
    	try {
    		Location.distanceBetween(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude(), results);
    	}
    	catch(IllegalArgumentException e) {
    		return 0;
    	}
    	double dist = results[0];
    	long seconds = timeDiff/1000;
    	// less than a second apart: no usable speed
    	if (seconds == 0)
    		return 0;
    	return (float)(dist * 1000 / timeDiff);
    }
    
    /**
     * Coordinate version of the same calculation; the two-argument setMockLocation calls this one.
     */
    public float getSpeed(double lat1, double lon1, double lat2, double lon2, long timeDiff) {

    	float[] results = new float[1];
    	try {
    		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
    	}
    	catch(IllegalArgumentException e) {
    		return 0;
    	}
    	double dist = results[0];
    	long seconds = timeDiff/1000;
    	// less than a second apart: no usable speed
    	if (seconds == 0)
    		return 0;
    	return (float)(dist * 1000 / timeDiff);
    }   
}
