package us.belvinor.ezlocation.mock;

import android.location.Location;
import android.location.LocationManager;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/*
 * Stand-in for the host's test providers, for the tests only: Robolectric's
 * LocationManager hands test-provider calls to a null service, so this shadow
 * turns them into the shadow's own provider switch and simulated fixes, after
 * the host's own checks of the fix.
 */
@Implements(LocationManager.class)
public class ShadowTestProviderLocationManager extends ShadowLocationManager {

	@RealObject
	private LocationManager locationManager;

	@Implementation
	protected void setTestProviderEnabled(String provider, boolean enabled) {
		// Any provider is switched here; Android throws IllegalArgumentException when no such test
		// provider exists.
		setProviderEnabled(provider, enabled);
	}

	@Implementation
	protected void setTestProviderLocation(String provider, Location location) {
		reflector(LocationManagerReflector.class, locationManager).setTestProviderLocation(provider, location);
		simulateLocation(provider, location);
	}

	@ForType(LocationManager.class)
	interface LocationManagerReflector {
		@Direct
		void setTestProviderLocation(String provider, Location location);
	}
}
