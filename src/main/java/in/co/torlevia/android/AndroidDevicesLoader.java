/*
 * Maps Android device ids to AndroidDeviceInfo. On the first lookup it loads the XML file under
 * the configuration path into a static map. An id missing from that file gets an info built on
 * demand: the name is the model read from the device over adb, the capacity is 1 and there are no
 * cloud settings. That info is cached in the same map, so adb runs at most once per unknown id.
 * All access goes through the synchronized getter, which guards the lazily created map.
 */
package in.co.torlevia.android;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the devices of config/android_devices.xml:
 * {@code <devices><device id=".." name=".." aws="false" devicePoolARN="" capacity="1"/></devices>}.
 * A device not listed there gets an info named from the device itself.
 */
public class AndroidDevicesLoader {

    private static final Logger logger = Logger.getLogger(AndroidDevicesLoader.class.getName());

    /**
     * Null until the first lookup and never reset after it, so later edits to the XML file are not
     * picked up by this class.
     */
    private static Map<String, AndroidDeviceInfo> devices;

    public static synchronized AndroidDeviceInfo getAndroidDeviceInfo(String deviceId) {
        if (devices == null) {
            // A missing or unreadable file yields an empty map rather than null, so this load
            // still runs only once.
            devices = load(Configuration.getConfigPath() + "/android_devices.xml");
        }
        AndroidDeviceInfo info = devices.get(deviceId);
        if (info == null) {
            info = new AndroidDeviceInfo(deviceId, getNameFromDevice(deviceId), false, "", 1);
            devices.put(deviceId, info);
        }
        return info;
    }

    /**
     * Because the whole parse sits in one try block, a failure part-way through keeps the devices
     * already read before it.
     */
    private static Map<String, AndroidDeviceInfo> load(String path) {
        Map<String, AndroidDeviceInfo> result = new HashMap<String, AndroidDeviceInfo>();
        File file = new File(path);
        if (!file.exists()) {
            logger.info(path + " not found");
            return result;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList nodes = doc.getElementsByTagName("device");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element el = (Element) nodes.item(i);
                String id = el.getAttribute("id");
                // getAttribute returns "" for an absent attribute, so entries without an id are
                // skipped.
                if (Utils.isBlankOrNull(id)) continue;
                String name = el.getAttribute("name");
                int capacity = 1;
                try {
                    // A missing or non-numeric capacity leaves the default of 1, because "" fails
                    // parseInt. Values below 1, such as "0" or "-3", are raised to 1.
                    capacity = Math.max(1, Integer.parseInt(el.getAttribute("capacity").trim()));
                } catch (NumberFormatException e) {
                    // default 1
                }
                // A blank name falls back to the id. The aws flag is true only for "true" in any
                // case, and devicePoolARN is "" when absent.
                result.put(id, new AndroidDeviceInfo(id, Utils.isBlankOrNull(name) ? id : name,
                        "true".equalsIgnoreCase(el.getAttribute("aws").trim()), el.getAttribute("devicePoolARN").trim(), capacity));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not read " + path, e);
        }
        return result;
    }

    private static String getNameFromDevice(String deviceId) {
        // For the id "default", adb is run without -s, so it talks to whichever single device adb
        // picks.
        String[] cmd = "default".equals(deviceId)
                ? new String[] { "adb", "shell", "getprop", "ro.product.model" }
                : new String[] { "adb", "-s", deviceId, "shell", "getprop", "ro.product.model" };
        try {
            String output = Utils.executeCommand(cmd);
            String name = output == null ? "" : output.trim();
            // Accepts only non-blank, single-line output that does not begin with "error" in any
            // case. Anything else, such as a multi-line adb message, falls back to the device id.
            if (!Utils.isBlankOrNull(name) && name.indexOf('\n') == -1 && !name.toLowerCase().startsWith("error")) {
                // Replaces characters that are illegal in Windows file names with underscores; for
                // example, "Tab 7/Pro" becomes "Tab 7_Pro".
                return name.replaceAll("[\\\\/:*?\"<>|]", "_");
            }
        } catch (Exception e) {
            logger.info("Could not read the model of " + deviceId + ": " + e.getMessage());
        }
        return deviceId;
    }
}
