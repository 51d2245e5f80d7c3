/*
 * Runs adb commands on an Android device and reads their text output to get results. Every public
 * method goes through adb(), which adds "-s id" unless the id is null or "default". adb() never
 * throws: a null output becomes "" and a failure becomes "error: " plus the message. Callers look
 * for "Success", "error", "versionName=" or "package:" lines in that text, so a failed command
 * shows up as false, null, the default path or an empty list.
 */
package net.sf.torlevia.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Android device chores, all through adb ({@code -s <id>} unless the id is "default").
 */
public class AndroidUtils {

    private static final Logger logger = Logger.getLogger(AndroidUtils.class.getName());
    private static final String DEFAULT_EXTERNAL_STORAGE = "/sdcard";

    private static String adb(String deviceId, String... args) {
        List<String> cmd = new ArrayList<String>();
        cmd.add("adb");
        if (deviceId != null && !"default".equals(deviceId)) {
            cmd.add("-s");
            cmd.add(deviceId);
        }
        Collections.addAll(cmd, args);
        try {
            String output = Utils.executeCommand(cmd.toArray(new String[0]));
            logger.fine(cmd + " -> " + output);
            // A null output becomes "", so callers can call string methods on it without a null
            // check.
            return output == null ? "" : output;
        } catch (Exception e) {
            logger.warning(cmd + " failed: " + e.getMessage());
            // The failure is returned as text, so the check in installApplication gives false, and
            // the check in pushFileToAndroidDevice gives false because the text holds "error".
            return "error: " + e.getMessage();
        }
    }

    public static String getExternalStoragePath(String deviceId) {
        String path = adb(deviceId, "shell", "echo", "$EXTERNAL_STORAGE").trim();
        // Output that is not an absolute path, such as "" or an "error: ..." message, falls back
        // to /sdcard.
        return path.startsWith("/") ? path : DEFAULT_EXTERNAL_STORAGE;
    }

    /** @return the versionName of the installed package, or null when it is not installed */
    public static String getApplicationVersion(String deviceId, String packageName) {
        String output = adb(deviceId, "shell", "dumpsys", "package", packageName);
        // Only the first "versionName=" is read. For example, "versionName=2.4.1 ..." gives start
        // just past the '=' and end at the space, which returns "2.4.1".
        int start = output.indexOf("versionName=");
        if (start == -1) return null;
        start += "versionName=".length();
        int end = start;
        while (end < output.length() && !Character.isWhitespace(output.charAt(end))) end++;
        return output.substring(start, end);
    }

    public static boolean isApplicationExists(String deviceId, String packageName) {
        // pm list packages filters by substring, so a line must equal "package:" plus the name
        // exactly. A search for "com.a" must not match "package:com.ab".
        String output = adb(deviceId, "shell", "pm", "list", "packages", packageName);
        for (String line : output.split("\\r?\\n")) {
            if (line.trim().equals("package:" + packageName)) return true;
        }
        return false;
    }

    public static boolean installApplication(String deviceId, String apkPath) {
        return adb(deviceId, "install", "-r", apkPath).contains("Success");
    }

    public static boolean uninstallApplication(String deviceId, String packageName) {
        return adb(deviceId, "uninstall", packageName).contains("Success");
    }

    public static boolean pushFileToAndroidDevice(String deviceId, String localPath, String remotePath) {
        String output = adb(deviceId, "push", localPath, remotePath);
        // Lower-casing lets "ERROR" and "Error" count as failure too, and any other output counts
        // as success.
        return !output.toLowerCase().contains("error");
    }

    /** @return true when the local file exists after the pull */
    public static boolean pullFileFromAndroidDevice(String deviceId, String remotePath, String localPath) {
        File local = new File(localPath);
        // The old local file is deleted first, so a leftover copy can't make exists() report a
        // pull that failed.
        local.delete();
        // Parent folders are made before the pull, so adb has somewhere to write the file.
        if (local.getAbsoluteFile().getParentFile() != null) local.getAbsoluteFile().getParentFile().mkdirs();
        adb(deviceId, "pull", remotePath, localPath);
        return local.exists();
    }

    /** @return the installed packages, without the "package:" prefix, sorted */
    public static List<String> getInstalledPackagesInDevice(String deviceId) {
        List<String> packages = new ArrayList<String>();
        for (String line : adb(deviceId, "shell", "pm", "list", "packages").split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("package:")) packages.add(line.substring("package:".length()));
        }
        // Sorted by name, so the list comes out in the same order no matter how pm orders its
        // output.
        Collections.sort(packages);
        return packages;
    }
}
