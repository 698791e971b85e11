/*
 * Tracks the device's GPS position for callers that poll it. StartService turns GPS on through the
 * system location-providers setting when GPS is not already listed, seeds the cached fix from the
 * last known GPS location and registers a listener. StopService restores the saved setting and
 * unregisters that listener. The listener writes mLocation and GetLastLocation reads it, both
 * under mLock. Finalization also calls StopService.
 */
package com.solralio.pwc;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MyLocationManager{
	 
	private Location mLocation = null;
    private Context mContext;
    private LocationManager mLocationManager = null;
    private GPSLocationListener mGPSLocationListener;
    /**
     * Set only when StartService turned GPS on itself, so StopService restores the setting only in
     * that case.
     */
    private boolean mIsNeedToTurnOffGPS = false;
    /**
     * Provider list as it was read before GPS was added; this may be null.
     */
    private String mPreviousSettings;
    private Lock mLock = new ReentrantLock();
    
    
	public MyLocationManager(Context context){
		 mContext = context;
         mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE); 
	}
	
	private boolean GetGPSStatus()
    {
        String previousSettings = android.provider.Settings.System.getString(mContext.getContentResolver(), 
                Settings.System.LOCATION_PROVIDERS_ALLOWED);
        // A missing setting counts as no providers, so GPS reads as off.
        if  (previousSettings == null) 
        	previousSettings = "";

        return previousSettings.contains(LocationManager.GPS_PROVIDER);
    }
	
	private void TurnGPSOn()
    {
        String previousSettings = Settings.System.getString(mContext.getContentResolver(), 
                Settings.System.LOCATION_PROVIDERS_ALLOWED);
        mPreviousSettings = previousSettings;
        // Appends the GPS provider to the comma-separated list, so "network" becomes
        // "network,gps"; a null list becomes just "gps".
        previousSettings = (previousSettings == null ? "" : previousSettings + ",") + LocationManager.GPS_PROVIDER;
        Settings.System.putString(mContext.getContentResolver(), 
                Settings.System.LOCATION_PROVIDERS_ALLOWED, previousSettings);       
    }
	
	private void TurnGPSOff()
    {
        Settings.System.putString(mContext.getContentResolver(), 
                Settings.System.LOCATION_PROVIDERS_ALLOWED, mPreviousSettings);        
    }
	
	
	public void StartService(){
        
        if (!GetGPSStatus()){
            // turn GPS on for now and restore the previous setting on stop
            TurnGPSOn();
            mIsNeedToTurnOffGPS = true;
        }
        mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        mGPSLocationListener = new GPSLocationListener(); 
        // Asks for GPS updates at most every 1000 ms, with no minimum distance between them.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000, (float)0.0, mGPSLocationListener);
    }
	
	public void StopService(){
        if (mIsNeedToTurnOffGPS){
            TurnGPSOff();
            mIsNeedToTurnOffGPS = false;
        }
        if (mLocationManager != null){
            mLocationManager.removeUpdates(mGPSLocationListener);
        }
    }
	
	public Location GetLastLocation(){
        Location ret = null;
        mLock.lock();
        if (mLocation != null)
        {
            // Returns a copy of the cached fix, or null if no fix has been seen yet.
            ret = new Location(mLocation);
        }
        mLock.unlock();
        return ret;
    }
	
    private class GPSLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            mLock.lock();
            mLocation = location;
            mLock.unlock();
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }	
	
    
    @Override
    protected void finalize() throws Throwable {
        StopService();
        super.finalize();
    }
}
