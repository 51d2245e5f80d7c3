/*
 * Keeps track of iOS device sessions in a static map that every manager shares, while each
 * instance also records the sessions it opened itself so that kill() tears down only those.
 * Connecting goes through the IOSNativeType registered for the requested id, which picks a device
 * and returns a connected launcher. The launcher's device id, not the requested one, becomes the
 * key in both maps. Screenshot, app start and stop calls then look the device up by that key and
 * hand the work to it. Device listings for the UI come from IOSDevicesLoader as a JSON string.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.ios.IOSDevice;
import in.co.torlevia.ios.IOSDeviceProps;
import in.co.torlevia.ios.IOSDevicesLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.rhino.ApplicationTypeManager;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.test.NativeIOSLauncher;
import net.sf.torlevia.util.Utils;

public class IOSManager implements ApplicationTypeManager {

	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.IOSManager");
	// Connected devices, keyed by the device id reported by the launcher
	private static Map<String, IOSDevice> iOSDevices = new ConcurrentHashMap<String, IOSDevice>();
	/**
	 * Maps each session key opened by this instance to the IOSNativeType holding its launcher. It
	 * is a plain HashMap, unlike the shared ConcurrentHashMap.
	 */
	private Map<String, IOSNativeType>devicesConnectedByThisManager = new HashMap<String, IOSNativeType>();
	private ScriptRunner scriptRunner;

	public IOSManager() {
	}

	/**
	 * getConnectedDevice depends on the runner set here; the no-argument constructor leaves it
	 * null.
	 */
	public IOSManager(ScriptRunner scriptRunner) {
		this.scriptRunner = scriptRunner;
		this.scriptRunner.addApplicationTypeManager(this);
	}
	
	/**
	 * Reads the slot that IOSNativeType.connectDevice filled for the calling script thread, so a
	 * connect must already have run on that thread number.
	 */
	public String getConnectedDevice(String deviceId) throws Exception{        
		int threadNo = scriptRunner.getThreadNo();
		IOSNativeType iOSNativeType = IOSNativeType.getInstance(deviceId);
		return iOSNativeType.getCurrentDeviceId(threadNo);
	}

	public String connectDevice(String deviceId, String baseWindowSessionId) throws Exception {
		return connectDevice(deviceId, null, false, baseWindowSessionId);
	}

	public String connectDevice(String deviceId) throws Exception {
		return connectDevice(deviceId, null, false, null);
	}

	public String connectDevice(String deviceId, String applicationName,  boolean fromIOSViewer, String baseWindowSessionId) throws Exception {
		int scriptThreadNo = 0; // scriptRunner can be null
		if (this.scriptRunner != null) {
			scriptThreadNo = scriptRunner.getThreadNo();
		} 
		return this.connectDevice(deviceId, applicationName, fromIOSViewer, scriptThreadNo, baseWindowSessionId) ;
	}
	
	/**
	 * The check and the connect both run under the shared map's lock, so two threads cannot
	 * connect the same key at once. If the key is already present, nothing connects and the
	 * argument is returned unchanged.
	 */
	public String connectDevice(String deviceId, String applicationName,  boolean fromIOSViewer, int scriptThreadNo, String baseWindowSessionId) throws Exception {
		synchronized (iOSDevices) {
			if (!iOSDevices.containsKey(deviceId)) {
				IOSNativeType iOSNativeType = IOSNativeType.getInstance(deviceId);
				NativeIOSLauncher launcher = iOSNativeType.connectDevice(fromIOSViewer, scriptThreadNo, baseWindowSessionId);
				IOSDevice device = launcher.getDevice();
				// A blank or null name skips the app launch. On a failed launch the instance is
				// killed first, which releases its capacity slot, and nothing is recorded.
				if (!Utils.isBlankOrNull(applicationName) ) {
					boolean started = device.startApplication(applicationName);
					if(!started) {
						iOSNativeType.killInstance(launcher.getDeviceId());
						throw new Exception("Application start failed. Please check if the application has been installed on the device and that you have spelt the \"Application BundleID\" correctly.");
					}
				}
				// Callers must use the returned id from here on, because it may differ from the
				// one they passed in.
				deviceId = launcher.getDeviceId();
				iOSDevices.put(deviceId, device );
				devicesConnectedByThisManager.put(deviceId, iOSNativeType);
			}
		}
		return deviceId;
	}

	public void kill() {
		// Each id is passed to killInstance, and the id it returns is the one removed from the
		// shared map.
		Set<String> deviceIds = devicesConnectedByThisManager.keySet();
		for (String deviceId : deviceIds) {
			IOSNativeType iOSNativeType = devicesConnectedByThisManager.get(deviceId);
			String actualDeviceId =iOSNativeType.killInstance(deviceId);
			iOSDevices.remove(actualDeviceId);
		}
		devicesConnectedByThisManager.clear();
	}

	public void getScreenshotAndSnapshot(String deviceId, boolean optimizeSnapshot) throws Exception {
		if (iOSDevices.containsKey(deviceId)) {
			iOSDevices.get(deviceId).getScreenshotAndSnapshot(optimizeSnapshot);
		} else {
			// Thrown for any key that connectDevice did not register.
			throw new Exception("Device session not connected");
		}
	}

	public void startNativeSession(String deviceId, String iApplicationName) throws Exception {
		// fromIOSViewer set to true makes IOSNativeType use thread slot 0 whatever the script
		// thread is.
		this.connectDevice(deviceId, iApplicationName, true, null);
	}

	public void stopNativeSession(String deviceId) {
		// Ids that are not connected are ignored without error.
		if (iOSDevices.containsKey(deviceId)) {
			iOSDevices.get(deviceId).stop(true);
			iOSDevices.remove(deviceId);
			devicesConnectedByThisManager.remove(deviceId);
		}
	}

	public void startOrActivateApplication(String deviceId, String iApplicationName) throws Exception {
		if (!iOSDevices.containsKey(deviceId)) {
			throw new Exception("Device not connected");
		} else {
			IOSDevice device = iOSDevices.get(deviceId);
			boolean success = device.startOrActivateApplication(iApplicationName);
			if(!success) {
				throw new Exception("Application start or activate failed. Please check if the application has been installed on the device and that you have spelt the \"Application BundleId\" correctly.");
			}
		}
	}
	
	public boolean isConnected(String deviceId) {
		return iOSDevices.containsKey(deviceId);
	}

	public HttpResponse viewScreenShot(String deviceId) {
		if(iOSDevices.containsKey(deviceId)) {
			return iOSDevices.get(deviceId).viewScreenShot();
		}
		// Callers get null when the device is not connected.
		return null;
	}
	
	
	public IOSDevice getIOSDevice(String deviceId) {
		return iOSDevices.get(deviceId);
	}

	public String getConnectedSessionsAndDevicesAndSimulatorsJSON(boolean refresh) {
		// Returns "{}" on any non-Mac host, and also if loading or building fails.
		if (! Utils.isMac()) {
			return "{}";
		}
		StringBuffer sb = new StringBuffer();
		try {
			Map<String, List<IOSDeviceProps>> simulatorsAndDevices  = IOSDevicesLoader.getConnectedSessionsAndDevicesAndSimulators(refresh);
			sb.append("{");
			// The flags put a comma before every entry except the first, giving e.g.
			// {"a":[x,y],"b":[]} where x and y are each device's toJSON output.
			boolean mapStart = true;
			for (Map.Entry<String, List<IOSDeviceProps>> entry : simulatorsAndDevices.entrySet()) {
				if (mapStart) {
					mapStart=false;
				} else {
					sb.append(",");
				}
				sb.append(Utils.quote(entry.getKey())).append(":");
				sb.append("[");
				List<IOSDeviceProps> deviceList = entry.getValue();
				boolean listStart = true;
				for (IOSDeviceProps deviceProp: deviceList) {
					if (listStart) {
						listStart = false;
					} else{
						sb.append(",");
					}
					sb.append(deviceProp.toJSON());
				}
				sb.append("]");
			}
			sb.append("}");
		} catch (Exception e) {
			e.printStackTrace();
			return "{}";
		}
		return sb.toString();
		
	}
}
