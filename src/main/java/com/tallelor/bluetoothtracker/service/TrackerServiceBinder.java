/*
 * Implements the tracker's remote interface, keeping per-device connection and tracking choices in
 * TrackerServicePersistenceHelper. Connect events either store a tracking choice or, for an
 * unknown one, look up the stored choice to decide between starting location updates, doing
 * nothing more, or broadcasting a request for the user to choose. Disconnects of a connected,
 * confirmed device trigger a status broadcast, a notification and a one-off location request to
 * TrackerServiceLocationListener via a package-restricted broadcast. Query methods rebuild
 * BluetoothDevice objects from stored addresses and return them in a Bundle. onCreate must run
 * before any event or query that uses the persistence helper field.
 */
package com.tallelor.bluetoothtracker.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.tallelor.bluetoothtracker.db.LocationRow;
import com.tallelor.bluetoothtracker.db.TrackerDbOpenHelper;
import com.tallelor.bluetoothtracker.db.TrackerServicePersistenceHelper;
import com.tallelor.bluetoothtracker.utility.IntentHelper;
import com.tallelor.bluetoothtracker.utility.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TrackerServiceBinder extends ITrackerService.Stub {

	private static final String LOG_TAG = TrackerServiceBinder.class.getSimpleName();
	private Map<String, LocationListener> deviceToLocationListenerMap;

	private final Context context;
	
	private TrackerServicePersistenceHelper trackerServicePersistenceHelper;
	private TrackerServiceLocationListener locationListener;

	public TrackerServiceBinder(Context context) {
		this.context = context;
	}

	/**
	 * Sets up the persistence helper field used by deviceConnected, deviceDisconnected,
	 * getConnectionStatus and getMostRecentLocation; calling those earlier would dereference null.
	 */
	void onCreate() {
		Log.v( LOG_TAG, "onCreate()" );
		deviceToLocationListenerMap = new HashMap<String, LocationListener>();
		trackerServicePersistenceHelper = TrackerServicePersistenceHelper.getInstance(context);
	}
	
	@SuppressWarnings({ "UnusedDeclaration", "EmptyMethod" })
	void onDestroy() {
		Log.v( LOG_TAG, "onDestroy()" );
	}
	
	/*
	 * Shows the device-disconnected notification
	 */
	private void startAlert() {
		Log.v( LOG_TAG, "startAlert()" );
		NotificationHelper helper = NotificationHelper.getInstance();
		if( !helper.hasContext() ) {
			helper.setContext( context );
		}

		helper.notifyDeviceDisconnected();
	}

	@Override
	public void deviceConnected( final BluetoothDevice d, final int trackedState ) {
		Log.v( LOG_TAG, "deviceConnected()" );
		if( d == null ) {
			Log.w( LOG_TAG, "Device is null" );
			return;
		} else {
			Log.v( LOG_TAG, d.getName() + "/" + d.getAddress() + ", " + trackedState );
		}

		// The connection is stored as true before the switch, so it is recorded even for a
		// trackedState that matches no case.
		trackerServicePersistenceHelper.persistConnectionStatus(d, true);
		
		switch( trackedState ) {
		//Confirmed tracking
		case TrackerServiceConstant.TRACKING_CONFIRMED:
			Log.v( LOG_TAG, "Tracking Confirmed for device: "+ d.toString() );
			trackerServicePersistenceHelper.persistTrackingStatus(d, true);
			IntentHelper.sendDeviceStatus( context, d, null, true, false );
			sendLocationRequest(d, true);
			clearNotification();
			break;

			//Denied tracking
		case TrackerServiceConstant.TRACKING_DENIED:
			Log.v( LOG_TAG, "Tracking Denied for device: " + d.toString() );
			trackerServicePersistenceHelper.persistTrackingStatus(d, false);
			break;
			//Unknown
		case TrackerServiceConstant.TRACKING_UNKNOWN:
			Log.v(LOG_TAG, "Connected device, TRACKING_UNKNOWN");
			// An ACL connect arrives as TRACKING_UNKNOWN, so the stored choice decides: confirmed
			// restarts tracking exactly as a fresh confirmation would but without rewriting the
			// tracking status, denied only records the connection, and a device with no stored
			// choice gets a confirmation request.
			if(isTrackingStateEqualTo(d, TrackerServiceConstant.TRACKING_CONFIRMED) ) {
				Log.v(LOG_TAG, "Connected device, TRACKING_UNKNOWN --> TRACKING_CONFIRMED");
				trackerServicePersistenceHelper.persistConnectionStatus(d, true);
				IntentHelper.sendDeviceStatus( context, d, null, true, false );
				sendLocationRequest(d, true);
				clearNotification();
			} 
			else if(isTrackingStateEqualTo(d,TrackerServiceConstant.TRACKING_DENIED)) {
				Log.v(LOG_TAG, "Connected device, TRACKING_UNKNOWN --> TRACKING_DENIED");
				trackerServicePersistenceHelper.persistConnectionStatus(d, true);
			} 
			else {
				Log.v(LOG_TAG, "Connected device, TRACKING_UNKNOWN --> Request Confirmation");
				// Tells the prompt whether some device is already tracked, so the user can be
				// offered to replace it.
				boolean replaceIsPossible = TrackerServicePersistenceHelper.getInstance(context).isAnyDeviceTracked();
				IntentHelper.sendUnconfirmedConnection(context, d, replaceIsPossible);
			}
			break;
		}
	}

	//Clear any notifications that may have been sent about this connection
	private void clearNotification() {
		NotificationHelper helper = NotificationHelper.getInstance();

		if( !helper.hasContext() ) {
			helper.setContext(context);
		}

		helper.clearNotification();
	}

	@Override
	public void deviceDisconnected( final BluetoothDevice d ) {
		Log.v( LOG_TAG, "device disconnected" );
		if( d == null ) {
			// A null device means Bluetooth itself went off; every stored-connected device is
			// marked disconnected and no alert is raised.
			setAllDevicesDisconnected();
		}
		else {
			// The alert fires only if the device was stored as connected and its tracking is
			// confirmed; a repeated disconnect for the same device finds it already stored as
			// disconnected and stays silent. Both branches store the connection as false.
			if(trackerServicePersistenceHelper.isConnected(d) && isTrackingStateEqualTo(d, TrackerServiceConstant.TRACKING_CONFIRMED)) {
				trackerServicePersistenceHelper.persistConnectionStatus(d, false);
				Log.v(LOG_TAG, "Connected and Tracked Device has disconnected");
				alertOnDisconnect(d);
			} 

			else {
				trackerServicePersistenceHelper.persistConnectionStatus(d, false);
				Log.v( LOG_TAG, "Non-tracked device disconnected: " + d.getName() + "/" + d.getAddress() );
			}
		}
	}

	@Override
	public Bundle getTrackedDevices() {
		// Addresses with a stored tracked state of true are turned back into BluetoothDevice
		// objects through the default adapter and returned as a parcelable list under
		// EXTRA_DEVICE_LIST; an empty store gives an empty list.
		final ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>();

		final ArrayList<String> addresses = TrackerServicePersistenceHelper.getInstance(context.getApplicationContext()).getDeviceAddressesWithTrackedState(true);
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		for( final String address : addresses ) {
			bluetoothDevices.add( btAdapter.getRemoteDevice(address) );
		}

		final Bundle b = new Bundle();
		b.putParcelableArrayList( TrackerServiceConstant.EXTRA_DEVICE_LIST, bluetoothDevices );

		return b;
	}

	@Override
	public int getKnownDeviceCount() {
		return TrackerServicePersistenceHelper.getInstance(context.getApplicationContext()).getKnownDeviceCount();
	}

	@Override
	public Bundle getDeniedDevices() {
		final ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>();

		final ArrayList<String> addresses = TrackerServicePersistenceHelper.getInstance(context.getApplicationContext()).getDeviceAddressesWithTrackedState(false);
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		for( final String address : addresses ) {
			bluetoothDevices.add( btAdapter.getRemoteDevice(address) );
		}

		final Bundle b = new Bundle();
		b.putParcelableArrayList( TrackerServiceConstant.EXTRA_DEVICE_LIST, bluetoothDevices );

		return b;
	}

	/**
	 * Returns the first device it marked disconnected, or null when none was stored as connected.
	 */
	private BluetoothDevice setAllDevicesDisconnected() {
		ArrayList<BluetoothDevice> deviceList = getConnectedDeviceList();

		for(BluetoothDevice device : deviceList) {
			trackerServicePersistenceHelper.persistConnectionStatus(device, false);
		}

		BluetoothDevice d = null;
		if( deviceList.size() > 0 ) {
			d = deviceList.get( 0 );
		}

		return d;
	}

	private ArrayList<BluetoothDevice> getConnectedDeviceList() {
		final ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>();

		final ArrayList<String> addresses = TrackerServicePersistenceHelper.getInstance(context.getApplicationContext()).getConnectedDeviceAddresses();
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		for( final String address : addresses ) {
			bluetoothDevices.add( btAdapter.getRemoteDevice(address) );
		}

		return bluetoothDevices;
	}

	private void alertOnDisconnect( BluetoothDevice d ) {
		Log.v( LOG_TAG, "Alerting on disconnect for " + d.getName() + "/" + d.getAddress() );
		//dump tracking and connection status tables to log
		TrackerServicePersistenceHelper.getInstance(context).logTableContents(LOG_TAG, TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS);
		TrackerServicePersistenceHelper.getInstance(context).logTableContents(LOG_TAG, TrackerDbOpenHelper.TABLE_NAME_CONNECTION_STATUS);

		// pass null Location and false isConnected
		IntentHelper.sendDeviceStatus(context, d, null, false, false);

		startAlert();
		sendLocationRequest(d, false);
	}

	@Override
	public boolean getConnectionStatus( final BluetoothDevice device ) throws RemoteException {
		return trackerServicePersistenceHelper.getConnectionStatus(device);
	}

	@Override
	public Bundle getMostRecentLocation(BluetoothDevice device) throws RemoteException {
		LocationRow lastLocation = trackerServicePersistenceHelper.getMostRecentLocation(device);
		Bundle b = null;
		// Returns null rather than an empty Bundle when no location has been stored for the
		// device.
		if (lastLocation != null) {
			b = lastLocation.asBundle();
		}		
		return b;
	}
	@Override
	public void clear() {
		TrackerServicePersistenceHelper.getInstance(context.getApplicationContext()).clearTrackingHistory();
		TrackerServicePersistenceHelper.getInstance(context.getApplicationContext()).clearConnectionStatuses();
		TrackerServicePersistenceHelper.getInstance(context.getApplicationContext()).clearTrackingStatuses();		
	}
	
	private void sendLocationRequest( BluetoothDevice device, boolean connected ) {
		Intent intent = new Intent();
		intent.setAction(TrackerServiceConstant.ACTION_UPDATE_LOCATION);
		// Restricting the broadcast to this package keeps it internal;
		// TrackerServiceLocationListener's receiver picks it up and chooses its update mode from
		// the connected flag.
		intent.setPackage(context.getPackageName());
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		intent.putExtra(TrackerServiceConstant.EXTRA_DEVICE_CONNECTED, connected);
		context.sendBroadcast(intent);
	}
	
	//Whether the persisted tracking state (confirmed, denied or unknown) of the device equals the given one
	private boolean isTrackingStateEqualTo( final BluetoothDevice device, final int trackedStatus ) {
		boolean isTrackedStatus = false;
		// A null device is reported as not matching any state rather than being looked up.
		if (device != null) {
			final int status = trackerServicePersistenceHelper.getTrackingStatus(device);
			if (status == trackedStatus) {
				isTrackedStatus = true;
			} else {
				isTrackedStatus = false;
			}
		}
		return isTrackedStatus;
	}	
}
