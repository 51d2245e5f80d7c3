/*
 * Holds the settings in static state. init turns the base and user data dirs into canonical,
 * OS-independent paths and loads the two property files in order, so keys from the later file
 * replace earlier ones. Every value getter goes through get, which first ensures init has run
 * (with base "." if nobody called it), then prefers a System property, then the file value, then
 * the getter's default. The temp directory getters create their folder on every call.
 */
package net.sf.torlevia.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * The settings: config/torlevia.properties under the base dir, overridden by
 * &lt;userdata&gt;/config/userdata.properties, overridden by System properties of the same name.
 */
public class Configuration {
    private static final Logger logger = Logger.getLogger(Configuration.class.getName());
    private static String basePath;
    private static String userDataPath;
    /**
     * Null until init finishes; ensureInit treats null as not initialised.
     */
    private static Properties properties;

    /** basePath default ".", userDataPath default "&lt;base&gt;/userdata". */
    public static synchronized void init(String basePath, String userDataPath) {
        if (Utils.isBlankOrNull(basePath)) basePath = ".";
        // The default user data dir is derived from the base path before that path is made
        // absolute.
        if (Utils.isBlankOrNull(userDataPath)) userDataPath = Utils.concatPaths(basePath, "userdata");
        Configuration.basePath = absolute(basePath);
        Configuration.userDataPath = absolute(userDataPath);
        Properties props = new Properties();
        // Loading order makes userdata.properties override torlevia.properties; a missing file is
        // skipped.
        load(props, new File(Configuration.basePath, "config/torlevia.properties"));
        load(props, new File(Configuration.userDataPath, "config/userdata.properties"));
        // Assigned only after both files are loaded, so get never sees a half-filled set from this
        // call.
        properties = props;
    }

    private static String absolute(String path) {
        try {
            // The canonical path resolves ".." and links; the absolute path is the fallback when
            // that fails.
            return Utils.makePathOSIndependent(new File(path).getCanonicalPath());
        } catch (IOException e) {
            return Utils.makePathOSIndependent(new File(path).getAbsolutePath());
        }
    }

    private static void load(Properties props, File file) {
        if (!file.isFile()) return;
        try (InputStream in = new FileInputStream(file); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException e) {
            logger.warning("Could not read " + file + ": " + e.getMessage());
        }
    }

    private static synchronized void ensureInit() {
        // Lets getters work before start by initialising with base "." and the default user data
        // dir.
        if (properties == null) init(".", null);
    }

    private static String get(String key, String defaultValue) {
        ensureInit();
        String value = System.getProperty(key);
        if (value == null) value = properties.getProperty(key);
        // Found values are trimmed; the default is returned as given.
        return value == null ? defaultValue : value.trim();
    }

    private static int getInt(String key, int defaultValue) {
        try {
            // A non-numeric value falls back to the default, so proxy.port=abc gives 9999.
            return Integer.parseInt(get(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        // Only "true", in any case, is true; "yes" or "1" gives false.
        return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
    }

    private static String mkdirs(String path) {
        // The result of mkdirs is ignored; the path is returned whether or not the folder could be
        // made.
        new File(path).mkdirs();
        return path;
    }

    public static int getPort() {
        return getInt("proxy.port", 9999);
    }

    public static String[] getNetworkInterfaceNames() {
        String names = get("mobile.network_interface_names", "lo");
        // The split allows spaces around commas, so "lo, eth0" gives ["lo", "eth0"]; an empty
        // setting gives no names.
        return names.isEmpty() ? new String[0] : names.split("\\s*,\\s*");
    }

    public static String getBaseDir() {
        ensureInit();
        return basePath;
    }

    public static String getUserDataDir() {
        ensureInit();
        return userDataPath;
    }

    public static String getConfigPath() {
        return Utils.concatPaths(getBaseDir(), "config");
    }

    public static String getHtdocsRoot() {
        return Utils.concatPaths(getBaseDir(), "htdocs");
    }

    public static String getLogsRoot() {
        return Utils.concatPaths(getUserDataDir(), "logs");
    }

    public static String getTempImagesDir() {
        return mkdirs(Utils.concatPaths(getUserDataDir(), "temp/images"));
    }

    public static String tempAndroidDevicesDir() {
        return mkdirs(Utils.concatPaths(getUserDataDir(), "temp/android"));
    }

    public static String tempIOSDevicesDir() {
        return mkdirs(Utils.concatPaths(getUserDataDir(), "temp/ios"));
    }

    public static String getAbsoluteUserPath(String relativePath) {
        return Utils.concatPaths(getUserDataDir(), relativePath);
    }

    /** "sahi" or "java". */
    public static String getControllerMode() {
        return get("controller.mode", "sahi");
    }

    public static String getAccessorsAndroidMetadata() {
        return Utils.readFileAsString(Utils.concatPaths(getConfigPath(), "accessors_android.json"));
    }

    public static String getAccessorsIOSMetadata() {
        return Utils.readFileAsString(Utils.concatPaths(getConfigPath(), "accessors_ios.json"));
    }

    public static String getNativeAndroidConcatJS() {
        return Utils.readFileAsString(Utils.concatPaths(getConfigPath(), "android/native_android.js"));
    }

    public static String getUserExtensionAndroidPath() {
        return getAbsoluteUserPath("config/user_extension_android.js");
    }

    public static String getMobileAddonVersion() {
        return get("mobile.addon_version", "1.0.0");
    }

    public static int getAndroidLocalPort() {
        return getInt("android.local_port", 9952);
    }

    public static int getAndroidRemotePort() {
        return getInt("android.remote_port", 9953);
    }

    public static int getAndroidServerSocketPingInterval() {
        return getInt("android.server_socket_ping_interval", 5000);
    }

    public static long getAndroidKillProcessTimeout() {
        // The value is read as an int and widened to long.
        return getInt("android.kill_process_timeout", 5000);
    }

    public static boolean isAutohealEnabled() {
        return getBoolean("autoheal.enabled", false);
    }

    public static String getAutohealDisabledApis() {
        return get("autoheal.disabled_apis", "");
    }

    public static int getIOSStartPingTimeoutForSimulator() {
        return getInt("ios.start_ping_timeout.simulator", 60000);
    }

    public static int getIOSStartPingTimeoutForDevice() {
        return getInt("ios.start_ping_timeout.device", 120000);
    }

    public static int getStopWaitTimeoutForIOSViewer() {
        return getInt("ios.stop_wait_timeout.viewer", 5000);
    }

    public static int getStopWaitTimeoutForIOSPlayback() {
        return getInt("ios.stop_wait_timeout.playback", 10000);
    }

    public static int getTestcaseCountForIOSViewer() {
        return getInt("ios.testcase_count.viewer", 1);
    }

    public static int getTestcaseCountForIOSPlayback() {
        return getInt("ios.testcase_count.playback", 1);
    }

    public static boolean isDeleteDerivedDataBeforeConnect() {
        return getBoolean("ios.delete_derived_data_before_connect", false);
    }

    public static boolean isOptimizeIOSViewer() {
        return getBoolean("ios.optimize_viewer", true);
    }

    /** How long Player.executeSnippet waits for its step (ms), longer than the ping timeouts. */
    public static int getSnippetTimeout() {
        // The 180000 ms default is three minutes.
        return getInt("player.snippet_timeout", 180000);
    }

    public static String getAWSDeviceFarmProjectARN() {
        return get("aws.devicefarm.project_arn", "");
    }

    public static String getAWSDeviceFarmAppARN() {
        return get("aws.devicefarm.app_arn", "");
    }

    public static String getAWSDeviceFarmAppARNIOS() {
        return get("aws.devicefarm.app_arn_ios", "");
    }

    public static boolean isAWSDeleteTestSpec() {
        return getBoolean("aws.devicefarm.delete_test_spec", true);
    }

    public static boolean isAWSDeleteTestSpecIOS() {
        return getBoolean("aws.devicefarm.delete_test_spec_ios", true);
    }

    /** Seconds. */
    public static int getAWSMaxDeviceLoadTimeIOS() {
        return getInt("aws.devicefarm.max_device_load_time_ios", 180);
    }
}
