/*
 * Turns Bluetooth adapter-state, ACL connect and disconnect broadcasts, and the app's
 * tracking-choice intents, into calls on a TrackerServiceBinder. The same binder is returned from
 * onBind, so bound clients and intent handling act on the same persisted state. Each start command
 * is dispatched on its action in handleIntent, which then asks the service to stop itself for that
 * start id. The binder's onCreate and onDestroy are driven from the service's own lifecycle
 * callbacks.
 */
package com.tallelor.bluetoothtracker.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tallelor.bluetoothtracker.utility.IntentHelper;

public class TrackerService extends Service {

	private static final String LOG_TAG = TrackerService.class.getSimpleName();
	
	/**
	 * A single binder built with this service as its Context; it is shared by onBind and
	 * handleIntent, and must be created before onCreate calls into it.
	 */
	private final TrackerServiceBinder binder = new TrackerServiceBinder(TrackerService.this);
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
		
	public void onCreate() {	
		Log.v(LOG_TAG, "onCreate()");
		super.onCreate();
		binder.onCreate();
	}

	public void onDestroy() {
		Log.v(LOG_TAG, "onDestroy()");
		super.onDestroy();
		
		binder.onDestroy();
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		Log.v( LOG_TAG, "onStartCommand()" );
		
		// A restarted service can be handed a null intent; an empty Intent gives a null action,
		// which falls through to the unknown-action branch.
		Intent i = intent;
		if( i == null ) {
			i = new Intent();
		}
		handleIntent( i, flags, startId );
		return super.onStartCommand( i, flags, startId );
	}

	private void handleIntent( final Intent intent, final int flags, final int startId ) {
		String action;
		Intent i = intent;
		if( intent == null ) {
			action = "null intent";
			i = new Intent();
		}
		else {
			action = intent.getAction();
		}

		if( BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) ) {
			Log.v( LOG_TAG, "BluetoothAdapter.ACTION_STATE_CHANGED: " + i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) );
			IntentHelper.sendBluetoothStatus( getApplicationContext(), i );
			// became disabled
			if( i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF ) {
				// Passing null makes the binder mark every device stored as connected as
				// disconnected, without raising the disconnect alert.
				binder.deviceDisconnected( null );
			}
		}
		else if( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ) {
			Log.v( LOG_TAG, "BluetoothDevice.ACTION_ACL_CONNECTED" );
			binder.deviceConnected( getDeviceExtra(i), TrackerServiceConstant.TRACKING_UNKNOWN );
		}
		else if( BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action) ) {
			Log.v( LOG_TAG, "BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED" );
		}
		else if( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ) {
			Log.v( LOG_TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED" );
			binder.deviceDisconnected( getDeviceExtra(i) );
		}
		else if( TrackerServiceConstant.ACTION_TRACKING.equals(action) ) {
			// getInt returns 0 if the status extra is absent, which matches none of the three
			// tracking constants, so the binder then only stores the connection.
			final int trackingStatus = i.getExtras().getInt( TrackerServiceConstant.EXTRA_TRACKING_STATUS );
			final boolean deviceIsConnected = i.getExtras().getBoolean( TrackerServiceConstant.EXTRA_DEVICE_CONNECTED );
			Log.v( LOG_TAG, "ACTION_TRACKING" );
			Log.v( LOG_TAG, "EXTRA_TRACKING_STATUS = " + trackingStatus );
			Log.v( LOG_TAG, "EXTRA_DEVICE_CONNECTED = " + deviceIsConnected );
			binder.deviceConnected( getDeviceExtra(i), trackingStatus );

			// For a confirmed choice on a device that has already dropped, deviceConnected first
			// stores it as connected and tracked, so the following deviceDisconnected finds it
			// connected and confirmed and raises the disconnect alert.
			if( deviceIsConnected == false ) {
				binder.deviceDisconnected( getDeviceExtra(i) );
			}
		}
		else {
			Log.v( LOG_TAG, "Unknown action: " + action );
		}
		// stopSelfResult stops the service only if startId is the most recent start request; bound
		// clients keep it running regardless.
		stopSelfResult(startId);
	}
	
	private BluetoothDevice getDeviceExtra( Intent i ) {
		return i.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
	}

}
