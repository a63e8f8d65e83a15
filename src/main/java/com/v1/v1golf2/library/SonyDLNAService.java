package com.v1.v1golf2.library;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.net.URL;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;

/**
 * UPnP search for SonyNetworkActivity. Each start runs one search on its own thread and puts the
 * devices it finds into SonyDeviceData:
 * - without "base_url": a UPnP search on the network; NEW_DEVICES_FOUND is broadcast only when
 *   devices were found, since the activity follows it with the base_url search below;
 * - with "base_url" (the camera's description URL from SSDP): that description is read; the
 *   broadcast always follows, with "error" true when it could not be read.
 */
public class SonyDLNAService extends Service {

	private static final String TAG = "V1";
	// How long the UPnP search waits for answers and descriptions.
	private static final int SEARCH_WAIT = 4000;

	private ControlPoint controlPoint;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as a network search.
		final String base_url = intent == null ? null : intent.getStringExtra("base_url");
		new Thread(new Runnable() {
			public void run() {
				if (base_url != null && base_url.length() > 0) {
					readDescription(base_url);
				} else {
					searchNetwork();
				}
			}
		}).start();
		// Not restarted when killed. A search runs only when asked for.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// controlPoint is shared by the search threads and onDestroy, all guarded by the service's
		// lock.
		synchronized (this) {
			if (controlPoint != null) {
				controlPoint.stop();
				controlPoint = null;
			}
		}
		super.onDestroy();
	}

	private void readDescription(String base_url) {
		boolean error = true;
		try {
			Node root = UPnP.getXMLParser().parse(new URL(base_url));
			Node deviceNode = root.getNode(Device.ELEM_NAME);
			if (deviceNode != null) {
				Device device = new Device(root, deviceNode);
				// The device keeps the description URL it was read from.
				device.setLocation(base_url);
				addDevice(device);
				error = false;
			}
		} catch (Exception e) {
			Log.w(TAG, "DLNA description " + base_url + ": " + e.getMessage());
		}
		Log.d(TAG, "DLNA description read, error = " + error);
		broadcast(error);
	}

	private void searchNetwork() {
		try {
			ControlPoint cp;
			synchronized (this) {
				// One control point is reused by later searches. If start fails it stays null, so
				// the next search tries again.
				if (controlPoint == null) {
					controlPoint = new ControlPoint();
					if (!controlPoint.start()) {
						controlPoint = null;
						Log.w(TAG, "DLNA search could not start");
						return;
					}
				}
				cp = controlPoint;
			}
			cp.search();
			Thread.sleep(SEARCH_WAIT);
			DeviceList devices = cp.getDeviceList();
			int found = 0;
			for (int i = 0; i < devices.size(); i++) {
				addDevice(devices.getDevice(i));
				// Counts every device in the list, including ones SonyDeviceData already holds.
				found++;
			}
			Log.d(TAG, "DLNA search found " + found);
			if (found > 0) {
				broadcast(false);
			}
		} catch (Exception e) {
			Log.w(TAG, "DLNA search: " + e.getMessage());
		}
	}

	// A device already known by its UDN is not added twice.
	private void addDevice(Device device) {
		// Locks the singleton so that the duplicate check and the add happen as one step across
		// threads.
		synchronized (SonyDeviceData.getInstance()) {
			for (Device known : SonyDeviceData.getInstance().getDevices()) {
				// A device with no UDN never matches, so it is always added.
				if (known.getUDN() != null && known.getUDN().equals(device.getUDN())) {
					return;
				}
			}
			SonyDeviceData.getInstance().addDevice(device);
		}
	}

	private void broadcast(boolean error) {
		Intent done = new Intent(getPackageName() + ".NEW_DEVICES_FOUND");
		// Limits the broadcast to this app's own receivers.
		done.setPackage(getPackageName());
		done.putExtra("error", error);
		sendBroadcast(done);
	}
}
