/*
 * Starts and stops an instrumentation test runner on an Android device through adb, keeping one
 * launcher per device id. getInstance caches launchers in a static map. The constructor builds the
 * adb option string, creates the AndroidDevice and registers a shutdown observer with Proxy, so
 * the device is stopped when the proxy shuts down. connectDevice builds the command for the
 * current platform, fills in its $-placeholders from configuration, and passes it to
 * AndroidDevice.start along with the ready-message string.
 */
package net.sf.torlevia.test;

import in.co.torlevia.android.AndroidDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.Proxy;
import net.sf.torlevia.ShutdownObserver;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.util.Utils;

public class NativeAndroidLauncher {

    private static final Logger logger = Logger.getLogger(NativeAndroidLauncher.class.getName());
    /**
     * Static cache keyed by device id, which only getInstance reads or writes.
     */
    private static Map<String, NativeAndroidLauncher> deviceLaunchers = new HashMap<String, NativeAndroidLauncher>();
    private String deviceId;
    private AndroidDevice androidDevice;
    private int threadNo = 0;
    private MyShutDownObserver shutdownObserver;
    private static final String serverSocketReadyMessage = "SERVER_SOCKET_READY";
    private static final String path = "adb";
    private static final String DEVICE_PREFIX = "-s ";
    private static final String DEFAULT_OPTIONS = "shell am instrument -w -r   -e debug false -e sahiHost $sahiHost -e sahiPort $sahiPort -e androidPort $androidPort -e pingInterval $pingInterval -e isAutohealEnabled $isAutohealEnabled -e autohealDisabledApis $autohealDisabledApis -e message $message -e class in.co.torlevia.android.SahiAndroidAutomatorTestCase#testOnlyTestCase in.co.torlevia.android.test/android.support.test.runner.AndroidJUnitRunner";
    private String options;

    /**
     * Synchronized, so concurrent first calls for the same id create and register only one
     * launcher.
     */
    public static synchronized NativeAndroidLauncher getInstance(String deviceId) {
        if (deviceLaunchers.get(deviceId) == null) {
            NativeAndroidLauncher launcher = new NativeAndroidLauncher(deviceId);
            deviceLaunchers.put(deviceId, launcher);
        }
        return deviceLaunchers.get(deviceId);
    }

    private NativeAndroidLauncher(String deviceId) {
        this.deviceId = deviceId;
        // An id of "default", in any case, leaves out the -s selector. Any other id, e.g. "emu1",
        // gives "-s emu1 " followed by the default options.
        this.options = "default".equalsIgnoreCase(deviceId) ? DEFAULT_OPTIONS : DEVICE_PREFIX + deviceId + " " + DEFAULT_OPTIONS;
        androidDevice = new AndroidDevice(deviceId);
        shutdownObserver = new MyShutDownObserver();
        Proxy.registerShutdownObserver(shutdownObserver);
    }

    protected String replaceVariables(String cmd) {
        // Encoded spaces are decoded and each ampersand is swapped for a marker token before any
        // placeholder is filled in.
        cmd = cmd.replaceAll("%20", " ").replaceAll("[&]", "__SahiAmpersandSahi__");
        String sahiHost = "";
        // If the address lookup throws, the stack trace is printed and $sahiHost is replaced with
        // an empty string.
        try {
            sahiHost = Utils.getLocalIPAddress(Configuration.getNetworkInterfaceNames());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The patterns use [$] because a bare $ is a regex anchor. The replacement strings are
        // also parsed by replaceAll, where $ and backslash have special meaning.
        cmd = cmd.replaceAll("[$]sahiHost", sahiHost);
        cmd = cmd.replaceAll("[$]sahiPort", String.valueOf(Configuration.getPort()));
        cmd = cmd.replaceAll("[$]androidPort", String.valueOf(Configuration.getAndroidRemotePort()));
        cmd = cmd.replaceAll("[$]pingInterval", String.valueOf(Configuration.getAndroidServerSocketPingInterval()));
        cmd = cmd.replaceAll("[$]message", serverSocketReadyMessage);
        cmd = cmd.replaceAll("[$]isAutohealEnabled", String.valueOf(androidDevice.getSession().isAutohealEnabled()));
        cmd = cmd.replaceAll("[$]autohealDisabledApis", String.valueOf(Configuration.getAutohealDisabledApis()));
        cmd = Utils.expandSystemProperties(cmd, true);
        return cmd;
    }

    /**
     * Returns false both when start reports failure and when it throws. The exception is printed,
     * not rethrown.
     */
    public boolean connectDevice() {
        boolean launched = false;
        try {
            launched = start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return launched;
    }

    /**
     * The session id is ignored, so this stops whatever the device is currently running.
     */
    public void disconnectDevice(String sessionId) {
        stop();
    }

    public AndroidDevice getDevice() {
        return androidDevice;
    }


    private boolean start() throws Exception {
        String cmd = buildCommand();
        cmd = replaceVariables(cmd);
        return androidDevice.start(cmd, serverSocketReadyMessage);
    }

    public void stop() {
        androidDevice.stop();
    }

    private String buildCommand() {
        if(Utils.isWindows())
          return buildCommandForWindows();
        else 
          return buildCommandForNonWindows();
    }

    /**
     * On Windows the literal "adb " is followed directly by the options.
     */
    String buildCommandForWindows() {
        String result = "adb ";
        if (!Utils.isBlankOrNull(options)) result += options;
        return result;
    }

    String buildCommandForNonWindows() {
        // Each run of spaces in the adb path is escaped with a backslash. For the path "adb"
        // nothing changes, and the options follow after one space.
        String result = path.replaceAll("[ ]+", "\\" + " ");
        if (!Utils.isBlankOrNull(options)) result += " " + options;
        return result;
    }

    /**
     * threadNo is only stored and returned by this class.
     */
    public void setThreadNo(int threadNo) {
        this.threadNo = threadNo;
    }

    public int getThreadNo() {
        return this.threadNo;
    }

    public String getRunningSessionId() {
        return this.androidDevice.getRunningSessionId();
    }

    public HttpResponse viewScreenShot() {
        return androidDevice.viewScreenShot();
    }

    public boolean getScreenShotAndUIDump() {
        return androidDevice.getScreenShotAndUIDump();
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Inner class, so shutdown can call the enclosing launcher's stop. Each launcher registers its
     * own instance in the constructor.
     */
    private class MyShutDownObserver implements ShutdownObserver {
        public void shutdown() {
            logger.info("Shutting down NativeAndroidLauncher");
            NativeAndroidLauncher.this.stop();
        }
    }
}
