/*
 * Listens for internal location-update broadcasts and runs one of two location modes for the last
 * device named. While connected, it asks the network provider for a single fix after one second
 * and again every two minutes. After a disconnect, it asks GPS for a fix at once and drops the
 * request after thirty seconds. Every fix removes the active request, is stored for the device,
 * and is broadcast as device status only in connected mode. The receiver, persistence helper and
 * LocationManager are set up in onStartCommand, so broadcasts handled before the first start
 * command would find no LocationManager.
 */
package com.tallelor.bluetoothtracker.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.tallelor.bluetoothtracker.db.TrackerServicePersistenceHelper;
import com.tallelor.bluetoothtracker.utility.IntentHelper;

public class TrackerServiceLocationListener extends Service implements LocationListener{

	private static final String LOG_TAG = TrackerServiceLocationListener.class.getSimpleName();

	TrackerServicePersistenceHelper trackerServicePersistenceHelper;
	private Location currentLocation;
	private BluetoothDevice device;
	/**
	 * The mode chosen by the latest request; onLocationChanged reads it to decide whether a fix is
	 * broadcast.
	 */
	private boolean connected = false;

	private LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		IntentFilter filter = new IntentFilter();
		filter.addAction(TrackerServiceConstant.ACTION_UPDATE_LOCATION);
		registerReceiver(receiver, filter);

		trackerServicePersistenceHelper = TrackerServicePersistenceHelper.getInstance(getApplicationContext());
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		handler.removeCallbacks(runnable);
		handler.removeCallbacks(removeUpdates);
		locationManager.removeUpdates(this);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			boolean connectionStatus;

			if (extras != null) {
				// If a broadcast carries no device, the previously stored device is kept; a
				// missing connected extra reads as false and selects GPS mode.
				if (extras.get(BluetoothDevice.EXTRA_DEVICE) != null) {
					device = (BluetoothDevice) extras.get(BluetoothDevice.EXTRA_DEVICE);
				}

				connectionStatus = extras.getBoolean(TrackerServiceConstant.EXTRA_DEVICE_CONNECTED);
				requestLocationUpdates( device, connectionStatus );
			}
		}};

		private Runnable removeUpdates = new Runnable() {
			@Override
			public void run() {
				locationManager.removeUpdates(TrackerServiceLocationListener.this );
			}
		};

		public void requestLocationUpdates(BluetoothDevice device, boolean connected ) {
			Log.v(LOG_TAG, "Location update requested");
			this.device = device;
			this.connected = connected;
			// Both pending runnables and any live registration are cleared first, so only one mode
			// is ever active and a new request replaces the old one.
			handler.removeCallbacks(runnable);
			handler.removeCallbacks(removeUpdates);
			locationManager.removeUpdates( this );
			if (connected) {
				// the runnable requests network location updates every two minutes
				handler.postDelayed(runnable, 1000);
			} else {
				// on disconnect, request GPS updates right away
				locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, this );
				//but this should time out after 30 seconds
				handler.postDelayed(removeUpdates, 30000);
			} 
		}

		private Runnable runnable = new Runnable() {
			@Override
			public void run() {
				locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1000, 0, TrackerServiceLocationListener.this );
				// Reposting itself gives the two-minute cycle; since onLocationChanged removes
				// updates after the first fix, each cycle yields at most one network fix.
				handler.postDelayed( this, 120000 );
			}
		};

		private Handler handler = new Handler();

		@Override
		public void onLocationChanged(Location location) {
			// Stops updates after a single fix in either mode; in GPS mode the thirty-second
			// removeUpdates callback still fires later but has nothing to remove.
			locationManager.removeUpdates(this);
			Log.v(LOG_TAG, "location update" + location);
			currentLocation = location;

			sendLocation( location, connected );
			trackerServicePersistenceHelper.persistLocation(device,	location, location.getTime());
		}

		private void sendLocation(Location location, boolean connected) {
			// Fixes taken after a disconnect are only persisted, not broadcast, since the
			// disconnect status was already sent by the binder.
			if( connected ) {
				IntentHelper.sendDeviceStatus( this, device, location, connected, true );
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			String statusString = "None";
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				statusString = "Out of Service";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				statusString = "Temporarily Unavailable";
				break;
			case LocationProvider.AVAILABLE:
				statusString = "Available";
				break;
			}
			Log.v(LOG_TAG, "location provider/status: " + provider + "/" + statusString );
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.v(LOG_TAG, "location provider enabled: " + provider );
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.v(LOG_TAG, "location provider disabled: " + provider );
		}
	}
