/*
 * Robolectric tests of EZLocation against a shadowed LocationManager that has GPS and network
 * enabled before each test. fix builds test fixes, and simulate feeds one in and runs the main
 * looper so that queued deliveries happen. The tests cover service mode, where fixes and disabled
 * providers become started-service intents, and listener mode, where fixes, battery and
 * connectivity reach a Recorder until stop. They also cover the provider-enabled check and how
 * getLastBestLocation chooses a fix and asks for a fresh one.
 */
package us.belvinor.ezlocation;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class EZLocationTest {

	/**
	 * An empty subclass gives the tests a concrete service class to name in EZLocation; the
	 * service test in this package sets it up too.
	 */
	public static class SomeService extends EZLocationService {
	}

	/** Records what reaches an app's listener: latitudes, power states and connectivity. */
	static class Recorder implements IEZLocationListener {
		/**
		 * Holds mixed types in arrival order: latitudes as Double, power states as Integer and
		 * connectivity as Boolean, so comparing with Arrays.asList checks both the values and
		 * their kinds.
		 */
		final List<Object> got = new ArrayList<>();

		public void onLocationChanged(Location location) {
			got.add(location.getLatitude());
		}

		public void onConnectivityChanged(boolean connectionAlive) {
			got.add(connectionAlive);
		}

		public void onPowerStateChanged(int powerState) {
			got.add(powerState);
		}
	}

	private Application app;
	private ShadowLocationManager locations;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
		locations.setProviderEnabled(GPS_PROVIDER, true);
		locations.setProviderEnabled(NETWORK_PROVIDER, true);
	}

	static Location fix(String provider, double latitude, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setAccuracy(accuracy);
		location.setTime(time);
		// Besides the chosen wall-clock time, each fix gets the current elapsed-realtime stamp.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private void simulate(Location location) {
		locations.simulateLocation(location);
		// Deliveries to listeners and pending intents are posted to the main looper, so nothing
		// arrives until it idles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serviceModeForwardsFixesAndDisabledProvidersToTheService() {
		EZLocation ezLocation = new EZLocation(app, SomeService.class, null, 0, 0, 0, 0);
		ezLocation.start();
		// Service mode registers exactly one pending intent each for GPS, network and passive.
		assertEquals(1, locations.getLocationUpdatePendingIntents(GPS_PROVIDER).size());
		assertEquals(1, locations.getLocationUpdatePendingIntents(NETWORK_PROVIDER).size());
		assertEquals(1, locations.getLocationUpdatePendingIntents(PASSIVE_PROVIDER).size());
		// The pending intent has to be mutable so that the location manager can add the fix as an
		// extra when it fires it.
		assertTrue((shadowOf(locations.getLocationUpdatePendingIntents(GPS_PROVIDER).get(0)).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
		ShadowApplication shadowApp = shadowOf(app);

		simulate(fix(GPS_PROVIDER, 12, 5, 1000));
		// forwarded once as a GPS fix and once as a passive one
		assertEquals(2, shadowApp.getAllStartedServices().size());
		// The first started service is the GPS delivery, which carries the fix's latitude under
		// EXTRA_KEY_LOCATION.
		Intent forwarded = shadowApp.getNextStartedService();
		assertEquals(new ComponentName(app, SomeService.class), forwarded.getComponent());
		assertEquals(EZLocationConstants.ACTION_LOCATION_UPDATE, forwarded.getAction());
		Location location = forwarded.getParcelableExtra(EZLocationConstants.EXTRA_KEY_LOCATION);
		assertEquals(12, location.getLatitude(), 0);

		shadowApp.clearStartedServices();
		// Turning GPS off and idling produces an intent with the provider-disabled action instead
		// of a fix.
		locations.setProviderEnabled(GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EZLocationConstants.LOCATION_PROVIDER_DISABLED, shadowApp.getNextStartedService().getAction());

		// After stop, the network and passive registrations are gone (GPS is already off and is
		// not checked), and a later fix starts no service.
		ezLocation.stop();
		assertTrue(locations.getLocationUpdatePendingIntents(NETWORK_PROVIDER).isEmpty());
		assertTrue(locations.getLocationUpdatePendingIntents(PASSIVE_PROVIDER).isEmpty());
		shadowApp.clearStartedServices();
		simulate(fix(NETWORK_PROVIDER, 13, 5, 2000));
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void providersAreOnWhenGpsOrNetworkIs() {
		EZLocation ezLocation = new EZLocation(app, SomeService.class, null);
		locations.setProviderEnabled(GPS_PROVIDER, false);
		// The check passes with network alone and fails only once both GPS and network are off.
		assertTrue(ezLocation.locationProviderEnabled());
		locations.setProviderEnabled(NETWORK_PROVIDER, false);
		assertFalse(ezLocation.locationProviderEnabled());
	}

	@Test
	public void lastBestLocationIsTheBetterFixAndAsksForAFreshOneWhenTooCoarse() {
		Recorder recorder = new Recorder();
		EZLocation ezLocation = new EZLocation(app, SomeService.class, recorder);
		// Both fixes share a time; network wins on accuracy (20 against 50), and with limits 100
		// and 0 nothing is refreshed, so simulated fix 3 reaches no one.
		locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 1, 50, 1000));
		locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 2, 20, 1000));

		assertEquals(2, ezLocation.getLastBestLocation(100, 0).getLatitude(), 0);
		simulate(fix(GPS_PROVIDER, 3, 30, 500));
		assertEquals(Arrays.asList(), recorder.got);

		// too coarse, then too old: each asks for one fresh fix
		assertEquals(2, ezLocation.getLastBestLocation(10, 0).getLatitude(), 0);
		simulate(fix(GPS_PROVIDER, 4, 5, 3000));
		// Fix 4 is accurate enough but its time 3000 is under 5000, so one more fix is requested:
		// 5 is delivered and 6 is not, because each request is a single update.
		assertEquals(4, ezLocation.getLastBestLocation(10, 5000).getLatitude(), 0);
		simulate(fix(GPS_PROVIDER, 5, 5, 6000));
		simulate(fix(GPS_PROVIDER, 6, 5, 7000));
		assertEquals(Arrays.asList(4.0, 5.0), recorder.got);

		// A limit of 1 forces a request, and cancelling it before fix 7 keeps the recorder
		// unchanged.
		ezLocation.getLastBestLocation(1, 0);
		ezLocation.cancelLocationListener();
		simulate(fix(GPS_PROVIDER, 7, 5, 8000));
		assertEquals(Arrays.asList(4.0, 5.0), recorder.got);

		locations.setProviderEnabled(GPS_PROVIDER, false);
		locations.setProviderEnabled(NETWORK_PROVIDER, false);
		// With both providers off the result is null, even though last-known fixes were set on
		// them earlier.
		assertNull(ezLocation.getLastBestLocation(100, 0));
	}

	@Test(expected = IllegalArgumentException.class)
	public void listenerModeRefusesANullListener() {
		// The two-argument listener constructor rejects null with IllegalArgumentException.
		new EZLocation(app, null);
	}

	@Test
	public void listenerModeDeliversFixesPowerAndConnectivityUntilStopped() {
		Recorder recorder = new Recorder();
		EZLocation ezLocation = new EZLocation(app, recorder);
		ezLocation.start();
		simulate(fix(GPS_PROVIDER, 7, 5, 1000));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		// the fix comes from GPS and again from the passive provider
		List<Object> expected = Arrays.asList(7.0, 7.0, EZLocationConstants.BATTERY_LOW, EZLocationConstants.BATTERY_OK, false);
		// Expected order: the fix twice, then battery low, battery okay, and false for the
		// broadcast flagged as having no connectivity.
		assertEquals(expected, recorder.got);

		// After stop, neither fixes nor battery nor connectivity broadcasts reach the recorder,
		// and the list stays exactly as before.
		ezLocation.stop();
		simulate(fix(GPS_PROVIDER, 8, 5, 2000));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expected, recorder.got);
	}
}
