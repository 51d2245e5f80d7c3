/*
 * Keeps one launcher per device id in a shared static map and forwards connect, disconnect, app
 * start and id lookups to the IOSDevice each launcher builds for its id. The no-argument
 * connectDevice starts the device with false and a null session id.
 */
package net.sf.torlevia.test;

import in.co.torlevia.ios.IOSDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class NativeIOSLauncher {
    private static final Logger logger = Logger.getLogger(NativeIOSLauncher.class.getName());
    private IOSDevice iOSDevice;
    /**
     * Only getInstance reads or writes this map, and always under the class lock.
     */
    private static Map<String, NativeIOSLauncher> deviceLaunchers = new HashMap<>();
    private int threadNo;

    /**
     * Creates and caches a launcher the first time an id is asked for; later calls with that id
     * return the same object.
     */
    public static synchronized NativeIOSLauncher getInstance(String deviceId) {
        if(deviceLaunchers.get(deviceId) == null) {
            NativeIOSLauncher launcher = new NativeIOSLauncher(deviceId);
            deviceLaunchers.put(deviceId, launcher);
        }
        return deviceLaunchers.get(deviceId);
    }

    /**
     * Calling this directly skips the cache, giving a second device object for the same id.
     */
    public NativeIOSLauncher(String deviceId) {
        iOSDevice = new IOSDevice(deviceId);
    }

    public void connectDevice() throws Exception {
        start(false, null);
    }

    public void connectDevice(boolean fromIOSViewer, String baseWindowSessionId) throws Exception {
        start(fromIOSViewer, baseWindowSessionId);
    }

    /**
     * The session id is ignored; the device is stopped whatever session is named.
     */
    public void disconnectDevice(String sessionId) {
        stop();
    }

    public void stop() {
        iOSDevice.stop();
    }

    public IOSDevice getDevice() {
        return iOSDevice;
    }

    private void start(boolean fromIOSViewer, String baseWindowSessionId) throws Exception {
        iOSDevice.start(fromIOSViewer, baseWindowSessionId);
    }

    public boolean startApplication(String applicationName) {
        return iOSDevice.startApplication(applicationName);
    }

    /**
     * Defaults to 0 until setThreadNo is called.
     */
    public int getThreadNo() {
        return threadNo;
    }

    public void setThreadNo(int threadNo) {
        this.threadNo = threadNo;
    }

    public String getDeviceId() {
        return iOSDevice.getDeviceId();
    }
}
