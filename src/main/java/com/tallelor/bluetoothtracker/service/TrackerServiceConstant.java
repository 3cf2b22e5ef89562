package com.tallelor.bluetoothtracker.service;

public class TrackerServiceConstant {
	/**
	 * broadcast intent action indicating that the device need to make tracking choice
	 */
	public static final String ACTION_DEVICE_CONNECTED_UNCONFIRMED = "com.tallelor.bluetoothtracker.action.DEVICE_CONNECTED_UNCONFIRMED";

	/**
	 * broadcast intent action indicating the status of a bluetooth device
	 */
	public static final String ACTION_DEVICE_STATUS = "com.tallelor.bluetoothtracker.action.DEVICE_STATUS";


	/**
	 * broadcast intent action indicating that the device needs some updated location info
	 */
	public static final String ACTION_UPDATE_LOCATION = "com.tallelor.bluetoothtracker.action.UPDATE_LOCATION";
	
	/**
	 * broadcast intent action requesting the display of information about a device's location
	 */
	public static final String ACTION_DISPLAY_LOCATION = "com.tallelor.bluetoothtracker.action.DISPLAY_LOCATION";
	
	/**
	 * broadcast intent action indicating Bluetooth status from the Tracker service
	 */
	public static final String ACTION_BLUETOOTH_STATUS_FROM_SERVICE = "com.tallelor.bluetoothtracker.action.BLUETOOTH_STATUS";
	
	/**
	 * broadcast intent action sent when the disconnect notification has been activated
	 */
	public static final String ACTION_DISCONNECTED_NOTIFICATION_ACTIVATED = "com.tallelor.bluetoothtracker.action.DISCONNECTED_NOTIFICATION_ACTIVATED";

	/**
	 * broadcast intent extra indicates whether the device is connected or disconnected
	 */
	public static final String EXTRA_DEVICE_CONNECTED = "com.tallelor.bluetoothtracker.extra.DEVICE_CONNECTED";

	public static final String EXTRA_DEVICE_LIST = "com.tallelor.bluetoothtracker.extra.DEVICE_LIST";

	// intent action carrying a tracking choice for a device
	public static final String ACTION_TRACKING = "com.tallelor.bluetoothtracker.action.TRACKING";    
	
	//Indicates whether tracking choice has been confirmed
	public static final String EXTRA_TRACKING_STATUS = "com.tallelor.bluetoothtracker.extra.TRACKING_STATUS";

	// broadcast intent extra for a location
	public static final String EXTRA_LOCATION = "location";

	public static final String EXTRA_SEND_ITEM_GEO_TAG = "com.tallelor.bluetoothtracker.extra.SEND_ITEM_GEO_TAG";
	
	public static final String EXTRA_REPLACE_EXISTING = "com.tallelor.bluetoothtracker.extra.REPLACE_EXISTING";

	/**
	 * TRACKING_UNKNOWN is used by broadcast listeners along with EXTRA_DEVICE_CONNECTED
	 * to signal that the user has not yet made a tracking choice.  Those listeners should
	 * prompt the user to choose tracking for the specified device.
	 *  
	 * TRACKING_CONFIRMED signals that the user wants to track this device
	 * TRACKING_DENIED signals that the user does not want to track this device
	 */
	public static final int TRACKING_UNKNOWN = 3;
	public static final int TRACKING_CONFIRMED = 1;
	public static final int TRACKING_DENIED = 2;   

	public static final String PARKING_TRACKER_PACKAGE_NAME = "com.tallelor.parkingtrackr";
	
	public static final String HEADSET_TRACKER_PACKAGE_NAME = "com.tallelor.headsettrackr";
}
