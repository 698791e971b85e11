/*
 * Tracks the device's GPS position. If the GPS provider is off in the system settings,
 * StartService switches it on, then takes the last known fix and registers a listener for updates
 * at most every 1000 ms with no minimum distance. StopService writes the earlier provider setting
 * back and unregisters the listener. The listener thread and GetLastLocation share mLocation under
 * mLock, and callers receive a copy.
 */
package solralio.payware;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MyLocationManager
{
	private class GPSLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			mLock.lock();
			mLocation = location;
			mLock.unlock();
		}
		@Override
		public void onProviderDisabled(String provider)
		{
		}
		@Override
		public void onProviderEnabled(String provider)
		{
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}
	private final String TAG = "MyLocationManager";
	private LocationManager mLocationManager;
	private GPSLocationListener mGPSLocationListener;
	private Location mLocation = null;
	private Context mContext;
	private String mPreviousSettings;
	private boolean mIsNeedToTurnOffGPS = false;
	private Lock mLock = new ReentrantLock();
	
	public MyLocationManager(Context context)
	{
		mContext = context;
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	private boolean GetGPSStatus() {
		String str = Settings.System.getString(
				mContext.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (str == null)
			str = "";

		// Looks for "gps" in the comma-separated list of allowed providers; a missing setting
		// counts as off.
		return str.contains("gps");
	}

	private void TurnGPSOn() {
		String str = Settings.System.getString(mContext.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		// The old value, possibly null, is kept so that TurnGPSOff can write exactly that value
		// back.
		mPreviousSettings = str;

		// For example, "network" becomes "network,gps", and null becomes "gps".
		str = (str == null ? "" : str + ",") + "gps";
		Settings.System.putString(
				mContext.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED, str);
	}

	private void TurnGPSOff() {
		Settings.System.putString(
				mContext.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
				mPreviousSettings);
	}
	public void StartService()
	{
		if (GetGPSStatus() == false) {
			TurnGPSOn();
			mIsNeedToTurnOffGPS = true;
		}
		// This may be null until a first fix arrives, and in that case GetLastLocation also
		// returns null.
		mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		mGPSLocationListener = new GPSLocationListener();
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mGPSLocationListener);
	}
	public void StopService()
	{
		if (mIsNeedToTurnOffGPS)
		{
			TurnGPSOff();
			mIsNeedToTurnOffGPS = false;
		}
		if (mLocationManager != null)
			mLocationManager.removeUpdates(mGPSLocationListener);
	}
	public Location GetLastLocation()
	{
		Location temp = null;
		mLock.lock();
		if (mLocation != null)
		{
			// A copy is returned, so the caller's object stays separate from the stored one that
			// the listener replaces.
			temp = new Location(mLocation);
		}
		mLock.unlock();
		return temp;
	}
	@Override
	protected void finalize() throws Throwable
	{
		// If the object is collected while the service is still running, this unregisters the
		// listener and restores the provider setting.
		StopService();
		super.finalize();
	}
}
