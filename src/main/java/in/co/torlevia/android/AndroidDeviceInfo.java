/*
 * Holds one Android device's fixed settings: id, display name, cloud flag, pool ARN and
 * concurrent-script capacity. It also holds a connected flag that can change. AndroidDevicesLoader
 * builds these objects and caches them by device id, so every caller asking for one id shares one
 * instance.
 */
package in.co.torlevia.android;

/**
 * One Android device: listed in config/android_devices.xml, or found connected.
 */
public class AndroidDeviceInfo {

    private final String deviceId;
    private final String deviceName;
    private final boolean awsDevice;
    private final String devicePoolARN;
    /**
     * Stored exactly as given. Instances built by AndroidDevicesLoader have a capacity of at least
     * 1, whether it comes from the XML file or from the default.
     */
    private final int capacity;
    /**
     * Volatile, so a value written by setConnected on one thread is visible to other threads
     * without taking a lock.
     */
    private volatile boolean connected;

    public AndroidDeviceInfo(String deviceId, String deviceName, boolean awsDevice, String devicePoolARN, int capacity) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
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

    public boolean isAWSDevice() {
        return awsDevice;
    }

    public String getDevicePoolARN() {
        return devicePoolARN;
    }

    /** The number of scripts that may play on this device at once. */
    public int getCapacity() {
        return capacity;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
