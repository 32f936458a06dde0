package us.belvinor.ezlocation;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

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

	protected void onHandleIntent(Intent intent) {
	}	
}
