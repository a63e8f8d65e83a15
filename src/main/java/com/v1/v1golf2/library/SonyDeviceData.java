package com.v1.v1golf2.library;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.cybergarage.upnp.Device;

//
// Simple Singleton Class so that we can pass arround our ORBTCP Device
// object.
//
public class SonyDeviceData {

	//
	// The single shared instance
	//
	private static final SonyDeviceData instance = new SonyDeviceData();

	//
	// private Constructor
	//
	private SonyDeviceData() {
		
	}

	//
	// List of devices in the current network
	//
	private List<Device> devices = new ArrayList<Device>();

	//
	// Currently selected device
	//
	private Device selectedDevice;

	//
	// Get the instance object
	//
	public static SonyDeviceData getInstance() {
		return instance;
	}

	//
	// Get and set device stuff
	//
	public Device[] getDevices() {
		// Callers always get an array, empty when no devices are known, and changing it does not
		// change the stored list.
		if (devices.size() == 0)
			return new Device[0];
		else
			return devices.toArray(new Device[0]);
	}

	public void setDevices(Device[] devices) {
		// Copied into a new ArrayList so the list can grow with addDevice; the fixed-size list
		// from Arrays.asList alone would reject adds.
		this.devices = new ArrayList<Device>(Arrays.asList(devices));
	}
	
	public void clearDevices()
	{
		// Removing the list from itself empties it; the size check only skips the call when there
		// is nothing to remove.
		if (devices.size()>0)
		devices.removeAll(devices);
	}

	public void setDevices(Iterator<Device> iterator) {
		// Builds a fresh list and swaps it in at the end, so the old list stays in place until the
		// iterator is drained.
		ArrayList<Device> devices = new ArrayList<Device>();
		while (iterator.hasNext()) {
			devices.add(iterator.next());
		}
		this.devices = devices;
	}

	//
	// Get and set the selected device
	//
	public Device getSelectedDevice() {
		return selectedDevice;
	}

	public void setSelectedDevice(Device selectedDevice) {
		this.selectedDevice = selectedDevice;
	}

	
	// 
	// Get the names of the devices as a character sequence as
	// required by the Android List Preference Dialogue
	//
	public CharSequence[] getDeviceNames()
	{
		// Names follow the list order, so index i here matches index i in getDevices for the List
		// Preference.
		CharSequence[] deviceNames = new CharSequence[devices
				.size()];
		for (int i = 0; i < devices.size(); i++) 
		{
			deviceNames[i] = devices.get(i).getFriendlyName();
		}	
		return deviceNames;
	}
	
	// 
	// Handy adder method
	//
	public void addDevice(Device device)
	{
		System.out.println("devices size:" + devices.size());
		devices.add(device);
	}
	
}
