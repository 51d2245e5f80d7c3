/*
 * Tests IOSDevicesLoader in three ways. It reads devices described in the user data folder's
 * configuration. It parses an xcrun device listing into "devices" and "simulators" lists. It finds
 * a simulator that is absent from the configuration by asking xcrun. Configuration must be
 * initialised once before any lookup, because the loader resolves its files through it.
 */
package in.co.torlevia.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.junit.BeforeClass;
import org.junit.Test;

public class IOSDevicesLoaderTest {

	private static String base;

	@BeforeClass
	public static void init() {
		// The absolute path of the working folder is the root, and its userdata subfolder is the
		// user path that later file paths resolve against.
		base = new File(".").getAbsolutePath();
		Configuration.init(base, base + "/userdata");
	}

	@Test
	public void readsTheDevicesOfIosDevicesXml() {
		// This id is configured as a simulator, so its params carry the simulator name and OS
		// version instead of an id.
		IOSDeviceProps simulator = IOSDevicesLoader.getIOSDeviceProps("5A1D3C9E-0000-4000-8000-000000000001");
		assertEquals("iPhone 14", simulator.getDeviceName());
		assertEquals("platform=iOS Simulator,name=iPhone 14,OS=16.0", simulator.getParams());
		assertTrue(simulator.isSimulator());
		assertFalse(simulator.isAWSDevice());

		// A device-farm entry is flagged as such and carries its device pool ARN.
		IOSDeviceProps farm = IOSDevicesLoader.getIOSDeviceProps("aws-ios-1");
		assertTrue(farm.isAWSDevice());
		assertEquals("arn:aws:devicefarm:us-west-2:000000000000:devicepool:sahi/ios", farm.getDevicePoolARN());
	}

	@Test
	public void parsesTheListingOfXcrun() {
		// Text under "== Devices ==" becomes devices and text under "== Simulators ==" becomes
		// simulators. The first device line has no version in parentheses and is absent from the
		// result, which holds one device.
		String listing = "== Devices ==\n"
				+ "Build Mac (1A2B3C4D-0000-0000-0000-000000000000)\n"
				+ "John's iPhone (17.0.1) (00008030-001A2B3C4D5E6F70)\n"
				+ "== Simulators ==\n"
				+ "iPad Pro (12.9-inch) (6th generation) Simulator (16.0) (AAAA0000-0000-4000-8000-000000000002)\n"
				+ "iPhone 14 Simulator (16.0) (AAAA0000-0000-4000-8000-000000000003)\n";
		Map<String, List<IOSDeviceProps>> parsed = IOSDevicesLoader.parseListing(listing);

		List<IOSDeviceProps> devices = parsed.get("devices");
		assertEquals(1, devices.size());
		assertEquals("John's iPhone", devices.get(0).getDeviceName());
		// A real device's params address it by id, unlike a simulator's, which use name and OS.
		assertEquals("platform=iOS,id=00008030-001A2B3C4D5E6F70", devices.get(0).getParams());
		assertFalse(devices.get(0).isSimulator());

		List<IOSDeviceProps> simulators = parsed.get("simulators");
		assertEquals(2, simulators.size());
		assertEquals("AAAA0000-0000-4000-8000-000000000002", simulators.get(0).getDeviceId());
		// The name keeps its own parenthesised parts, the "Simulator" word is dropped, and the OS
		// comes from the version group.
		assertEquals("platform=iOS Simulator,name=iPad Pro (12.9-inch) (6th generation),OS=16.0",
				simulators.get(0).getParams());
		assertTrue(simulators.get(1).isSimulator());
	}

	@Test
	public void looksUpAnUnlistedSimulatorWithXcrun() throws Exception {
		// the xcrun stand-in (stubs/ on PATH) lists every folder with a device.txt under userdata/temp/stubs/ios
		String udid = "E5E5E5E5-0000-4000-8000-0000000000E5";
		// Each folder named by a UDID under this path is reported by xcrun as a device, and
		// device.txt gives its name, OS and kind.
		File dir = new File(base, "userdata/temp/stubs/ios/" + udid);
		Utils.writeFile("name=iPhone 15\nos=17.0\nkind=simulator\n", new File(dir, "device.txt").getPath(), true);
		try {
			IOSDeviceProps props = IOSDevicesLoader.getIOSDeviceProps(udid);
			assertTrue(props.isSimulator());
			assertEquals("iPhone 15", props.getDeviceName());
			assertEquals("platform=iOS Simulator,name=iPhone 15,OS=17.0", props.getParams());
			boolean listed = false;
			// The false argument asks for the listing without forcing a refresh, yet the new
			// simulator still appears in it.
			for (IOSDeviceProps p : IOSDevicesLoader.getConnectedSessionsAndDevicesAndSimulators(false).get("simulators")) {
				listed |= p.getDeviceId().equals(udid);
			}
			assertTrue(listed);
		} finally {
			// The file goes first, because File.delete removes a folder only once it is empty.
			Utils.deleteFile(new File(dir, "device.txt").getPath());
			dir.delete();
		}
	}
}
