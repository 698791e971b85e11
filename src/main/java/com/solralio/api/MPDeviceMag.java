package com.solralio.api;

import android.os.Build;

import java.lang.reflect.Field;

public final class MPDeviceMag {

	private String manufacturer = null;
	private String model = null;
	private String os = null;
	
	/**
	 * MPDeviceMag
	 * 
	 * This class provides read-only access to mobile device information.
	 */
	
	public MPDeviceMag() {
		// Fills manufacturer and model once; any failure leaves them null, and the getters then
		// return "unknown".
		_initialize();
	}
	
	/**
	 * Gets manufacturer information of the device.
	 * 
	 * @return A string with device manufacturer information.
	 */
	public String getManufacture(){
		return manufacturer == null ? "unknown" : manufacturer;
	}
	
	/**
	 * Gets model information of the device.
	 * 
	 * @return A string with device model information.
	 */
	public String getModel(){
		return model == null ? "unknown" : model;
	}
	
	/**
	 * Gets the Android OS version of the device.
	 * 
	 * @return A string with device OS information.
	 */
	public String getFirmware() {		
		// Read directly, so this value never falls back to "unknown".
		return Build.VERSION.RELEASE;
	}
	
	private void _initialize()
	{
		try {
			// These are static fields, so the Build instance passed to get() is ignored.
			Class build_class = android.os.Build.class;
			Field manufacturerField = build_class.getField("MANUFACTURER");
			manufacturer = (String)manufacturerField.get(new Build());
			
			Field modelField = build_class.getField("MODEL");
			model = (String) modelField.get(new Build());

			
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
	}
}
