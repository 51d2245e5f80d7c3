/*
 * Connects to one iOS device, simulator or AWS Device Farm device and drives it by sending script
 * snippets through a Player on the device's "IOS" session. start leads to startDevice, which finds
 * or builds the runner binary, launches the runner script and pings the device; only a local
 * connect that succeeds starts a polling thread that reads the session info JSON and handles
 * controller messages (identify, assert, anchors, recordStep). Recorded steps go to the step-wise
 * or regular recorder depending on the controller mode, and an app activation step can be held
 * back until the first recorded step. Screenshots and accessibility snapshots are written to
 * per-device files and passed to NativeIOSViewer. stop clears the session flags and waits, with a
 * bounded timeout, for the device to report that it stopped.
 */
package in.co.torlevia.ios;

import in.co.torlevia.ios.viewer.NativeIOSViewer;
import in.co.torlevia.ios.viewer.XCUIElement;
import in.co.torlevia.mode.ModeManager;

import inco.sahi.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.torlevia.command.ControllerUI;
import net.sf.torlevia.command.IOSViewerUI;
import net.sf.torlevia.command.Player;
import net.sf.torlevia.command.SessionState;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.script.JavaFormat;
import net.sf.torlevia.script.SahiFormat;
import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.AWSDeviceFarmUtils;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

/**
 * Represents an ios device or simulator and performs actions on it.
 * When connected, the iOS Device runs a native test runner which starts a Test server. 
 * Sahi then sends commands to it. The start command may have dependencies on machine specific
 * environment variables. Ensure that iOS/bin/test_without_building.sh works
 * before running it from this program.  
 */
public class IOSDevice {

    private static final Logger logger = Logger.getLogger("net.sf.torlevia.test.IOSDevice");
    private String deviceId;
    private boolean isSimulator;
    private Process process;
    
    /**
     * Receives the runner script's output; after a failed device ping, startDevice reads the error
     * log to choose the error message.
     */
    private File outputLogFile;
    private File errorLogFile;
    /**
     * Written by getScreenshotAndSnapshot and served back by viewScreenShot.
     */
    private String outputScreenshot;
    /**
     * Written from the first element of the snapshot result, then parsed by
     * NativeIOSViewer.processSnapshotJSON.
     */
    private String outputSnapshotFile;
    /**
     * Cached once it has been read successfully, so xcodebuild runs at most until the first parse
     * succeeds.
     */
    private String xcodeVersion;
    /**
     * An app start or activation step kept while not recording; recordCurrentApp writes it just
     * ahead of the next recorded step and then clears it.
     */
    private ScriptObject currentAppToRecord;
    /**
     * Loaded in the constructor; supplies the device name, runner params, simulator and AWS flags,
     * and the shared connected flag.
     */
    IOSDeviceProps deviceProps; 
    
    /**
     * Starts as true so nothing polls until a local connect succeeds and sets it to false; stop
     * sets it back to true, which ends the poll loop after its current pass.
     */
    private boolean stopPolling = true;
    /**
     * Pause in milliseconds between two polls of the session info JSON.
     */
    private int INTERVAL = 100;

    /**
     * STARTED and ACTIVATED are the two results startOrActivateApplication treats as success;
     * STARTED records the start form of the step.
     */
    private static final String STARTED = "STARTED";
	private static final String ACTIVATED = "ACTIVATED";
	/**
	 * Name of the runner app, used both in the binary path and in the messages about bundle ids.
	 */
	private static final String SAHI_TEST_APP_NAME = "SahiUITestAutomator-Runner";
	
	/**
	 * Set only when a connect succeeds, so startDevice returns at once on a second call while
	 * connected.
	 */
	private boolean isConnected;

	/**
	 * The AR fields are refreshed from every poll by setState; arFilePath and arContent persist
	 * between polls so the file is reloaded only when needed.
	 */
	private boolean isAR;
	private boolean isARRefreshed;
	private String arFilePath;
	private String arContent;
	
    public IOSDevice(String deviceId) {
        this.deviceId = deviceId;
        //Load the device properties
        deviceProps = IOSDevicesLoader.getIOSDeviceProps(deviceId);
        
        String deviceName = deviceProps!=null?deviceProps.getDeviceName():"";
        
        //initialize all the diectory paths used for this device
        String iOSBasePath = Configuration.tempIOSDevicesDir() + "/" + deviceName + " (" + deviceId + ")"; 
        
        //iOS device logs
        outputLogFile = new File(iOSBasePath + "/iOSlog.txt");
        //iOS error logs
        String iOSErrorBasePath = Configuration.getLogsRoot()+ "/devices/iOS/"+ deviceName + " (" + deviceId + ")";
        // The error log sits under the logs root and not in the temp device folder, but it uses
        // the same "name (id)" folder name.
        errorLogFile = new File(iOSErrorBasePath + "/iOSErrorlog.txt");
        //screenshot
        outputScreenshot = iOSBasePath + "/iOSScreenShot.png";
        //snapshot json file
        outputSnapshotFile = iOSBasePath + "/snapshot.json";
        //Check if it is a simulator or a device
        isSimulator = deviceProps.isSimulator();
    }

    /**
     * Stops the device/simulator here.
     */
    public void stop() {
    	// Stopping without a flag uses the playback stop timeout and not the viewer timeout.
    	stop(false);
    }


    /**
     * Marks the session as killed and no longer interactive, and drops its pinger; for local
     * devices it also stops viewer messages and polling and waits, with a bounded timeout, for the
     * device to confirm. The finally block clears the connected state even when a step throws.
     */
    public void stop(boolean fromIOSViewer) {
        try {
            //set kill to true which notifies all api calls about the killed session
        	getSession().setKILL(true);
            //stop the playback
            getSession().setInteractiveRun(false);
            //remove ping history
            SessionState.removePinger(getSession().id());

            if (! deviceProps.isAWSDevice()) {
                getSession().setSendMessageToIOSViewer(false);
                stopPolling = true;

                // A watcher thread polls the stopped flag every 100 ms, so join(timeout) below
                // gives a wait that ends early once the device confirms.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while(!getSession().mobileDeviceStopped()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // An interrupt after the timeout ends the watcher quietly.
                                return;
                            }
                        }
                    }
                });
                thread.start();

                try {
                	int stopWaitTimeout;
                	if(fromIOSViewer) {
						stopWaitTimeout = Configuration.getStopWaitTimeoutForIOSViewer();
                	}else {
						stopWaitTimeout = Configuration.getStopWaitTimeoutForIOSPlayback();
                	}
                    //wait for stop message to arrive
                    thread.join(stopWaitTimeout);
                    // Interrupts the watcher so it does not keep polling after a timeout.
                    thread.interrupt();

                    // The outcome is only logged; stop never throws when the device fails to
                    // confirm in time.
                    if(getSession().mobileDeviceStopped()) {
                        logger.info("Device session "+ getSession().id() +" stopped");
                    }else {
                        logger.info("Device session "+ getSession().id() +" was NOT stopped successfully");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                logger.info("After destroy");
            }
        } finally {
            // Only local sessions are removed here; an AWS session stays registered.
            if (! deviceProps.isAWSDevice()) {
                Session.removeInstance(getSession().id());
            }
            
            // Clearing both flags lets a later start pass the isConnected guard and reconnect.
            isConnected = false;
            deviceProps.setConnected(false);
        }
    }

    /**
     * Start the device/simulator here.
     * @param fromIOSViewer 
     * @throws Exception 
     */
    public void start(boolean fromIOSViewer, String baseWindowSessionId) throws Exception {
    	// The kill and stopped flags are reset first so API calls and a later stop wait do not see
    	// values left over from the last session.
    	getSession().setKILL(false);
    	getSession().setMobileDeviceStopped(false);
        startDevice(fromIOSViewer, baseWindowSessionId);
    }

    /**
     * Returns the cached value when there is one; on failure it logs a warning, returns null and
     * tries again on the next call.
     */
    private String getXcodeVersion() {
        if (xcodeVersion != null)
            return xcodeVersion;
        String cmd = "xcodebuild -version";
        String version = null;
        try {
            version = Utils.executeCommand(Utils.getCommandTokens(cmd));
            String[] versionArr = version.split("\\s+");
            // "xcodebuild -version" prints "Xcode 14.2" and "Build version 14C18", which split on
            // whitespace into five tokens; tokens 1 and 4 give "Xcode14.2-14C18".
            xcodeVersion = "Xcode" + versionArr[1] + "-" + versionArr[4];
        } catch (Exception e) {
            logger.warning("Could not read the Xcode version from \"" + cmd + "\": " + (version != null ? version : e));
        }
        return xcodeVersion;
    }

    private void startDevice(boolean fromIOSViewer, String baseWindowSessionId) throws Exception {
    	// Connecting is a no-op while already connected.
    	if (isConnected) {
			return;
		}
    	
		boolean success = false;
		if (!deviceProps.isAWSDevice()) {
			boolean binariesExist = checkBinaries();
			// A missing device binary needs a team id to build, so it fails with build
			// instructions; a missing simulator binary is built here and checked again.
			if (!binariesExist) {
				if (!isSimulator) {
					String message = getNoBinariesErrorMessage();
					throw new Exception(message);
				} else {
					buildBinaryForSimulator();
					binariesExist = checkBinaries();
					if (!binariesExist) {
						//throw exception
						String message = getNoBinariesErrorMessage();
						throw new Exception(message);
					}
				}
			}
			// The runner must call back to this host, so the local IP is passed to it; the
			// localhost fallback can only be reached from a simulator on this machine.
			String sahiHost = null;
			try {
				sahiHost = Utils.getLocalIPAddress(Configuration.getNetworkInterfaceNames());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sahiHost == null) {
				logger.warning(
						"Unable to obtain hostname/IP address from the network. Defaulting to \"localhost\". NOTE: Scripts will work on a simulator but NOT on a device");
				sahiHost = "localhost";
			}
			String sahiPort = String.valueOf(Configuration.getPort());
			String deviceParams = deviceProps.getParams();
			String cmd = Utils.concatPaths(Configuration.getBaseDir(), "iOS/bin/test_without_building.sh");
			cmd += " " + sahiHost + " " + sahiPort; 
			cmd += " " + Utils.quoted(deviceParams);
			cmd += " " + deviceId;
			cmd += (isSimulator ? " Simulator/"+ getXcodeVersion() : " Device/"+ getXcodeVersion());
			cmd += (fromIOSViewer ? " " + Configuration.getTestcaseCountForIOSViewer() : " " + Configuration.getTestcaseCountForIOSPlayback());
			//delete Deriveddata of SahiTestAutomator target
			if (Configuration.isDeleteDerivedDataBeforeConnect()) {
				deleteAutomatorDerivedData();
			}
			logger.info("executing command: " + cmd);
			// Starts the runner with its stdout and stderr going to the two log files created in
			// the constructor.
			process = Utils.executeAndLogAndWaitForMessage(Utils.getCommandTokens(cmd), outputLogFile,
					errorLogFile, false, true, null);
			logger.info("Process started");

			// Simulators and devices have separate ping timeouts, both taken from configuration.
			int pingTimeout = isSimulator ? Configuration.getIOSStartPingTimeoutForSimulator()
					: Configuration.getIOSStartPingTimeoutForDevice();
			success = pingDevice(pingTimeout);

			if (!success) {
				logger.severe("Device ping failed");
				// For a simulator the error log is not read and a fixed restart message is thrown.
				if (isSimulator) {
					throw new Exception("Failed to connect to simulator. Please restart the simulator and try again");
				}

				String errorMessage;
				String errorLogContents = Utils.readFileAsString(errorLogFile);

				// "TEST EXECUTE FAILED" in the error log means the runner failed on the device;
				// the entitlement text narrows this down to a runner installed with another bundle
				// id, otherwise the network message is used.
				if (errorLogContents.indexOf("TEST EXECUTE FAILED") != -1) {
					if (errorLogContents.contains( 
							"application-identifier entitlement does not match that of the installed application")) {
						errorMessage = "Failed to connect to device. The device has a " + SAHI_TEST_APP_NAME + " installed with a different bundle id. Delete the app and reconnect the session";
					} else {
						errorMessage = "Failed to connect to device. The device may have a " + SAHI_TEST_APP_NAME + " installed with a different bundle id. If yes, delete the app and reconnect the session. If no, reconnect the device and try again.";
					}
				} else {
					errorMessage = "Failed to connect to device. Please ensure that it can access the Sahi server through the network. If so, reconnect the device and try again. If it still does not work, restart the device, reconnect and try again";
				}

				logger.severe(errorMessage);

				throw new Exception(errorMessage);
			}
			// Polling starts only after a ping succeeds, and kill is cleared again so the poll
			// loop is not stopped straight away.
			stopPolling = false;
			getSession().setKILL(false);
			startPolling();
		} else {
			// For AWS, isConnected is set before the long connect, and the finally block sets it
			// back to the real result even if connectAWSDevice throws.
			isConnected = true;
			getSession().setKILL(false);
			try {
				success = connectAWSDevice(baseWindowSessionId);
			} finally {
				isConnected = success;
			}
		}
		// On success the session may send messages to the iOS viewer and records which device it
		// belongs to.
		if (success) {
			logger.info("Connected to device " + deviceId);
			//now the mobile device is ready to receive messages from sahi
			getSession().setSendMessageToIOSViewer(true);
			//set the iOS device is within the session
			getSession().setIOSDeviceId(this.deviceId);
		} else {
			logger.info("Device connect failed");
		}
		
		// A failed connect is stored in the flags and then thrown, so an AWS connect that returns
		// false still reaches the caller as an exception.
		isConnected = success;
		deviceProps.setConnected(success);
		if (!success) throw new Exception("Failed to connect to device " + deviceId);
    }

    /**
     * Uploads the test spec, schedules a run on AWS Device Farm and waits for the device to ping.
     * @param baseWindowSessionId 
     * @throws Exception 
     */
    private boolean connectAWSDevice(String baseWindowSessionId) throws Exception {
        // Requires a device pool ARN, writes a per-device test spec, creates an upload for it,
        // uploads the file, waits for the upload, schedules a run and then waits for the device to
        // ping this session. Returns whether a ping arrived within the load time.
        String devicePoolARN = deviceProps.getDevicePoolARN();
        if (Utils.isBlankOrNull(devicePoolARN)){
            throw new Exception("Device Pool ARN is not specified. Please update the android_devices.xml");
        }
       
        // For device id "ABC" the spec file is "aws_devicefarm_testspec_ABC.yml" in the temp iOS
        // devices folder.
        String testSpecName = "aws_devicefarm_testspec_" + deviceId + ".yml";
        String testSpecFilePath = Utils.concatPaths(Configuration.tempIOSDevicesDir(), testSpecName);

        AWSDeviceFarmUtils.updateTestSpecIOS(deviceId, testSpecFilePath);

        //Create upload
        String testSpecCreateUploadCommand = AWSDeviceFarmUtils.getTestSpecCreateUploadCommandIOS(testSpecName);
        String output = Utils.executeCommand(testSpecCreateUploadCommand);
        NativeObject obj = (NativeObject) AWSDeviceFarmUtils.parseJSON(output);
        if (obj == null) {
            throw new Exception("Could not obtain pre-signed upload url.");
        }
        // The create-upload output is expected to hold an "upload" object whose "url" is the
        // pre-signed target and whose "arn" names the upload for the status check and delete
        // calls.
        String uploadURL = (String) ((NativeObject)obj.get("upload")).get("url");
        String testSpecARN = (String) ((NativeObject)obj.get("upload")).get("arn");
        
        //upload Test Spec
        String testSpecUploadCommand = AWSDeviceFarmUtils.getTestSpecUploadCommand(testSpecFilePath, uploadURL);
        Utils.executeCommand(testSpecUploadCommand);
        //Check if upload is successful
        waitTillSuccessfullUpload(testSpecARN);

        //Schedule Run
        String scheduleRunCommand = AWSDeviceFarmUtils.getScheduleRunCommandIOS(devicePoolARN, testSpecARN);
        Utils.executeCommand(scheduleRunCommand);
        
        Session session = getSession(); 
        String sessionId = session.id();
        Session baseSession = baseWindowSessionId != null ? Session.getExistingInstance(baseWindowSessionId) : null;
        int maxDeviceLoadTime = AWSDeviceFarmUtils.getMaxDeviceLoadTimeIOS();
        boolean pingReceived = false;
        // Each pass sleeps about one second, so maxDeviceLoadTime is in effect a count of seconds.
        for (int i=0; i<maxDeviceLoadTime; i++) {
            pingReceived = SessionState.isPingReceived(sessionId);
            if (pingReceived) {
                break;
            }
            // Both the device session and, when one is given, the base window session are
            // refreshed on every pass while the device loads.
            session.touch();
            if (baseSession != null) {
                baseSession.touch();
            }
            Utils.sleep(1000);
        }
        
        
        // Delete Test Spec and uploaded file
        if (AWSDeviceFarmUtils.deleteTestSpecIOS()) {
            Utils.deleteFile(testSpecFilePath);
            Utils.executeCommand(AWSDeviceFarmUtils.getDeleteUploadCommand(testSpecARN));
        }
        
        return pingReceived;
    }
    
    /**
     * Delete derived data of SahiUITestAutomator-Runner target before running test_without_building.sh ios script.
     */
    private static void deleteAutomatorDerivedData() {
		// Errors from the script are only printed, so the connect goes on even if the derived data
		// was not deleted.
		String cmd = Utils.concatPaths(Configuration.getBaseDir(), "iOS/bin/delete_automator_derived_data.sh");
		logger.info("executing command: " + cmd);

		try {
			Utils.executeCommand(Utils.getCommandTokens(cmd));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Checks the upload status up to 15 times, 500 ms apart, and throws with the last status seen,
     * which stays null if no output could be parsed.
     */
    private void waitTillSuccessfullUpload(String testSpecARN) throws Exception {
        String checkTestSpecUploadStatusCommand = AWSDeviceFarmUtils.getCommandToCheckTestSpecUploadStatus(testSpecARN);
        boolean result = false;
        String status = null;
        for (int i=0; i<15; i++) {
            String output = Utils.executeCommand(checkTestSpecUploadStatusCommand);
            NativeObject obj = (NativeObject) AWSDeviceFarmUtils.parseJSON(output);
            if (obj != null) {
                NativeObject uploadObj = ((NativeObject)obj.get("upload"));
                if (uploadObj != null) {
                    status = (String) uploadObj.get("status");
                    if ("SUCCEEDED".equals(status)) {
                        result = true;
                        break;
                    }
                }
            }
            Utils.sleep(500);
        }
        if (!result) {
            throw new Exception("Test specification upload failed. status:" + status);
        }
    }

    /**
     * Reads the value of the first comma-separated pair, e.g. "platform=iOS Simulator,OS=14.0"
     * gives "iOS Simulator", which sets isSimulator to true and returns true; any other value or a
     * malformed string returns false and leaves isSimulator as it was.
     */
    private boolean parseDeviceParams(String deviceParams) {
        String platform = null;
        try {
            platform = deviceParams.split(",")[0].split("=")[1];
        } catch (Exception e) {
        }
        
        //get the platform of the device
        if (platform != null && (platform.contentEquals("iOS Simulator") || platform.contentEquals("iOS"))) {
            isSimulator = platform.contentEquals("iOS Simulator") ;
            return true;
        }
        return false;
    }

    /**
     * Only the .app folder's existence is checked, e.g.
     * "<baseDir>/iOS/build_output/DebugLocation/Simulator/Xcode14.2-14C18/Debug-iphonesimulator/SahiUITestAutomator-Runner.app".
     */
    private boolean checkBinaries() {
        //test binary path for the simulator
        String simulatorBinaryPath = "Simulator/"+ getXcodeVersion() +"/Debug-iphonesimulator";
        //test binary path for the device
        String devicePath = "Device/"+ getXcodeVersion() +"/Debug-iphoneos";
        
        //choose the appropriate test binary path
        String debugOSStr = isSimulator ? simulatorBinaryPath : devicePath;

        String binaryPath = Utils.concatPaths(Configuration.getBaseDir(), "iOS/build_output/DebugLocation/" + debugOSStr 
        		+ "/"+ SAHI_TEST_APP_NAME +".app");
        logger.info("Checking for binary at: " + binaryPath);
        
        if (!new File(binaryPath).exists()){
            logger.info("Binary doesnt exist");
            return false;
        }
        logger.info("Binary exists");
        return true;
    }

    /**
     * build for testing for simulator
     */
    private void buildBinaryForSimulator() {
        // Build errors are only printed; startDevice detects a failed build by calling
        // checkBinaries again.
        String commandString = Utils.concatPaths(Configuration.getBaseDir(), "userdata/bin/iOS/build_for_testing_simulator.sh");
        commandString += " " + getXcodeVersion();

        logger.info("Building to test simulator: "+ commandString);

        try {
        	Utils.executeCommand(Utils.getCommandTokens(commandString));
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * build for testing for device
     */
    public String buildBinaryForDevice(String teamId) {
        // Returns the string "true" only when the build output contains "TEST BUILD SUCCEEDED"; on
        // any other output or an exception it returns the command it ran, so the caller can show
        // it.
        String commandString = Utils.concatPaths(Configuration.getBaseDir(), "userdata/bin/iOS/build_ios_binaries_for_device.sh");
        commandString += " " + teamId;
        commandString += " " + getXcodeVersion();

        logger.info("Building to test device: "+ commandString);
        String result;
		try {
			result = Utils.executeCommand(Utils.getCommandTokens(commandString));
			if (result.indexOf("TEST BUILD SUCCEEDED") == -1) {
                return commandString;
            }
		} catch (Exception e) {
			e.printStackTrace();
			return commandString;
		}
        return "true";
    }

    private String getNoBinariesErrorMessage() {
    	// Produces the build command in quotes, with a "<TEAM_ID>" placeholder and a second line
    	// explaining it for devices only.
    	String os = isSimulator ? "Simulator" : "Device";
    	StringBuilder message = new StringBuilder();
    	message.append(os);
    	message.append(" binary does not exist. Please build the binary by running this command.");
    	message.append("\r\n");
    	message.append("\"");
    	message.append(isSimulator ? Utils.concatPaths(Configuration.getBaseDir(), "userdata/bin/iOS/build_for_testing_simulator.sh") : Utils.concatPaths(Configuration.getBaseDir(), "userdata/bin/iOS/build_ios_binaries_for_device.sh") );
    	if (!isSimulator)
    	    message.append(" <TEAM_ID>");
    	message.append(" "); message.append(getXcodeVersion());
    	
    	message.append("\"");
    	if (!isSimulator) {
    		message.append("\r\n");
    		message.append("Replace <TEAM_ID> with your Team Id before running the command. The Team ID can be obtained from your Apple Developer Account page.");
    	}
		return message.toString();
	}
    

	/**
	 * Start the application with the given applicationName
	 * @param applicationName
	 * @return
	 */
    public boolean startApplication(String applicationName) {
        // Runs the activation snippet and treats the string "null" as success; while recording the
        // step is written at once, otherwise it is kept in currentAppToRecord for the next
        // recorded step.
        Player player = new Player();
        Session session = getSession();

        ScriptObject scriptObject = new ScriptObject(); 
        String event = "_mActivateApplication";
        scriptObject.setEvent(event);
        // The quoted name plus true forms the start variant; recordStartOrActivateApplication uses
        // the bare quoted name for activate-only.
        scriptObject.setValue(new Object[]{"\"" + applicationName + "\"", true});

        String step = new SahiFormat(scriptObject).format();
        String result = player.executeSnippet(session, step, "IOS", "");

        if (result != null && result.contentEquals("null")) {
            logger.info("Application started");
            
            // In java controller mode the Java form is recorded; otherwise the same snippet that
            // was executed is recorded.
            String stepToRecord = Configuration.getControllerMode().equals("java") ? 
				new JavaFormat(scriptObject, ApplicationType.IOS).format() : step;
			if (session.isRecording()) {
            	currentAppToRecord = null;
				recordStep(stepToRecord);
			} else {
				currentAppToRecord = scriptObject;
			}
            
            return true;
        } else {
            logger.info("Application start failed");
            return false;
        }
    }

	/**
	 * Clears the viewer's application status, runs the snippet, and while the session is playing
	 * waits up to 20 × 500 ms = 10 s for the status to arrive; STARTED or ACTIVATED counts as
	 * success and is recorded.
	 */
	public boolean startOrActivateApplication(String applicationName) {
		Player player = new Player();
		Session session = getSession();
        
        //Resetting
        session.setIOSViewerApplicationStatus("");
		
		String step = "_sahi.startOrActivateApplication(\"" + applicationName + "\")";
		String result = player.executeSnippet(session, step, "IOS", "");
		
		if(session.isPlaying()) {
        	//wait
        	for(int i=0; i<20; i++) {
        		String applicationStatus = session.getIOSViewerApplicationStatus();
        		if(!applicationStatus.equals("")) {
        			result = applicationStatus;
        			break;
        		}
        		
        		Utils.sleep(500);
        	}
        }

		if (result != null && (result.contentEquals(STARTED) || result.contentEquals(ACTIVATED))) {
			boolean startApplication = result.contentEquals(STARTED);
			recordStartOrActivateApplication(applicationName, startApplication);

			return true;
		}
		logger.info("Application start or activate failed");
		return false;

	}
    
	private void recordStartOrActivateApplication(String applicationName, boolean startApplication) {
    	
        ScriptObject scriptObject = new ScriptObject(); 
        String event = "_mActivateApplication";
        scriptObject.setEvent(event);
        // STARTED gives the array form {name, true}, and ACTIVATED gives just the quoted name.
        Object value = startApplication ? new Object[]{"\"" + applicationName + "\"", true} : "\"" + applicationName + "\"";
        scriptObject.setValue(value);

        String stepToRecord = Configuration.getControllerMode().equals("java") ? new JavaFormat(scriptObject, ApplicationType.IOS).format() :
        		new SahiFormat(scriptObject).format();

        Session session = getSession();
		if (session.isRecording()) {
			currentAppToRecord = null;
			recordStep(stepToRecord);
		} else {
			currentAppToRecord = scriptObject;
		}
	}

	/**
	 * Performs the given scriptObject on the iOS Device represented by this class.
	 * @param scriptObject
	 */
    public boolean performAction(ScriptObject scriptObject, Session session) {
        // A step that formats to blank returns false without running anything; otherwise the
        // snippet runs, its result is ignored, and true is returned.
        SahiFormat sahiFormat = new SahiFormat(scriptObject);
        String step = sahiFormat.format();
        if (Utils.isBlankOrNull(step)) {
            return false;
        }
        Player player = new Player();
        player.executeSnippet(session, step, "IOS", "");

        if (session.isRecording()) {
        	String stepToRecord = Configuration.getControllerMode().equals("java") ? 
        			new JavaFormat(scriptObject, ApplicationType.IOS).format() : step;
				
			// In AR mode recordAR is true only when the script object has no AR key yet, and its
			// AR value goes along to the recorder.
			if(isAR) {
        		boolean recordAR = Utils.isBlankOrNull(scriptObject.getArKey());
        		recordStep(stepToRecord, recordAR, scriptObject.getArValue());
        	}else {
        		recordStep(stepToRecord);
        	}
        	
            // Tells the controller to show the recorded step; the step text is quoted so it fits
            // inside the JSON.
            String toMsg = "{\"command\":\"showSteps\", \"value\":"+Utils.quoted(stepToRecord)+", \"isRecorded\": true}";
            session.setMessageToController(toMsg);
        }

        return true;
    }


    /**
     * Sends the app history and the timeout to the device as a single quoted JSON array string,
     * e.g. apps com.a and com.b become ["com.a","com.b"] once the trailing comma is removed.
     */
    private boolean pingDevice(int timeout) {
        Player player = new Player();
        Session session = getSession();
        List<String> apps = getAppsHistory();
        StringBuilder sb = new  StringBuilder();
        sb.append("[");
        for (String app : apps) {
			sb.append("\"").append(app).append("\",");
		}
        sb.deleteCharAt(sb.length()-1);
        sb.append("]");
        String appsArrStr = Utils.quoted(sb.toString()); 
        logger.info("pingDevice start");
        String step = "_sahi.iPingDevice("+timeout+","+ appsArrStr +")";
        String result = player.executeSnippet(session, step, "IOS", "");
        logger.info("pingDevice end");
        // The device signals a successful ping with the result string "null".
        return result != null && result.contentEquals("null");
    }
    

    /**
     * Creates the history file if it is missing, turns CR into LF, collapses double line breaks,
     * trims and splits, then drops lines starting with "#"; an empty file gives a list with one
     * empty string.
     */
    public static List<String> getAppsHistory() {
	    File file = new File(Configuration.getAbsoluteUserPath("config/iosapphistory.txt"));
	    if(! file.exists()){
	        try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		String urlsContent = Utils.readFileAsString(file);
		String[] allLines = urlsContent.replace('\r', '\n').replaceAll("\n\n", "\n").trim().split("\n");
		List<String> linesList = new ArrayList<String>();
		for (String line : allLines) {
			if (!line.startsWith("#")) {
				linesList.add(line);
			}
		}
		return linesList;
	}
    public static void addAppsHistory(String app) {
		// Each app is appended after a CRLF; the reader above normalizes those line breaks.
		Utils.writeFile("\r\n" + app, Configuration.getAbsoluteUserPath("config/iosapphistory.txt"), false);
	}

    /**
     * Runs on its own thread until stopPolling is set or the info JSON is "KILL"; each pass
     * updates the AR state and handles msgFromC, then sleeps. Any exception ends the loop, and
     * polling then stops for this device.
     */
    private void startPolling() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!stopPolling) {
                        String json = getStepInfoJSON();
                        if ("KILL".equals(json)) {
                            logger.info("KILL received");
                            return;
                        }
                        NativeObject obj = (NativeObject) parseJSON(json);
                        //before parsing the message sent by the controller,
                        //set with the AR file path, content and isAr
                        setState(obj);
                        
                        NativeObject msg = (NativeObject) obj.get("msgFromC");
                        handleControllerMessage(msg);
                        Utils.sleep(INTERVAL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

	/**
	 * The test groups as (isAR and non-blank path and changed path) or isARRefreshed, so a refresh
	 * flag reloads even with AR off, while the same path with no refresh skips the reload. The
	 * "null" string is never stored as a path, content loads only for an existing file, and the
	 * XCUIElement AR cache is cleared whenever the block runs.
	 */
	private void setState(NativeObject obj) {
		isAR = (Boolean) obj.get("isAR");
		isARRefreshed = (Boolean) obj.get("isARRefreshed");
		String arFilePath = getStringFromJSObject(obj, "arFilePath", false);
		//update the AR content only if there is a change in the AR file
		// or if isARRefreshed is true
		if(isAR && !Utils.isBlankOrNull(arFilePath) 
				&& !arFilePath.equals(this.arFilePath) || isARRefreshed) {
			
			if(!Utils.isBlankOrNull(arFilePath) && !arFilePath.equals("null")) {
				this.arFilePath = arFilePath;
				//get the AR content
				//first, check if the file exists
				//AR content can be fetched only if the file exists
				if(new File(this.arFilePath).exists()) {
					this.arContent = getSession().getRecorder().getFileARContent(this.arFilePath);			
				}
			}
			
			XCUIElement.clearARCache();
		}
	}
	

    /**
     * Ignores null, empty or "null" messages. "eval" handles only identifyAndDisplay from the
     * first JSON entry, "assert" handles every parsed accessor, and the anchor and recordStep
     * commands act directly. An exception becomes the result text, and a reply is sent only when
     * returnResult is given.
     */
    private void handleControllerMessage(NativeObject msg) {
        if (msg != null && !"".equals(msg.toString()) && !"null".equals(msg.toString())) {
             String command = msg.get("command").toString();

            String result = "";
            String toMsg = "";
            try {
                if (command.equals("eval")) {
                    NativeArray jsonArr = (NativeArray) msg.get("jsonValue");
                    if(jsonArr != null) {
                        NativeObject jsonObj = (NativeObject) jsonArr.get(0);
                        if(jsonObj != null) {
                            NativeObject step = (NativeObject) jsonObj.get("step");
                            String api = (String) step.get("api");
                            if (api.equals("identifyAndDisplay") ) {
                                processIdentifyAndDisplay(step);
                            }
                        }
                    }
                } else if (command.equals("assert")) {
                    // jsonAccessor comes as a JSON string and is parsed into an array here;
                    // origAccessor, when present, overrides accessor for each assertion.
                    NativeArray jsonAccessor = (NativeArray) parseJSON((String) msg.get("jsonAccessor"));
                    for (int i=0; i<jsonAccessor.getLength(); i++) {
                        NativeObject jsonAccessorObj = (NativeObject)jsonAccessor.get(i);
                        NativeObject step = (NativeObject) jsonAccessorObj.get("step");
                        String accessor = (String) msg.get("accessor");
                        if(msg.get("origAccessor") != null){
                        	accessor = (String) msg.get("origAccessor");
                        }
                        doAssert(step, accessor, (String)msg.get("value"));
                    }
                }else if(command.equals("setAnchor")) {
                	String el = msg.get("value").toString();
                	setAnchor(el);
                }else if(command.equals("removeAnchor")) {
                	removeAnchor();
                }else if (command.equals("recordStep")) {
                    String step = getStringFromJSObject(msg, "value", false);
                    // The reply for recordStep echoes the step after "Appended:" and a newline.
                    result = "Appended:\n"+ step;
                    recordStep(step);
                }
            } catch (Exception e) {
                result = e.getMessage();
                e.printStackTrace();
            }
            String returnResult = getStringFromJSObject(msg, "returnResult", false);
            if (!Utils.isBlankOrNull(returnResult)) {
                // The reply carries the original value, the result, the target taken from
                // returnResult and any postCommand, with absent values sent as empty strings.
                toMsg = "{\"command\":\"showResult\", \"origvalue\": "+Utils.quoted(msg.get("value")!=null?msg.get("value").toString():"")+", \"value\":"+
                        Utils.quoted(result) + ", \"target\":"+Utils.quoted(returnResult)+", \"postCommand\":"+Utils.quoted(msg.get("postCommand")!=null?msg.get("postCommand").toString():"")+"}";
                getSession().setMessageToController(toMsg);
            }
        }
    }
    
    /**
     * Resolves the first step of the given text through the viewer; only steps with exactly one
     * argument are used, and the anchor element and its source text are set only when an element
     * is found.
     */
    private void setAnchor(String el) {
    	String json = SahiScript.convertStepToJSON(el);
        NativeArray jsonArr = (NativeArray) parseJSON(json);
        if(jsonArr != null) {
            NativeObject jsonObj = (NativeObject) jsonArr.get(0);
            if(jsonObj != null) {
            	NativeObject step = (NativeObject) jsonObj.get("step");
            	NativeIOSViewer nativeIOSViewer = NativeIOSViewer.getInstance(deviceId);
            	
            	String apiType = (String)step.get("api");
            	NativeArray innerArgs = (NativeArray) step.get("args");
                if (innerArgs.size() == 1) {
                	Object identifier = ((NativeArray) step.get("args")).get(0); 
                	XCUIElement element = nativeIOSViewer.getElementFromIdentifier(apiType, identifier);
                	if(element !=null) {
                		nativeIOSViewer.setAnchorElement(element);
                		nativeIOSViewer.setAnchorString(el);
                	}
                	
                }
            }
            
        }
        
    }
    
    private void removeAnchor() {
    	NativeIOSViewer nativeIOSViewer = NativeIOSViewer.getInstance(deviceId);
    	nativeIOSViewer.removeAnchorElement();
    }
    
    /**
     * Both overloads are synchronized on this device, so recording from the poll thread and from
     * caller threads happens one at a time.
     */
    public synchronized void recordStep(String step) {
    	recordStep(step, false, null);
    }

    
    /**
     * Writes any pending app step first so the script activates the app before its steps; in java
     * mode the AR arguments are not passed on.
     */
    public synchronized void recordStep(String step, boolean recordAR, String arValue) {
        recordCurrentApp();
		if (Configuration.getControllerMode().equals("java")) {
			getSession().getStepWiseRecorder().record(step, null, null, null, "IOS", false);
		} else {
			getSession().getRecorder().record(step, null, null, null, "IOS", false, recordAR, arValue);
		}
    }
    
    /**
     * Formats the held step for the current controller mode, records it and clears it so it is
     * written only once.
     */
    private void recordCurrentApp() {
        if (currentAppToRecord != null ) {
			if (Configuration.getControllerMode().equals("java")) {
				String currentAppStep = new JavaFormat(currentAppToRecord, ApplicationType.IOS).format();
				getSession().getStepWiseRecorder().record(currentAppStep, null, null, null, "IOS", false);

			} else {
				String currentAppStep = new SahiFormat(currentAppToRecord).format();
				getSession().getRecorder().record(currentAppStep, null, null, null, "IOS",false);
			}
			currentAppToRecord = null;
        }
    }
 
    /**
     * Resolves the element from the first argument and picks the assertion type from its type
     * string: "_select" gives SELECTION, "_textbox" or "_password" gives VALUE, anything else
     * gives TEXT. Nothing is sent when the element cannot be found.
     */
    private void doAssert(NativeObject step, String accessor, String value) {
        if (step == null) {
            return;
        }

        String api = (String)step.get("api");
        Object identifier = ((NativeArray) step.get("args")).get(0);
        NativeIOSViewer nativeIOSViewer = NativeIOSViewer.getInstance(deviceId);
        XCUIElement el = nativeIOSViewer.getElementFromIdentifier(api, identifier);
        if (el == null) return;
        String assertType = "TEXT";
        if (el.getSahiType().indexOf("_select") != -1) {
            assertType = "SELECTION";
        }else if (el.getSahiType().indexOf("_textbox") != -1 || el.getSahiType().indexOf("_password") != -1) {
            assertType = "VALUE";
        }

        // The placeholder command and value are passed to ControllerUI.modifyMessage, which builds
        // the message actually sent to the controller.
        String toMsg = "{\"command\":\"$__GETASSERTIONS_AND_SHOWSTEPS__\",\"value\":" +
                "\"$__SAHI_REPLACE_ASSERTIONS__\",\"scriptObject\":{\"type\":\""+ assertType + "\",\"value\":" +
                Utils.quoted(value) + ",\"accessor\":" +
                Utils.quoted(accessor) + "},\"isRecorded\":false}";
        toMsg = ControllerUI.modifyMessage(toMsg, "IOS", getSession());
        getSession().setMessageToController(toMsg);
    }

    /**
     * Process step given in the cmd
     * @param cmd
     * @return
     */
	public boolean processHighlight(String cmd) {
		// Converts the step text to JSON and uses the step of its first entry; returns true only
		// if an element was found and highlighted.
		boolean processed = false;
        String json = SahiScript.convertStepToJSON(cmd);
        NativeArray jsonArr = (NativeArray) parseJSON(json);
        if(jsonArr != null) {
            NativeObject jsonObj = (NativeObject) jsonArr.get(0);
            if(jsonObj != null) {
                NativeObject step = (NativeObject) jsonObj.get("step");
                processed = processHighlight(step);
            }
        }
        return processed;
	}
	
	/**
	 * Finds the element for the highlight step and highlights it.
	 * Calls processHightlight(XCUIElement).
	 * @param step
	 */
	private boolean processHighlight(NativeObject step) {
		boolean processed = false;
		NativeIOSViewer nativeIOSViewer = NativeIOSViewer.getInstance(deviceId);
		String apiType = (String) step.get("api");
		NativeArray innerArgs = (NativeArray) step.get("args");
		// Steps with more than one argument are not highlighted.
		if (innerArgs.size() == 1) {
			Object identifier = ((NativeArray) step.get("args")).get(0);
			XCUIElement el = nativeIOSViewer.getElementFromIdentifier(apiType, identifier);
			if (el != null) {
				processHighlight(el);
				processed = true;
			}
		}
		return processed;
	}
	
	private void processHighlight(XCUIElement el) {
        int[] bounds = el.getBoundsCoordinates();
        // Bounds are corner coordinates [x1, y1, x2, y2] turned into x, y, width, height plus
        // selected = 1, e.g. [10, 20, 110, 70] becomes [10, 20, 100, 50, 1].
        int[] dimensions =  new int[] {bounds[0], bounds[1], bounds[2]-bounds[0], bounds[3] - bounds[1], 1};
        processHighlight(dimensions);
	}

	/**
	 * Sends the message on the socket to the iOS Viewer to highlight the given dimensions onto the screen
	 * takes 5 coordinates. first 4 coordinates XYWH give the dimensions and the 5th indicate selected (it can be 0 or 1).
	 * @param dimensions
	 */
    public void processHighlight(int[] dimensions) {
        // Goes to the iOS viewer channel of the session and not to the controller.
        String toMsg = "{\"command\":\"_highlight\", \"dimensions\":"+Arrays.toString(dimensions)+"}";
        getSession().setMessageToIOSViewer(toMsg);
    }

    private void processIdentifyAndDisplay(NativeObject step) throws Exception {
        // The first argument is itself an accessor; when it is _getParent, its inner accessor is
        // resolved and the nearest visible ancestor is used, otherwise the accessor is resolved
        // directly.
        NativeObject args = (NativeObject) ((NativeArray) step.get("args")).get(0);
        String api = (String) args.get("api");
        String type="";
        Object identifier = null;
        XCUIElement el = null;
        NativeIOSViewer nativeIOSViewer = NativeIOSViewer.getInstance(deviceId);
        if(api.equals("_getParent")) {
            NativeObject args2= (NativeObject) ((NativeArray) args.get("args")).get(0);
            type = (String) args2.get("api");
            identifier = ((NativeArray) args2.get("args")).get(0);
            el = nativeIOSViewer.getVisibleAncestorOfElementFromIdentifier(getSession(), type, identifier);
        }else {
            type = (String) args.get("api");
            identifier = ((NativeArray) args.get("args")).get(0);
            el = nativeIOSViewer.getElementFromIdentifier(type, identifier);
        }
        if (el == null) {
            return;
        }
        // The accessor is shown in the controller before the element is highlighted on the viewer.
        new IOSViewerUI().showAccessorInController(getSession(), deviceId, el, new ArrayList<>());
        
        processHighlight(el);
    }

    /**
     * Get the screenshot and the snapshot of accessible elements of the iOS device
     * @throws Exception 
     */
    public void getScreenshotAndSnapshot(boolean optimizeSnapshot) throws Exception {

        // The screenshot must succeed before the snapshot is requested. Each result either comes
        // back at once as "true__SAHIDELIMITER__<payload>" or, while the session is playing,
        // arrives in a session field that is checked 20 times, 500 ms apart. Failures are reported
        // only through the exceptions thrown in the finally block.
        boolean success = false;
        boolean appInBackground = false;
        boolean optimizationOnInLandscape = false;
        try {
            //before taking the screenshot, delete the old files if they exist
            Utils.deleteFile(outputScreenshot);
            Utils.deleteFile(outputSnapshotFile);

            Player player = new Player();
            Session session = getSession();

            String step;
            String resultWithType;

            //reset values
            session.setIOSViewerScreenshot("");
            session.setIOSViewerSnapshotFile("");

            step = "_sahi.mGetScreenshot()";
            logger.info("mGetScreenshot start");
            resultWithType = player.executeSnippet(session, step, "IOS", "", true);
            logger.info("mGetScreenshot end");
            String delimiter = "__SAHIDELIMITER__";
            if(session.isPlaying()) {
                //wait
                for(int i=0; i<20; i++) {
                    String screenshot = session.getIOSViewerScreenshot();
                    if(!screenshot.equals("")) {
                        //write an image from base64 encoded buffer
                        ImageUtils.writeBase64EncodedImage(screenshot, outputScreenshot);
                        success = true;
                        break;
                    }

                    Utils.sleep(500);
                }
            }else {
                // "true__SAHIDELIMITER__<base64>" gives success and the part after the delimiter
                // is the image; if the delimiter is missing, substring(0, -1) throws and the catch
                // marks the call as failed.
                success = "true".equals(resultWithType.substring(0, resultWithType.indexOf(delimiter)));
                if(success) {
                    String result = resultWithType.substring(resultWithType.indexOf(delimiter) + delimiter.length());
                    //write an image from base64 encoded buffer
                    ImageUtils.writeBase64EncodedImage(result, outputScreenshot);
                }
            }

            //resetting
            String result = "";
            if (success) {
                success = false;
                result = "";
                step = "_sahi.iGetSnapshotJSON(" + optimizeSnapshot + ")";
                logger.info("iGetSnapshotJSON start");
                resultWithType = player.executeSnippet(session, step, "IOS", "", true);
                logger.info("iGetSnapshotJSON end");
                if(session.isPlaying()) {
                    //wait
                    for(int i=0; i<20; i++) {
                        String snapshot = session.getIOSViewerSnapshotFile();
                        if(!snapshot.equals("")) {
                            result = snapshot;
                            appInBackground = result.indexOf("APP_NOT_IN_THE_FOREGROUND") != -1;
                            success = true;
                            break;
                        }

                        Utils.sleep(500);
                    }
                }else {
                    success = "true".equals(resultWithType.substring(0, resultWithType.indexOf(delimiter)));
                    result = resultWithType.substring(resultWithType.indexOf(delimiter) + delimiter.length());
                    // A background app counts only for a failed snapshot whose payload contains
                    // APP_NOT_IN_THE_FOREGROUND, which picks the "foreground application has
                    // changed" message.
                    appInBackground = !success && result.indexOf("APP_NOT_IN_THE_FOREGROUND") != -1;
                }

                logger.info("appInBackground = " + appInBackground);
                if (success) {
                    // The snapshot result is a JSON array: element 0 is the snapshot written to
                    // file, and a second element, when present, is an application name recorded as
                    // an activate-only step.
                    NativeArray jsonArr = (NativeArray) RhinoJS.parseJSON(result);
                    String snapshotJSON = jsonArr.get(0).toString();
                    Utils.writeFile(snapshotJSON, outputSnapshotFile, true);
                    //process the snapshot file and initialize the xcuielement model
                    NativeIOSViewer nativeIOSViewer = NativeIOSViewer.getInstance(deviceId);
                    // processSnapshotJSON returning false means the landscape optimization case;
                    // the app step is then not recorded and OPTIMIZATION_ON_IN_LANDSCAPE is
                    // thrown.
                    optimizationOnInLandscape = !nativeIOSViewer.processSnapshotJSON(outputSnapshotFile, optimizeSnapshot);
                    if (!optimizationOnInLandscape) {
                        if (jsonArr.size() == 2) {
                            String applicationName = jsonArr.get(1).toString();
                            recordStartOrActivateApplication(applicationName, false);
                        }
                    }
                }
            }

        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }finally {
        	
            // Throwing from finally means every failure, including ones caught above, reaches the
            // caller as one of these messages.
            if(! success) {
	            if(appInBackground) {
	               	throw new Exception("The foreground application has changed."+ 
					" Activate it by providing the correct bundle id and clicking on \"Start/Activate App\" button");
	            }else {
	            	throw new Exception("Unable to refresh screenshot. Please click Refresh manually.");
	            }
            }else if(optimizationOnInLandscape) {
                throw new Exception("OPTIMIZATION_ON_IN_LANDSCAPE");
            }
        }
    }
    
    private Session getSession() {
        // The session is looked up on every call by application type and device id rather than
        // stored in a field.
        return ModeManager.getInstance().getSession("IOS", deviceId);
	}
    
    private String getStepInfoJSON() {
		Session session = getSession();
		// Each poll pass gets its JSON here, which holds the AR flags and the controller message,
		// or the string "KILL".
		String json = session.getInfoJSON(ApplicationType.IOS, null);
		logger.fine(json);

		return json;
	}

    public HttpResponse viewScreenShot() {
        return new HttpFileResponse(outputScreenshot);
    }
    
    private Object parseJSON(String json) {
        // Uses a fresh Rhino context per call in interpreted mode with Java primitives left
        // unwrapped; a parse error prints the input and returns null, and Context.exit in finally
        // matches the enter.
        Context cx = Context.enter();
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        cx.setOptimizationLevel(-1);
        ScriptableObject scope = cx.initStandardObjects();
        JsonParser jp = new JsonParser(cx, scope);
        try {
                return jp.parseValue(json);
        } catch (JsonParser.ParseException e) {
                System.out.println(json);
                e.printStackTrace();
                return null;
        } finally {
                Context.exit();
        }
    }

    private String getStringFromJSObject(NativeObject msg, String key, boolean quoted) {
        // A missing key becomes an empty string, so callers get "" and never null, quoted only
        // when asked.
        Object val  =msg.get(key);
        if (val == null) val = "";
        return quoted?Utils.quoted(val.toString()):val.toString();
    }

    public String getDeviceId() {
        return deviceId;
    }

	public String[] getARKeyValue(ScriptObject elementScriptObject) {
		// Works only when the AR file exists. It sends each key of the AR file, converted to step
		// JSON, to the device and asks for the index of the one matching this element; while
		// playing, the index arrives through the session, checked 15 times, 500 ms apart. "-1",
		// "null" or no answer returns null.
		if(arFilePath != null && new File(arFilePath).exists()) {
			SahiFormat sahiFormat = new SahiFormat(elementScriptObject);
			String element = sahiFormat.getAccessors().get(0);
			Session session = getSession();
			Player player = new Player();
			
			//fetch all ar keys
			String arKey = null;
	        NativeObject obj = (NativeObject) parseJSON(getSession().getRecorder().getFileARContent(arFilePath));
	        
	        StringBuilder sb = new StringBuilder();
	        sb.append("[");
	        Set<Object> keys = obj.keySet();
	        for (Object key : keys) {
	            sb.append(SahiScript.convertStepToJSON(key.toString())).append(",");
	        }
	        // Removes the trailing comma only when there is at least one key, so an empty AR file
	        // gives "[]".
	        if (sb.length() > 1) {
	            sb.deleteCharAt(sb.length() - 1);
	        }
	        sb.append("]");
	       
			session.setIOSViewerARKeyIndex("");
	        String step = "_sahi.getElementIndexForARKey(" + element +  ", "+ sb.toString() + ")";
        	String isEqual = player.executeSnippet(session, step, "IOS", "");
        	if(session.isPlaying()) {
    			//wait for the result
        		for(int i=0; i<15; i++) {
        			String elementIndex = session.getIOSViewerARKeyIndex();
        			if(!elementIndex.equals("")) {
        				isEqual = elementIndex;
        				break;
        			}

        			Utils.sleep(500);
        		}
    		}
            
            if (isEqual != null && !"null".equals(isEqual) && !"-1".equals(isEqual)) {
            	// The returned index selects from the object's values in the same order as the
            	// keys sent, e.g. index "2" takes the third value as arKey.
            	arKey = (String)obj.values().toArray()[Integer.parseInt(isEqual)];
            }
	        
	        if(arKey == null) {
	        	return null;
	        }
	        
			// The AR key and the value the recorder reads for it from the same file are returned
			// together as a pair.
			String arValue = session.getRecorder().getARValue(arFilePath, arKey);
			return new String[] {arKey, arValue};
			
		}
		
		return null;
	}
}
