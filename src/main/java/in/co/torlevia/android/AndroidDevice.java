/*
 * Connects to one Android device and drives it for playback, recording and inspection. For a local
 * device, start reinstalls the helper apps when their version differs from the configured add-on
 * version. It then pushes metadata and an optional user extension script, launches the device
 * process from a command line, forwards the adb port and waits for the client; for a device-farm
 * device it uploads a test spec and schedules a run, then waits for a ping. Once connected, a
 * background thread polls the session's step-info JSON, runs pending steps on the device, tracks
 * AR state and dispatches controller messages. stop raises the session kill flag, closes the
 * client and destroys the process, with a daemon timer as a fallback.
 */
package in.co.torlevia.android;

import in.co.torlevia.android.viewer.NativeAndroidViewer;
import in.co.torlevia.android.viewer.UiObjectNode;
import in.co.torlevia.mode.ModeManager;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import net.sf.torlevia.command.AndroidViewerUI;
import net.sf.torlevia.command.ControllerUI;
import net.sf.torlevia.command.Player;
import net.sf.torlevia.command.SessionState;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.script.JavaFormat;
import net.sf.torlevia.script.SahiFormat;
import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.AWSDeviceFarmUtils;
import net.sf.torlevia.util.AndroidUtils;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

/**
 * Holds per-device state shared between the caller's thread and the polling thread started by
 * start, mainly stopPolling, interval, isAR and arFilePath.
 */
public class AndroidDevice {

    private static final Logger logger = Logger.getLogger(AndroidDevice.class.getName());

    private static final String DEVICE_PREFIX = " -s ";
    private static final String ADB_COMMAND = "adb";
    /**
     * Built once when the class loads from the configured local and remote ports; start prefixes
     * it with "adb" and, unless the id is "default", with " -s <deviceId>".
     */
    private static final String ADB_FORWARD_COMMAND = " forward tcp:" + Configuration.getAndroidLocalPort() + " tcp:" + Configuration.getAndroidRemotePort();

    private AndroidClient androidClient;
    private String deviceId;
    /**
     * Process launched by start; destroyProcess destroys it at most once per start, guarded by
     * isProcessDestroyed.
     */
    private Process process;
    private String deviceBasePath;
    private File outputLogFile;
    private Context cx;
    private Scriptable scope;
    private String androidJS;
    /**
     * Starts true so nothing polls before start succeeds; the polling loop exits as soon as stop
     * sets it back to true.
     */
    private boolean stopPolling = true;
    private String deviceIPAddress;
    private boolean dummy = false;
    private final int INTERVAL = 100;
    private final int IDLE_PING_INTERVAL = 800;
    /**
     * Sleep in milliseconds between polls; the polling thread switches it between INTERVAL and
     * IDLE_PING_INTERVAL.
     */
    private int interval = INTERVAL;
    /**
     * Activation step kept while not recording, so that it can be written just before the first
     * recorded step.
     */
    private ScriptObject currentAppToRecord;
    /**
     * Delay in milliseconds after which KillProcessMonitor destroys the process if stop has not
     * done so first.
     */
    private long killProcessTimeout = Configuration.getAndroidKillProcessTimeout();
    private Timer killProcessTimer;
    private boolean isProcessDestroyed = false;
    private String deviceExternalStoragePath;
    private AndroidDeviceInfo deviceInfo;
    private boolean connected;
    /**
     * isAR, isARRefreshed and arFilePath are refreshed on every poll by setState and read by
     * performAction and getARKeyValue.
     */
    private boolean isAR;
    private boolean isARRefreshed;
    private String arFilePath;

    /**
     * Resolves device info and builds the local working folder and the client; this.deviceId keeps
     * the id exactly as given, while only the folder name uses the shortened id.
     */
    public AndroidDevice(String deviceId) {
        this.deviceId = deviceId;
        deviceInfo = AndroidDevicesLoader.getAndroidDeviceInfo(deviceId);
        String deviceName = (deviceInfo != null) ? deviceInfo.getDeviceName() : "";
        // Strips a trailing colon and four digits from the local copy only, so "someid:5555"
        // becomes "someid" in the folder name while the client still gets "someid:5555".
        deviceId = deviceId.replaceAll(":\\d{4}$", "");
        // Folder is "<tempAndroidDevicesDir>/<deviceName> (<shortId>)"; the name part is empty
        // when no device info was found.
        deviceBasePath = Configuration.tempAndroidDevicesDir() + "/" + deviceName + " (" + deviceId + ")";
        outputLogFile = new File(deviceBasePath + "/androidlog.txt");
        // Farm devices get an empty storage path, because nothing is pushed to them over adb.
        deviceExternalStoragePath = (!deviceInfo.isAWSDevice()) ? AndroidUtils.getExternalStoragePath(this.deviceId) : "";
        // dummy is false as written, so the real AndroidClient is chosen.
        if (dummy) {
            androidClient = new DummyAndroidClient(this.deviceId, deviceBasePath, deviceExternalStoragePath);
        } else {
            androidClient = new AndroidClient(this.deviceId, deviceBasePath, deviceExternalStoragePath);
        }
    }

    public AndroidClient getAndroidClient() {
        return androidClient;
    }

    /**
     * Returns true at once when already connected; otherwise it returns whether the device
     * answered, and on success marks the session as the active Android session.
     */
    public boolean start(String cmd, String serverSocketReadyMessage) throws Exception {
        if (connected) return true;
        boolean success = false;
        if (!deviceInfo.isAWSDevice()) {
            // Apps, metadata and extension script must be on the device before the process starts,
            // because the device side reads them from its files folder.
            installAppsIfNotExistOrExistWithDifferentVersion(this.deviceId);
            pushAndroidMetadata();
            pushUserExtensionJS();
            if (!dummy) {
                // A leftover connection from an earlier run is closed first so the new process can
                // take the port.
                boolean pinged = androidClient.pingDevice();
                logger.info("start - pinged check = " + pinged);
                if (pinged) {
                    logger.info("Device is connected. Closing the connection explicitly");
                    androidClient.executeStep("close");
                }
                logger.info("start - cmd = " + cmd);
                // "%20" in the command becomes a space before it is split into tokens; output goes
                // to androidlog.txt, and the call returns null when the ready message never
                // appears.
                this.process = Utils.executeAndLogAndWaitForMessage(Utils.getCommandTokens(cmd.replaceAll("%20"," ")), outputLogFile, null, false, true, serverSocketReadyMessage);
                if (this.process == null) {
                    logger.severe("FATAL!!! - FAILED TO CONNECT TO DEVICE. PLEASE RECONNECT THE DEVICE AND TRY AGAIN");
                    logger.info("check " + outputLogFile.getAbsolutePath() + " for mode details.");
                    return false;
                }
                logger.info("Process started");
                // Reset so that destroyProcess will act on this new process.
                isProcessDestroyed = false;
                // Example: id "abc" gives "adb -s abc forward tcp:L tcp:R" with the configured
                // ports, while "default" omits the -s part.
                String forwardCommand = "default".equals(deviceId) ? ADB_COMMAND + ADB_FORWARD_COMMAND : ADB_COMMAND + DEVICE_PREFIX + deviceId + ADB_FORWARD_COMMAND;
                Utils.executeCommand(Utils.getCommandTokens(forwardCommand));
            }
            // Waits on the local forwarded port, so the forward above must already be in place.
            success = androidClient.waitForDevice(Configuration.getAndroidLocalPort());
            if (success) {
                // Cleared before startPolling, since the loop tests this flag first and would exit
                // at once if it were still true.
                stopPolling = false;
                getSession().setKILL(false);
                startPolling();
            }
        } else {
            // connected stays true while the farm run is being set up; the finally block leaves it
            // equal to the outcome, which is false when an exception escapes.
            connected = true;
            getSession().setKILL(false);
            try {
                success = connectAWSDevice();
            } finally {
                connected = success;
            }
        }
        if (success) {
            logger.info("Connected to device " + this.deviceId);
            getSession().setSendMessageToAndroidViewer(true);
            getSession().setAndroidDeviceId(this.deviceId);
        } else {
            logger.info("Device connect failed");
        }
        // Set again here so the local branch records the outcome as well.
        connected = success;
        deviceInfo.setConnected(success);
        return success;
    }

    /**
     * Compares each installed version with the configured add-on version; any mismatch uninstalls
     * the existing app, if present, and installs the bundled APK. Example: add-on version "X" with
     * "Y" installed triggers a reinstall, while "X" installed leaves the app alone. The app and
     * its test APK are checked separately, so only the one that differs is replaced, and a failed
     * install throws to abort start.
     */
    private void installAppsIfNotExistOrExistWithDifferentVersion(String deviceId) throws Exception {
        String appName = "in.co.torlevia.android";
        String appTestName = appName + ".test";

        String appVersion = AndroidUtils.getApplicationVersion(deviceId, appName);
        String appTestVersion = AndroidUtils.getApplicationVersion(deviceId, appTestName);

        String mobileAddOnVersion = Configuration.getMobileAddonVersion();
        if (!mobileAddOnVersion.equals(appVersion)) {
            if (AndroidUtils.isApplicationExists(deviceId, appName)) {
                AndroidUtils.uninstallApplication(deviceId, appName);
            }
            String apkPath = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getBaseDir(), "android/lib/app-debug.apk"));
            logger.info("Installing " + apkPath);
            boolean success = AndroidUtils.installApplication(deviceId, apkPath);
            if (!success) throw new Exception("Could not install " + apkPath + ", please install it manually.");
        }
        if (!mobileAddOnVersion.equals(appTestVersion)) {
            if (AndroidUtils.isApplicationExists(deviceId, appTestName)) {
                AndroidUtils.uninstallApplication(deviceId, appTestName);
            }
            String apkPath = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getBaseDir(), "android/lib/app-debug-androidTest.apk"));
            logger.info("Installing " + apkPath);
            boolean success = AndroidUtils.installApplication(deviceId, apkPath);
            if (!success) throw new Exception("Could not install " + apkPath + ", please install it manually.");
        }
    }

    /**
     * Writes a test spec for this device, creates an upload and takes its URL and ARN from the
     * JSON reply. It uploads the file, waits until the upload succeeds, schedules a run on the
     * device pool and then polls for the device's ping. The result is true only when a ping
     * arrived within the wait.
     */
    private boolean connectAWSDevice() throws Exception {
        String devicePoolARN = deviceInfo.getDevicePoolARN();
        if (Utils.isBlankOrNull(devicePoolARN))
            throw new Exception("Device Pool ARN is not specified. Please update the android_devices.xml");
        String testSpecName = "aws_devicefarm_testspec_" + this.deviceId + ".yml";
        String testSpecFilePath = Utils.concatPaths(Configuration.tempAndroidDevicesDir(), testSpecName);
        AWSDeviceFarmUtils.updateTestSpec(this.deviceId, testSpecFilePath);
        String testSpecCreateUploadCommand = AWSDeviceFarmUtils.getTestSpecCreateUploadCommand(testSpecName);
        String output = Utils.executeCommand(testSpecCreateUploadCommand);
        // Null here means the command output was not parseable JSON, so no upload URL can be read.
        NativeObject obj = (NativeObject) AWSDeviceFarmUtils.parseJSON(output);
        if (obj == null) {
            logger.info("testSpecCreateUploadCommand output = " + output);
            throw new Exception("Could not obtain pre-signed upload url.");
        }
        String uploadURL = (String) ((NativeObject) obj.get("upload")).get("url");
        String testSpecARN = (String) ((NativeObject) obj.get("upload")).get("arn");
        String testSpecUploadCommand = AWSDeviceFarmUtils.getTestSpecUploadCommand(testSpecFilePath, uploadURL);
        Utils.executeCommand(testSpecUploadCommand);
        waitTillSuccessfullUpload(testSpecARN);
        String scheduleRunCommand = AWSDeviceFarmUtils.getScheduleRunCommand(devicePoolARN, testSpecARN);
        logger.info("scheduleRunCommand = " + scheduleRunCommand);
        Utils.executeCommand(scheduleRunCommand);
        boolean pingReceived = false;
        // Up to 180 checks one second apart, so roughly three minutes before giving up.
        for (int i=0; i<180; i++) {
            pingReceived = SessionState.isPingReceived(getSession().id());
            if (pingReceived) {
                break;
            }
            Utils.sleep(1000);
        }
        // Local file and remote upload are removed only when deleteTestSpec returns true; this
        // happens whether or not the ping came.
        if (AWSDeviceFarmUtils.deleteTestSpec()) {
            Utils.deleteFile(testSpecFilePath);
            Utils.executeCommand(AWSDeviceFarmUtils.getDeleteUploadCommand(testSpecARN));
        }
        return pingReceived;
    }

    /**
     * Polls the upload status up to 5 times, 500 ms apart, and returns on "SUCCEEDED"; otherwise
     * it throws with the last status seen, which is null if no reply could be parsed.
     */
    private void waitTillSuccessfullUpload(String testSpecARN) throws Exception {
        String checkTestSpecUploadStatusCommand = AWSDeviceFarmUtils.getCommandToCheckTestSpecUploadStatus(testSpecARN);
        boolean result = false;
        String status = null;
        for (int i = 0; i < 5; i++) {
            String output = Utils.executeCommand(checkTestSpecUploadStatusCommand);
            NativeObject obj = (NativeObject) AWSDeviceFarmUtils.parseJSON(output);
            if (obj != null) {
                NativeObject uploadObj = (NativeObject) obj.get("upload");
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
     * Writes the configured accessor metadata to metadata.json in the device folder and pushes it
     * into the app's external files folder. Failures are only printed, so start carries on without
     * it.
     */
    private void pushAndroidMetadata() {
        try {
            String metadata = Configuration.getAccessorsAndroidMetadata();
            File metadataFile = new File(Utils.concatPaths(this.deviceBasePath, "metadata.json"));
            Utils.writeFile(metadata.getBytes(), metadataFile, true);
            AndroidUtils.pushFileToAndroidDevice(this.deviceId, metadataFile.getAbsolutePath(), this.deviceExternalStoragePath + "/Android/data/in.co.torlevia.android/files/" + metadataFile.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushed as user_extension_android.js only when the configured file exists locally; errors are
     * printed and ignored.
     */
    private void pushUserExtensionJS() {
        try {
            String userExtensionAndroidJS = Configuration.getUserExtensionAndroidPath();
            if (new File(userExtensionAndroidJS).exists()) {
                AndroidUtils.pushFileToAndroidDevice(this.deviceId, userExtensionAndroidJS, this.deviceExternalStoragePath + "/Android/data/in.co.torlevia.android/files/" + "user_extension_android.js");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flags are cleared and the session kill flag is raised first, so the poll loop and the
     * session stop reacting before the device is closed.
     */
    public void stop() {
        connected = false;
        deviceInfo.setConnected(false);
        getSession().setKILL(true);
        getSession().setInteractiveRun(false);
        SessionState.removePinger(getSession().id());
        if (!deviceInfo.isAWSDevice()) {

            // Daemon timer, so it never keeps the JVM alive; it is scheduled before close so that
            // a hanging close still ends with the process destroyed after killProcessTimeout ms.
            killProcessTimer = new Timer(true);
            killProcessTimer.schedule(new KillProcessMonitor(), killProcessTimeout);

            // When the client is not running, the method returns early and leaves process cleanup
            // to the timer.
            if (!androidClient.isRunning()) {
                return;
            }
            stopPolling = true;
            androidClient.executeStep("close");
            logger.info("Closing Client Socket");
            destroyProcess();
            // Cancelled only after destroyProcess has run, so the monitor's later run has nothing
            // left to do.
            killProcessTimer.cancel();
        }
    }

    /**
     * Timer fallback: destroys the process and stops its own timer when stop has not finished in
     * time.
     */
    class KillProcessMonitor extends TimerTask {

        @Override
        public void run() {
            destroyProcess();
            killProcessTimer.cancel();
        }
    }

    /**
     * Synchronized and guarded by isProcessDestroyed, so stop and the timer thread can both call
     * it and the process is destroyed once.
     */
    private synchronized void destroyProcess() {
        if (isProcessDestroyed || process == null) return;
        process.destroy();
        isProcessDestroyed = true;
        logger.info("Destroying Process");
    }

    public boolean stopPolling() {
        return stopPolling;
    }

    /**
     * Sends an "_mActivateApplication" step with the quoted package name to the device right away.
     * The step is recorded now when the session is recording; otherwise it is kept in
     * currentAppToRecord so recordCurrentApp writes it before the next recorded step.
     */
    public void startApplication(String packageName) {
        Session session = getSession();
        ScriptObject scriptObject = new ScriptObject();
        String event = "_mActivateApplication";
        scriptObject.setEvent(event);
        scriptObject.setValue(new Object[] { "\"" + packageName + "\"", true});
        String step = new SahiFormat(scriptObject).format();
        executeControllerMessage(SahiScript.modifyFunctionNamesInJSON(step));
        // In "java" controller mode the step is recorded in Java syntax, otherwise as the same
        // Sahi step that was sent.
        String stepToRecord = Configuration.getControllerMode().equals("java") ? new JavaFormat(scriptObject, ApplicationType.ANDROID).format() : step;
        if (session.isRecording()) {
            this.currentAppToRecord = null;
            recordStep(stepToRecord);
        } else {
            this.currentAppToRecord = scriptObject;
        }
    }

    public synchronized void recordStep(String step) {
        recordStep(step, null);
    }

    public synchronized void recordStep(String step, String webContext) {
        recordStep(step, webContext, false, null);
    }

    /**
     * Every overload ends here; the pending app activation is written first so it comes before
     * this step in the script.
     */
    public synchronized void recordStep(String step, String webContext, boolean recordAR, String arValue) {
        recordCurrentApp();
        // Java mode goes to the step-wise recorder, where the AR flag and value are not passed on.
        if (Configuration.getControllerMode().equals("java")) {
            getSession().getStepWiseRecorder().record(step, null, null, webContext, "ANDROID", false);
        } else {
            getSession().getRecorder().record(step, null, null, webContext, "ANDROID", false, recordAR, arValue);
        }
    }

    /**
     * Writes the deferred activation step in the current controller mode's format and clears it,
     * so it is written at most once.
     */
    private void recordCurrentApp() {
        if (this.currentAppToRecord != null) {
            if (Configuration.getControllerMode().equals("java")) {
                String currentAppStep = new JavaFormat(this.currentAppToRecord, ApplicationType.ANDROID).format();
                getSession().getStepWiseRecorder().record(currentAppStep, null, null, null, "ANDROID", false);
            } else {
                String currentAppStep = new SahiFormat(this.currentAppToRecord).format();
                getSession().getRecorder().record(currentAppStep, null, null, null, "ANDROID", false);
            }
            this.currentAppToRecord = null;
        }
    }

    /**
     * Looked up on every call from ModeManager by "ANDROID" and the unstripped device id, rather
     * than kept in a field.
     */
    public Session getSession() {
        return ModeManager.getInstance().getSession("ANDROID", this.deviceId);
    }

    /**
     * The session returns either the JSON the poll loop parses or the literal "KILL".
     */
    public String getStepInfoJSON() {
        String json = getSession().getInfoJSON(ApplicationType.ANDROID, null);
        logger.fine(json);
        return json;
    }

    /**
     * Note the argument order: the client takes stepId first, then the step text and type.
     */
    public void executeStep(String origStep, String stepId, String type) throws Exception {
        androidClient.executeStep(stepId, origStep, type);
    }

    /**
     * Drops one trailing semicolon before the client sends it, e.g. "_click(x);" becomes
     * "_click(x)".
     */
    public String executeControllerMessage(String message) {
        if (message.endsWith(";")) {
            message = message.substring(0, message.length() - 1);
        }
        String result = androidClient.executeControllerMessage(message);
        return result;
    }

    private void startPolling() {
        // Polling thread: each pass fetches step info, updates AR state, runs any pending step and
        // then handles a controller message, all in that order.
        new Thread(new Runnable() {
            public void run() {
                while (!stopPolling) {
                    try {
                        String json = getStepInfoJSON();
                        // "KILL" ends the loop even while stopPolling is still false.
                        if ("KILL".equals(json)) {
                            logger.info("KILL received");
                            break;
                        }
                        NativeObject obj = (NativeObject) parseJSON(json);
                        // AR state is refreshed before the step runs, so the step sees the current
                        // AR file.
                        setState(obj);
                        NativeObject stepInfo = (NativeObject) obj.get("stepInfo");
                        if (stepInfo != null) {
                            Object origStep = stepInfo.get("origStep");
                            Object stepId = stepInfo.get("stepId");
                            Object type = stepInfo.get("type");
                            if (origStep != null) {
                                // Runs only when origStep is present; stepId and type are then
                                // read from the same stepInfo.
                                executeStep(origStep.toString(), stepId.toString(), type.toString());
                            }
                            interval = INTERVAL; // Poll quickly while steps are pending
                        } else {
                            interval = IDLE_PING_INTERVAL; // Poll slowly when there is no step to execute
                        }
                        handleControllerMessage(obj, json);
                    } catch (Exception e) {
                        // Any failure in one pass is printed and polling continues after the
                        // sleep.
                        e.printStackTrace();
                    }
                    Utils.sleep(interval);
                }
            }

        }).start();
    }

    /**
     * Stores the AR flags and clears the AR cache when AR is on and the path is non-blank and
     * different from the stored one, or when a refresh is flagged. Example: "a.json" then "a.json"
     * clears once, and a later "b.json" clears again and is stored.
     */
    private void setState(NativeObject obj) {
        isAR = (Boolean) obj.get("isAR");
        isARRefreshed = (Boolean) obj.get("isARRefreshed");
        // This local shadows the field; the field only changes when the cache is cleared.
        String arFilePath = getStringFromJSObject(obj, "arFilePath", false);
        if ((isAR && !Utils.isBlankOrNull(arFilePath) && !arFilePath.equals(this.arFilePath)) || isARRefreshed) {
            this.arFilePath = arFilePath;
            UiObjectNode.clearARCache();
        }
    }

    /**
     * Reads "msgFromC" and does nothing if it is missing, empty or "null". It dispatches on
     * "command", and afterwards, if "returnResult" is set, it queues a "showResult" reply to the
     * controller whose value is the command's result or exception message.
     */
    private void handleControllerMessage(NativeObject obj, String json) {
        NativeObject msg = (NativeObject) obj.get("msgFromC");
        if (msg == null || "".equals(msg.toString()) || "null".equals(msg.toString()))
            return;
        String command = msg.get("command").toString();
        String result = "";
        String toMsg = "";

        try {

            if (command.equals("eval")) {
                // Only the first parsed step of an eval is checked, and only its
                // identifyAndDisplay api is acted on.
                NativeArray jsonArr = (NativeArray) msg.get("jsonValue");
                if (jsonArr != null) {
                    NativeObject jsonObj = (NativeObject) jsonArr.get(0);
                    if (jsonObj != null) {
                        NativeObject step = (NativeObject) jsonObj.get("step");
                        String api = (String) step.get("api");
                        if (api.equals("identifyAndDisplay")) {
                            processIdentifyAndDisplay(step);
                        }
                    }
                }
            } else if (command.equals("assert")) {
                // jsonAccessor arrives as a JSON string and is parsed here; each parsed step is
                // asserted with the same accessor text, "origAccessor" taking precedence when
                // present.
                NativeArray jsonAccessor = (NativeArray) parseJSON((String) msg.get("jsonAccessor"));
                for (int i = 0; i < jsonAccessor.getLength(); i++) {
                    NativeObject jsonAccessorObj = (NativeObject) jsonAccessor.get(i);
                    NativeObject step = (NativeObject) jsonAccessorObj.get("step");
                    String accessor = (String) msg.get("accessor");
                    if (msg.get("origAccessor") != null) accessor = (String) msg.get("origAccessor");
                    doAssert(step, accessor, (String) msg.get("value"));
                }
            } else if (command.equals("setAnchor")) {
                String el = msg.get("value").toString();
                setAnchor(el);
            } else if (command.equals("removeAnchor")) {
                removeAnchor();
            } else if (command.equals("listProperties")) {
            } else if (command.equals("recordStep")) {
                // A missing value or webcontext becomes an empty string rather than null.
                String step = getStringFromJSObject(msg, "value", false);
                String webcontext = getStringFromJSObject(msg, "webcontext", false);
                result = "Appended:\n" + step;
                recordStep(step, webcontext);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error text becomes the result, so a caller that asked for a result still gets a
            // reply.
            result = e.getMessage();
        }
        String returnResult = getStringFromJSObject(msg, "returnResult", false);
        if (!Utils.isBlankOrNull(returnResult)) {
            // The reply carries the original value, the result, the returnResult target and any
            // postCommand; missing value and postCommand are sent as empty strings.
            toMsg = "{\"command\":\"showResult\", " + "\"origvalue\": "+ Utils.quoted(msg.get("value") != null ? msg.get("value").toString() : "") + ", \"value\":" + Utils.quoted(result) + ", " + "\"target\":" + Utils.quoted(returnResult) + ", " + "\"postCommand\":" + Utils.quoted( msg.get("postCommand") != null ? msg.get("postCommand").toString() : "") + "}";
            getSession().setMessageToController(toMsg);
        }


    }

    /**
     * Converts the accessor text to a step, and only for single-argument accessors stores the
     * found element and the original text as the viewer's anchor. Any other case leaves the
     * current anchor unchanged.
     */
    private void setAnchor(String el) {
        String json = SahiScript.convertStepToJSON(el);
        NativeArray jsonArr = (NativeArray) parseJSON(json);
        if (jsonArr != null) {
            NativeObject jsonObj = (NativeObject) jsonArr.get(0);
            if (jsonObj != null) {
                NativeObject step = (NativeObject) jsonObj.get("step");
                NativeAndroidViewer nativeAndroidViewer = NativeAndroidViewer.getInstance(this.deviceId);
                String apiType = (String) step.get("api");
                NativeArray innerArgs = (NativeArray) step.get("args");
                if (innerArgs.size() == 1) {
                    Object identifier = ((NativeArray) step.get("args")).get(0);
                    UiObjectNode element = nativeAndroidViewer.getElementFromIdentifier(apiType, identifier);
                    if (element != null) {
                        nativeAndroidViewer.setAnchorElement(element);
                        nativeAndroidViewer.setAnchorString(el);
                    }
                }
            }
        }
    }

    private void removeAnchor() {
        NativeAndroidViewer nativeAndroidViewer = NativeAndroidViewer.getInstance(this.deviceId);
        nativeAndroidViewer.removeAnchorElement();
    }

    /**
     * A missing key yields "" rather than null; the quoted flag wraps the result with
     * Utils.quoted, and every call here passes false.
     */
    private String getStringFromJSObject(NativeObject msg, String key, boolean quoted) {
        Object val = msg.get(key);
        if (val == null) {
            val = "";
        }
        return quoted ? Utils.quoted(val.toString()) : val.toString();
    }

    /**
     * Looks up the element from the step's first argument and picks the assertion type. A
     * checkable element always gives CHECK; otherwise a Sahi type containing "_select" gives
     * SELECTION, and one containing "_textbox" or "_aMultiAutoCompleteTextView" gives VALUE.
     * Anything else gives TEXT, and the result is queued to the controller.
     */
    private void doAssert(NativeObject step, String accessor, String value) {
        if (step == null) return;
        String api = (String) step.get("api");
        Object identifier = ((NativeArray)step.get("args")).get(0);
        NativeAndroidViewer nativeAndroidViewer = NativeAndroidViewer.getInstance(this.deviceId);
        UiObjectNode el = nativeAndroidViewer.getElementFromIdentifier(api, identifier);
        if (el == null) return;
        String assertType = "TEXT";
        if (el.isCheckable()) {
            assertType = "CHECK";
        } else if (el.getSahiType().indexOf("_select") != -1) {
            assertType = "SELECTION";
        } else if (el.getSahiType().indexOf("_textbox") != -1 || el.getSahiType().indexOf("_aMultiAutoCompleteTextView") != -1) {
            assertType = "VALUE";
        }
        // The "$__...__" tokens are left in place and handed to ControllerUI.modifyMessage with
        // the session before the message is queued.
        String toMsg = "{\"command\":\"$__GETASSERTIONS_AND_SHOWSTEPS__\"," +
                "\"value\":\"$__SAHI_REPLACE_ASSERTIONS__\"," +
                "\"scriptObject\":{\"type\":\"" + assertType + "\",\"value\":" + Utils.quoted(value) + ",\"accessor\":" + Utils.quoted(accessor) + "}," +
                "\"isRecorded\":false}";
        toMsg = ControllerUI.modifyMessage(toMsg, "ANDROID", getSession());
        getSession().setMessageToController(toMsg);
    }
    
    /**
     * Returns false when the text does not parse, the accessor has more than one argument, or no
     * element matches; true once a highlight message is queued.
     */
    public boolean processHighlight(String el) throws Exception {
        boolean processed = false; 
        String json = SahiScript.convertStepToJSON(el);
        NativeArray jsonArr = (NativeArray) parseJSON(json);
        if (jsonArr != null) {
            NativeObject jsonObj = (NativeObject) jsonArr.get(0);
            if (jsonObj != null) {
                NativeObject step = (NativeObject) jsonObj.get("step");
                processed = processHighlight(step);
            }
        }
        return processed;
    }

    private boolean processHighlight(NativeObject step) throws Exception {
        boolean processed = false; 
        NativeAndroidViewer nativeAndroidViewer = NativeAndroidViewer.getInstance(this.deviceId);
        String apiType = (String) step.get("api");
        NativeArray innerArgs = (NativeArray) step.get("args");
        if (innerArgs.size() == 1) {
            Object identifier = ((NativeArray) step.get("args")).get(0);
            UiObjectNode el = nativeAndroidViewer.getElementFromIdentifier(apiType, identifier);
            if (el != null) {
                processHighlight(el);
                processed = true;
            }
        } 
        return processed;
    }
    
    /**
     * Turns [left, top, right, bottom] bounds into [x, y, width, height, 1], e.g. {10, 20, 110,
     * 70} gives [10, 20, 100, 50, 1].
     */
    private void processHighlight(UiObjectNode el) throws Exception {
      if (el != null) {
          int[] bounds = el.getBoundsCoordinates();
          int[] dimensions = new int[]{bounds[0], bounds[1], bounds[2]-bounds[0], bounds[3]-bounds[1], 1};
          processHighlight(dimensions);
      } else {
          throw new Exception("Element not found");
      }
  }

  /**
   * Arrays.toString yields "[10, 20, 100, 50, 1]", which is a valid JSON array; the message goes
   * to the viewer's queue, not the controller's.
   */
  public void processHighlight(final int[] dimensions) {
        String toMsg = "{" +
                "\"command\":\"_highlight\", " +
                "\"dimensions\":" + Arrays.toString(dimensions) +
                "}";
        getSession().setMessageToAndroidViewer(toMsg);
  }

    /**
     * Returns null when the text does not parse, uses the first argument whatever the count, and
     * throws "Element not found" when no element matches.
     */
    public String getPropertyList(String element) throws Exception {
        String json = SahiScript.convertStepToJSON(element);
        NativeArray jsonArr = (NativeArray) parseJSON(json);
        if (jsonArr != null) {
            NativeObject jsonObj = (NativeObject) jsonArr.get(0);
            if (jsonObj != null) {
                NativeObject step = (NativeObject) jsonObj.get("step");
                NativeAndroidViewer nativeAndroidViewer = NativeAndroidViewer.getInstance(this.deviceId);
                String apiType = (String) step.get("api");
                Object identifier = ((NativeArray) step.get("args")).get(0);
                UiObjectNode el = nativeAndroidViewer.getElementFromIdentifier(apiType, identifier);
                return getPropertyList(el);
            }
        }
        return null;
    }

    private String getPropertyList(UiObjectNode el) throws Exception {
        if (el != null) {
            return el.listProperties();
        } else {
            throw new Exception("Element not found");
        }
    }

    /**
     * The step's first argument is itself an accessor step; "_getParent" unwraps one more level
     * and moves to the found element's parent. A found element is shown in the controller and then
     * highlighted; when none is found nothing happens.
     */
    private void processIdentifyAndDisplay(NativeObject step) throws Exception {
        NativeObject args = (NativeObject) ((NativeArray) step.get("args")).get(0);
        String api = (String) args.get("api");

        String type = "";
        Object identifier = null;
        UiObjectNode el = null;

        NativeAndroidViewer nativeAndroidViewer = NativeAndroidViewer.getInstance(this.deviceId);

        if (api.equals("_getParent")) {
            NativeObject args2 = (NativeObject) ((NativeArray) args.get("args")).get(0);
            type = (String) args2.get("api");
            identifier = ((NativeArray) args2.get("args")).get(0);
            el = nativeAndroidViewer.getElementFromIdentifier(type, identifier);
            if (el != null) el = el.getParent();
        } else {
            type = (String) args.get("api");
            identifier = ((NativeArray) args.get("args")).get(0);
            el = nativeAndroidViewer.getElementFromIdentifier(type, identifier);
        }

        if (el == null) return;

        new AndroidViewerUI().showAccessorInController(getSession(), this.deviceId, el);
        processHighlight(el);
    }


    /**
     * Same configured metadata that pushAndroidMetadata writes to the device.
     */
    public String getAllAPIsMetaData() {
        String metadata = Configuration.getAccessorsAndroidMetadata();
        return metadata;

    }

    /**
     * Enters a Rhino context bound to the calling thread, using interpreted mode, and exposes this
     * object and the device's viewer as globals "AndroidDevice" and "NativeAndroidViewer". It then
     * runs the configured JS bundle, and evalMessage and teardownJS need this done first on the
     * same thread.
     */
    public void setupJS() {
        cx = Context.enter();
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        cx.setOptimizationLevel(-1);
        scope = cx.initStandardObjects();
        Object wrappedOutNativeAndroidController = Context.javaToJS(this, scope);
        ScriptableObject.putProperty(scope, "AndroidDevice", wrappedOutNativeAndroidController);

        Object wrappedOutNativeAndroidViewer = Context.javaToJS(NativeAndroidViewer.getInstance(this.deviceId), scope);
        ScriptableObject.putProperty(scope, "NativeAndroidViewer", wrappedOutNativeAndroidViewer);


        androidJS = Configuration.getNativeAndroidConcatJS();
        cx.evaluateString(scope, androidJS, "AndroidDevice.setupJS", 1, null);
    }

    /**
     * Runs in the scope built by setupJS; Rhino errors are rethrown as a plain Exception that
     * keeps only the message.
     */
    public void evalMessage(String message) throws Exception {
        try {
            cx.evaluateString(scope, message, "AndroidDevice.evalMessage", 1, null);
        } catch (RhinoException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Exits only when setupJS entered; clearing cx makes a second call do nothing.
     */
    public void teardownJS() {
        if (cx != null) {
            Context.exit();
            cx = null;
        }
    }

    public String getDeviceId() {
        return deviceId;
    }


    /**
     * Returns the device id unchanged.
     */
    public String getRunningSessionId() {
        return deviceId;
    }


    public HttpResponse viewScreenShot() {
        return androidClient.viewScreenShot();
    }

    public boolean getScreenShotAndUIDump() {
        return androidClient.getScreenShotAndUIDump();
    }

    public String getIPAddress() {
        return deviceIPAddress;
    }

    /**
     * Uses its own short-lived context, separate from the setupJS one, and always exits it in
     * finally. It returns Rhino objects, arrays or primitives, or prints the input and returns
     * null on a parse error.
     */
    private Object parseJSON(String json) {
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

    /**
     * Formats the action as a Sahi step and returns false without running anything if it is blank;
     * otherwise it runs the step through Player and returns true. While recording, it records the
     * step in the controller mode's format and queues a "showSteps" message marked as recorded.
     */
    public boolean performAction(ScriptObject scriptObject) {
        SahiFormat sahiFormat = new SahiFormat(scriptObject);
        String step = sahiFormat.format();
        if (Utils.isBlankOrNull(step)) return false;
        Session session = getSession();
        new Player().executeSnippet(session, step, "ANDROID", "");
        if (session.isRecording()) {
            String stepToRecord = Configuration.getControllerMode().equals("java") ? new JavaFormat(scriptObject, ApplicationType.ANDROID).format() : step;
            if (isAR) {
                // AR recording is requested only when the action has no AR key yet.
                boolean recordAR = Utils.isBlankOrNull(scriptObject.getArKey());
                recordStep(stepToRecord, null, recordAR, scriptObject.getArValue());
            } else {
                recordStep(stepToRecord);
            }
            String toMsg = "{\"command\":\"showSteps\", \"value\":"
                    + Utils.quoted(stepToRecord) + ", \"isRecorded\": true}";
            session.setMessageToController(toMsg);
        }
        return true;
    }

    /**
     * Returns {arKey, arValue} or null. It gives null when there is no AR file, when the file
     * content is "{}", or when the device snippet yields null or "null". Only the first accessor
     * of the element is used in the "_sahi.getARKey(element, content)" snippet run on the device.
     */
    public String[] getARKeyValue(ScriptObject elementScriptObject) {
        if (arFilePath == null || !new File(arFilePath).exists()) return null;
        SahiFormat sahiFormat = new SahiFormat(elementScriptObject);
        String element = sahiFormat.getAccessors().get(0);
        String arContent = getSession().getRecorder().getFileARContent(arFilePath);
        if (arContent.equals("{}")) return null;
        String step = "_sahi.getARKey(" + element + ", " + arContent + ")";
        step = SahiScript.modifyFunctionNames(step);
        Session session = getSession();
        String arKey = new Player().executeSnippet(session, step, "ANDROID", "");
        if (arKey != null && !"null".equals(arKey)) {
            String arValue = session.getRecorder().getARValue(arFilePath, arKey);
            return new String[] {arKey, arValue};
        }
        return null;
    }

    public String getDeviceBasePath() {
        return deviceBasePath;
    }

}
