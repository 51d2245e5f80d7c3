/*
 * Caches one IOSNativeType per device id, each tied to an IOSType whose capacity tracker hands out
 * thread slots. connectDevice asks IOSType for a device and slot, stores that device's properties
 * at the slot's index, then creates, stores and connects a launcher keyed by the device id.
 * killInstance later stops that launcher and releases its slot. getCurrentDeviceId reads the
 * stored properties, so it needs an earlier connect for that slot.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.ios.IOSDeviceProps;
import in.co.torlevia.ios.IOSDevicesLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.sf.torlevia.test.NativeIOSLauncher;

public class IOSNativeType {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.IOSNativeType");
	private static Map<String, IOSNativeType> devices = new HashMap<String, IOSNativeType>();
	private List<IOSDeviceProps> iosDevicePropsList = Collections.synchronizedList(new ArrayList<IOSDeviceProps>());
	private Map<String, NativeIOSLauncher> launchers = new ConcurrentHashMap<String, NativeIOSLauncher>();
	private IOSType iOSType = null;
	
	public static synchronized IOSNativeType getInstance(String deviceId) {
		return getInstance(deviceId, false);
	}

	/**
	 * The first call creates the instance and passes updateCapacity to IOSType. Later calls only
	 * refresh capacity when the flag is true, and a null flag then fails on unboxing.
	 */
	public static synchronized IOSNativeType getInstance(String deviceId, Boolean updateCapacity) {
		IOSNativeType device = devices.get(deviceId);
		if (devices.get(deviceId) == null) {
			device = new IOSNativeType(deviceId, updateCapacity);
			devices.put(deviceId, device);
		} else {
			if (updateCapacity) {
				device.iOSType.updateCapacity(deviceId);
			}
		}
		return device;
	}
	
	
	private IOSNativeType(String deviceId, Boolean updateCapacity) {
		iOSType = IOSType.getInstance(deviceId, updateCapacity);
	}

	/**
	 * sessionId must be a device id that connectDevice stored as a launcher key. The slot is
	 * released after the launcher stops.
	 */
	public String killInstance(String sessionId) {
		NativeIOSLauncher launcher = launchers.get(sessionId);
		launcher.stop();
		int threadNo = launcher.getThreadNo();
		iOSType.capacityTracker.release(threadNo, false);
		return launcher.getDeviceId();
	}
	

	public NativeIOSLauncher connectDevice(boolean fromIOSViewer, int scriptThreadNo, String baseWindowSessionId ) throws Exception {
		int threadNo = scriptThreadNo;
		if (fromIOSViewer) {
			threadNo = 0; 
		}
		// IOSType may assign a different slot than the one requested, and its number replaces
		// threadNo from here on.
		Object[] deviceAndThreadNo = iOSType.getDeviceAndThreadNo(threadNo);
		String deviceId = (String)deviceAndThreadNo[0];
		threadNo = (int)deviceAndThreadNo[1];
		synchronized (iosDevicePropsList) {
			while (iosDevicePropsList.size() <= threadNo) iosDevicePropsList.add(null);
			iosDevicePropsList.set(threadNo, IOSDevicesLoader.getIOSDeviceProps(deviceId));
		}
		NativeIOSLauncher launcher = NativeIOSLauncher.getInstance(deviceId);
		launchers.put(deviceId, launcher);
		launcher.setThreadNo(threadNo);
		try {
			launcher.connectDevice(fromIOSViewer, baseWindowSessionId);
		} catch(Exception e) {
			// A failed connect gives the slot back before the exception is rethrown.
			iOSType.capacityTracker.release(threadNo, false);
			throw e;
		}
		return launcher;		
	}
	
	public  String getCurrentDeviceId(int threadNo) {
		return iosDevicePropsList.get(threadNo).getDeviceId();
	}

	public static void clear() {
		// Later getInstance calls build fresh instances, and each one looks up IOSType again.
		devices.clear();
	}
}
