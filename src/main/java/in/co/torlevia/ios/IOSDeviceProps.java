/*
 * A value holder for an iOS device or simulator: id, name, destination params, flags, pool ARN and
 * capacity, plus a connected flag. IOSDevicesLoader hands out one instance per id, so a connected
 * flag set on it is seen by every holder of that instance and by the loader's session listing.
 * toJSON renders it for device listings.
 */
package in.co.torlevia.ios;

import net.sf.torlevia.util.Utils;

/**
 * The properties of an iOS device or simulator: from config/ios_devices.xml or from xcrun's listing.
 */
public class IOSDeviceProps {
	private String deviceId;
	private String deviceName;
	/**
	 * A comma-separated destination, built by the loader as "platform=iOS,id=" plus the id for
	 * devices, or as "platform=iOS Simulator,name=...,OS=..." for simulators. Config entries may
	 * give their own.
	 */
	private String params;
	private boolean simulator;
	private boolean awsDevice;
	private String devicePoolARN;
	private int capacity;
	/**
	 * The only mutable field. It is read and written here without synchronization.
	 */
	private boolean connected;

	public IOSDeviceProps(String deviceId, String deviceName, String params, boolean simulator, boolean awsDevice,
			String devicePoolARN, int capacity) {
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.params = params;
		this.simulator = simulator;
		this.awsDevice = awsDevice;
		this.devicePoolARN = devicePoolARN;
		this.capacity = capacity;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getParams() {
		return params;
	}

	public boolean isSimulator() {
		return simulator;
	}

	public boolean isAWSDevice() {
		return awsDevice;
	}

	public String getDevicePoolARN() {
		return devicePoolARN;
	}

	public int getCapacity() {
		return capacity;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String toJSON() {
		// Names and params go through Utils.quote, while the booleans are written bare. Capacity
		// and pool ARN are not included.
		return "{\"id\":" + Utils.quote(deviceId) + ",\"name\":" + Utils.quote(deviceName) + ",\"params\":"
				+ Utils.quote(params) + ",\"simulator\":" + simulator + ",\"aws\":" + awsDevice + ",\"connected\":"
				+ connected + "}";
	}
}
