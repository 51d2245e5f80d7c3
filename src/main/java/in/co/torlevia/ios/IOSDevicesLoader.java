/*
 * Resolves iOS device ids to IOSDeviceProps from two sources: the XML file under the configuration
 * path, and the output of "xcrun xctrace list devices". It keeps one props object per id in a
 * static map, so a connected flag set on that object is seen by every holder. The config is
 * reloaded, and every cache dropped, only when the configuration path changes. The xcrun listing
 * is cached and re-run on refresh or on a lookup miss. When both sources give the same id, the
 * config entry wins. Both public methods are synchronized on the class, which guards all the
 * static state.
 */
package in.co.torlevia.ios;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the iOS devices listed in config/ios_devices.xml; a device not listed there is looked up
 * with "xcrun xctrace list devices".
 */
public class IOSDevicesLoader {
	private static final Logger logger = Logger.getLogger(IOSDevicesLoader.class.getName());
	/**
	 * Matches a name followed by two parenthesised groups at the end of the line; for example,
	 * "Test Phone Simulator (17.2) (AB-12)" gives the name "Test Phone Simulator", OS "17.2" and
	 * udid "AB-12". A line with a single group, such as a host Mac entry, does not match and is
	 * skipped.
	 */
	private static final Pattern LISTING_LINE = Pattern.compile("^(.+?)\\s+\\(([^()]+)\\)\\s+\\(([^()]+)\\)$");

	/**
	 * The path last loaded. Null forces the first load.
	 */
	private static String loadedPath;
	// every props object handed out, by id, so that the connected state is shared
	private static Map<String, IOSDeviceProps> known = new HashMap<String, IOSDeviceProps>();
	/**
	 * Null until xcrun has been run, and reset to null whenever the config is reloaded.
	 */
	private static Map<String, List<IOSDeviceProps>> listing;

	public static synchronized IOSDeviceProps getIOSDeviceProps(String deviceId) {
		loadConfig();
		IOSDeviceProps props = known.get(deviceId);
		if (props == null) {
			// a device not yet seen: list afresh when the cached listing did not have it
			listFromXcrun(listing != null);
			props = known.get(deviceId);
		}
		// Reached when neither the config nor a fresh listing knows the id.
		if (props == null) {
			logger.warning("Device " + deviceId + " is neither in ios_devices.xml nor listed by xcrun; taking it as a device");
			// The unknown id is treated as a physical device addressed by id, with capacity 1. It
			// is cached, so the warning appears once per id until the next config reload.
			props = new IOSDeviceProps(deviceId, deviceId, "platform=iOS,id=" + deviceId, false, false, "", 1);
			known.put(deviceId, props);
		}
		return props;
	}

	public static synchronized Map<String, List<IOSDeviceProps>> getConnectedSessionsAndDevicesAndSimulators(
			boolean refresh) {
		loadConfig();
		// Devices and simulators come from the xcrun listing. Sessions are every known props
		// object flagged as connected, from either source, in no particular order.
		Map<String, List<IOSDeviceProps>> xcrun = listFromXcrun(refresh);
		List<IOSDeviceProps> sessions = new ArrayList<IOSDeviceProps>();
		for (IOSDeviceProps props : known.values()) {
			if (props.isConnected()) {
				sessions.add(props);
			}
		}
		Map<String, List<IOSDeviceProps>> result = new LinkedHashMap<String, List<IOSDeviceProps>>();
		result.put("sessions", sessions);
		result.put("devices", xcrun.get("devices"));
		result.put("simulators", xcrun.get("simulators"));
		return result;
	}

	private static void loadConfig() {
		String path = Utils.concatPaths(Configuration.getConfigPath(), "ios_devices.xml");
		// Compares only the path string, so edits to the file at the same path are not reread.
		if (path.equals(loadedPath)) {
			return;
		}
		loadedPath = path;
		// Drops the objects handed out earlier, so connected flags set on them no longer show up
		// in the sessions list.
		known.clear();
		listing = null;
		File file = new File(path);
		if (!file.exists()) {
			logger.warning(path + " not found");
			return;
		}
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("device");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element el = (Element) nodes.item(i);
				String id = el.getAttribute("id");
				String params = el.getAttribute("params");
				// An explicit simulator attribute wins. Otherwise the device counts as a simulator
				// when its params start with "platform=iOS Simulator".
				boolean simulator = el.hasAttribute("simulator") ? "true".equals(el.getAttribute("simulator"))
						: params.startsWith("platform=iOS Simulator");
				String capacity = el.getAttribute("capacity");
				// The capacity is not clamped here. A non-numeric value throws, which ends the
				// load at that device; devices read before it are kept.
				known.put(id, new IOSDeviceProps(id, el.getAttribute("name"), params, simulator,
						"true".equals(el.getAttribute("aws")), el.getAttribute("devicePoolARN"),
						Utils.isBlankOrNull(capacity) ? 1 : Integer.parseInt(capacity.trim())));
			}
		} catch (Exception e) {
			logger.severe("Could not read " + path + ": " + e);
		}
	}

	private static Map<String, List<IOSDeviceProps>> listFromXcrun(boolean refresh) {
		// The cached listing is returned unless a refresh is asked for.
		if (listing != null && !refresh) {
			return listing;
		}
		String output = "";
		try {
			output = Utils.executeCommand(new String[] { "xcrun", "xctrace", "list", "devices" });
		} catch (Exception e) {
			// On failure the output stays "", which parses to empty lists, and that empty result
			// is still cached as the listing.
			logger.info("xcrun xctrace list devices failed: " + e);
		}
		listing = parseListing(output);
		// Entries already known from the config or from earlier lookups replace the freshly parsed
		// objects, keeping one object per id. New ids are added to known.
		for (List<IOSDeviceProps> list : listing.values()) {
			for (int i = 0; i < list.size(); i++) {
				IOSDeviceProps props = list.get(i);
				if (known.containsKey(props.getDeviceId())) {
					list.set(i, known.get(props.getDeviceId()));
				} else {
					known.put(props.getDeviceId(), props);
				}
			}
		}
		return listing;
	}

	/**
	 * Parses the output of "xcrun xctrace list devices" into "devices" and "simulators".
	 */
	static Map<String, List<IOSDeviceProps>> parseListing(String output) {
		Map<String, List<IOSDeviceProps>> result = new LinkedHashMap<String, List<IOSDeviceProps>>();
		result.put("devices", new ArrayList<IOSDeviceProps>());
		result.put("simulators", new ArrayList<IOSDeviceProps>());
		String section = null;
		// Sections are chosen by "==" header lines. Lines before any header, or under other
		// headers, are ignored.
		for (String line : output.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith("==")) {
				section = line.equals("== Devices ==") ? "devices" : line.equals("== Simulators ==") ? "simulators" : null;
				continue;
			}
			Matcher m = LISTING_LINE.matcher(line);
			if (section == null || !m.matches()) {
				continue;
			}
			String name = m.group(1);
			String os = m.group(2);
			String udid = m.group(3);
			boolean simulator = section.equals("simulators");
			// For example, "Test Phone Simulator (17.2) (AB-12)" under simulators gives the name
			// "Test Phone" and params "platform=iOS Simulator,name=Test Phone,OS=17.2".
			if (simulator && name.endsWith(" Simulator")) {
				name = name.substring(0, name.length() - " Simulator".length());
			}
			String params = simulator ? "platform=iOS Simulator,name=" + name + ",OS=" + os : "platform=iOS,id=" + udid;
			result.get(section).add(new IOSDeviceProps(udid, name, params, simulator, false, "", 1));
		}
		return result;
	}
}
