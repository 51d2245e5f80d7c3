/*
 * Drives a single device over a socket to the loopback address, sending one step string and
 * reading back one result per exchange. Each request goes out through writeStep as one writeUTF
 * string of key__EQUALTO__value pairs joined by __AND__. readResult reads one readUTF reply, which
 * parseResult splits the same way into a StepResult. Most public request methods are synchronized,
 * so a write and its matching read are not interleaved with another thread's on the shared socket.
 * executeStep also reports step progress to the session's script runner, passes log results to the
 * test reporter and feeds element accessors into the autoheal store. waitForDevice must open the
 * socket first; until then writes do nothing and reads return an ERROR result.
 */
package in.co.torlevia.android;

import in.co.torlevia.android.viewer.NativeAndroidViewer;
import in.co.torlevia.distributed.Autoheal;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.mode.ModeManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.logging.Logger;

import net.sf.torlevia.command.TestReporter;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.record.Recorder;
import net.sf.torlevia.report.ResultType;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.AndroidUtils;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;

public class AndroidClient {

    private static final Logger logger = Logger.getLogger("in.co.torlevia.android.AndroidClient");

    private String scriptRunnerSessionId;
    private int stepId = -1;
    /**
     * Set true once a ping succeeds after connecting; isRunning() re-pings and clears it when the
     * device stops answering.
     */
    private boolean isRunning;
    /**
     * The one connection to the device. It is null before waitForDevice and after stop; then
     * writeStep drops its message and readResult returns its ERROR default.
     */
    private Socket client;
    private String deviceId;

    /**
     * Guards the output screenshot and dump files, so viewScreenShot does not build a response
     * while getScreenShotAndUIDump copies a new file over them. It is separate from the instance
     * monitor, so viewing does not wait out a whole device round trip.
     */
    private Object screenshotReplaceLock = new Object();

    /**
     * Output files sit under the device base path. The temp files under the configured temp images
     * directory are the download targets, which are then copied over the outputs.
     */
    private String outputScreenShot;
    private String outputDumpXmlFile;
    private String tempScreenShot;
    private String tempDumpXmlFile;
    private String deviceExternalStoragePath;

    public AndroidClient(String deviceId, String deviceBasePath, String deviceExternalStoragePath) {
        this.deviceId = deviceId;
        initFilePaths(deviceId, deviceBasePath, deviceExternalStoragePath);
    }

    private void initFilePaths(String deviceId, String deviceBasePath,
                               String deviceExternalStoragePath) {
        // Example: base path /x gives /x/androidScreenShot.png and /x/androidUIDump.xml.
        outputScreenShot = deviceBasePath + "/androidScreenShot.png";
        outputDumpXmlFile = deviceBasePath + "/androidUIDump.xml";
        tempScreenShot = Utils.concatPaths(Configuration.getTempImagesDir(),
                "androidScreenShot.png");
        tempDumpXmlFile = Utils.concatPaths(Configuration.getTempImagesDir(),
                "androidUIDump.xml");
        this.deviceExternalStoragePath = deviceExternalStoragePath;
    }

    /**
     * Loops until a socket opens, logging each failed attempt, then pings once over it. The result
     * of that single ping is returned, and only a successful ping marks the client running.
     */
    public boolean waitForDevice(int port) {

        for (; ; ) {
            try {
                // A null host makes Socket connect to the loopback address.
                client = new Socket((String) null, port);
                boolean pinged = pingDevice();
                if (pinged) {
                    setIsRunning(true);
                }
                // A failed ping returns false but leaves the new socket stored in client.
                return pinged;
            } catch (Exception e) {
                logger.info("Server socket not yet ready");
            }
        }
    }

    public Socket getClientSocket() {
        return client;
    }

    public int stepId() {
        return stepId;
    }

    /**
     * Wraps the message in an executeControllerMessage(...) step. Returns the device's return
     * value for INFO or SUCCESS, its error message for any other type, and null if an exception
     * escapes the round trip.
     */
    public synchronized String executeControllerMessage(String s) {

        String retVal = null;
        try {
            String step = "executeControllerMessage(" + s + ")";
            writeStep(step, "INFO", null);
            StepResult result = readResult();
            logger.fine("result.getResultType() = " + result.getResultType()
                    + ", result.getReturnValue() = " + result.getReturnValue()
                    + ", result.getErrorMessage() = " + result.getErrorMessage());
            if ("INFO".equals(result.getResultType()) || "SUCCESS".equals(result.getResultType())) {
                retVal = result.getReturnValue();
            } else {
                retVal = result.getErrorMessage();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns the device's return value only for an INFO result. Any other type, including the
     * ERROR default when no reply is read, yields an empty string.
     */
    public synchronized String getAPIs() {
        String retVal = "";
        try {
            String step = "getAPIs()";
            writeStep(step, "INFO", null);
            StepResult result = readResult();
            if (result.getResultType().equals("INFO")) {
                retVal = result.getReturnValue();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return retVal;
    }

    /**
     * True only when the reply's return value equals PING RECEIVED, ignoring case. With no socket,
     * or when the read fails and the default __NORETURNVALUE__ comes back, the result is false.
     */
    public synchronized boolean pingDevice() {
        String pingResult;
        boolean pinged = false;
        if (client != null) {
            try {
                writeStep("ping()", "INFO", null);
                StepResult result = readResult();
                pingResult = result.getReturnValue();
                pinged = pingResult.equalsIgnoreCase("PING RECEIVED");
                logger.info("pingResult = " + pingResult + ", pinged = " + pinged);
            } catch (Exception e2) {
                logger.info("Device ping failed");
            }
        }
        return pinged;
    }

    /**
     * The reply itself is discarded. The JSON is taken from the session variable
     * webViewPropertiesJSON, which parseResult stores when the reply carries a variable token of
     * that name; otherwise the session's earlier value is returned.
     */
    public synchronized String getWebViewPropertiesJSON() {
        String step = "getWebViewPropertiesJSON()";
        writeStep(step, "INFO", null);
        readResult();
        String json = getSession().getVariable("webViewPropertiesJSON");
        return json;
    }

    public Session getSession() {
        // Looks the session up by ANDROID mode and this device id on every call rather than
        // caching it.
        return ModeManager.getInstance().getSession("ANDROID", deviceId);
    }

    /**
     * These overloads default the step id to -1, the type to INFO and the debug info, autoheal
     * accessor and, where absent, the step JSON to null.
     */
    public void executeStep(String step) {
        executeStep("-1", step);
    }

    public void executeStep(String stepId, String step) {
        executeStep(stepId, step, "INFO");
    }

    public void executeStep(String stepId, String step, String type) {
        executeStep(stepId, step, type, null);
    }

    public void executeStep(String stepId, String step, String type, String stepInfoJSON) {
        executeStep(stepId, step, type, null, stepInfoJSON, null);
    }

    /**
     * Marks the step in progress, sends it and reads one result. A __LOG__ return value is
     * reported through logTestResult, and __CLOSE__ stops the client and skips step completion.
     * Otherwise, with autoheal on, accessors from the result are saved. If the device named a
     * missing element but gave no alternate, the step is re-sent with that accessor and this call
     * returns, leaving completion to the nested call. If both are present, the script step is
     * rewritten to the alternate before it is marked done.
     */
    public synchronized void executeStep(String stepId,
                                         String step,
                                         String type,
                                         String debugInfo,
                                         String stepInfoJSON,
                                         String elNotFoundAccessor_ah) {
        ScriptRunner scriptRunner = getSession().getScriptRunner();
        try {
            // A failure to mark progress is swallowed, so the step is still sent.
            scriptRunner.markStepInProgress(stepId, ResultType.getType(type), -1L);
        } catch (Exception e1) {
        }
        // Passing the missing-element accessor lets writeStep attach its stored autoheal info; on
        // a first attempt it is null.
        writeStep(step, type, debugInfo, elNotFoundAccessor_ah);
        StepResult result = readResult();
        if (result.getResultType().equals("FAILURE")) {
            logger.finest("Failure in step " + stepId + ": failure message is "
                    + result.getErrorMessage());
        } else if (result.getResultType().equals("ERROR")) {
            logger.finest("Error in step " + stepId + ": error message is "
                    + result.getErrorMessage());
        } else if (result.getResultType().equals("SUCCESS")) {
            logger.finest("SUCCESS in step " + stepId);
        }
        // parseResult builds LogParams only when the return value is __LOG__, so getLogParams is
        // non-null here.
        if ("__LOG__".equals(result.getReturnValue())) {
            logTestResult(result.getLogParams());
        }
        if ("__CLOSE__".equals(result.getReturnValue())) {
            stop();
        } else {
            // Single-step mode is cleared after every step that does not close the client.
            getSession().setSingleStep(false);
            try {
                if (getSession().isAutohealEnabled()) {
                    saveElInfoForAutoheal(scriptRunner, result);
                    // Element not found and no alternate known yet: retry with autoheal info
                    if (!Utils.isBlankOrNull(result.getElNotFoundAccessor_ah())
                            && Utils.isBlankOrNull(result.getAlternateElAccessor_ah())) {
                        // The nested call sends the same step again and repeats this check on its
                        // own result.
                        executeStep(stepId, step, type, debugInfo, stepInfoJSON, result
                                .getElNotFoundAccessor_ah());
                        return;
                    } else {
                        updateStep(scriptRunner, result);
                    }
                }
                scriptRunner.markStepDone(stepId, ResultType.getType(result.getResultType()),
                        result.getErrorMessage());
            } catch (Exception e) {
                // Any exception from autoheal handling or from marking the step done records the
                // step as ERROR with the exception text.
                if (scriptRunner != null) scriptRunner.markStepDone(stepId, ResultType.ERROR, e.toString());
            }

        }
    }

    /**
     * Rewrites the script step only when the result carries both the missing accessor and its
     * alternate. The runner's updateStep takes the alternate first, then the accessor it replaces.
     */
    private void updateStep(ScriptRunner scriptRunner, StepResult result) {
        String elNotFoundAccessor_ah = result.getElNotFoundAccessor_ah();
        String alternateElAccessor_ah = result.getAlternateElAccessor_ah();
        if (elNotFoundAccessor_ah != null && alternateElAccessor_ah != null) {
            scriptRunner.updateStep(alternateElAccessor_ah, elNotFoundAccessor_ah);
        }
    }

    /**
     * Looks up stored info for the accessor in the session's autoheal file. It returns null when
     * autoheal is off, no file path is set or the lookup throws, and writeStep then sends
     * NO_AUTOHEALINFO.
     */
    private String getElNotFoundInfo_ah(String elNotFoundAccessor_ah) {
        String elNotFoundInfo_ah = null;
        if (getSession().isAutohealEnabled()) {
            try {
                Session session = getSession();
                if (session != null) {
                    ScriptInfo scriptInfo = session.getScriptInfo();
                    String autohealFilepath = scriptInfo.getAutohealFilepath();
                    if (scriptInfo != null && !Utils.isBlankOrNull(autohealFilepath)) {
                        elNotFoundInfo_ah = Autoheal.getElInfoValue(elNotFoundAccessor_ah,
                                scriptInfo.getAutohealFilepath());
                    }
                }
            } catch (Exception e) {

            }
        }
        return elNotFoundInfo_ah;
    }

    /**
     * Saves the accessor lists only when the device sent both.
     */
    private void saveElInfoForAutoheal(ScriptRunner scriptRunner, StepResult result) {
        String elsAccessors_ah = result.getElsAccessors_ah();
        String elsAccessorsWdAttrs_ah = result.getElsAccessorsWdAttrs_ah();
        if (elsAccessors_ah != null && elsAccessorsWdAttrs_ah != null) {
            Session session = getSession();
            ScriptInfo scriptInfo = session.getScriptInfo();
            String autohealFilepath = scriptInfo.getAutohealFilepath();
            // While recording, the file path is derived from the recorder's directory and relative
            // script path instead of the script info.
            if (session.isRecording()) {
                Recorder recorder = session.getRecorder();
                autohealFilepath = Autoheal.getAutohealFilePath(recorder.getDir(), recorder
                        .getRelFilePath());
            }
            Autoheal.saveElInfo(autohealFilepath, elsAccessors_ah, elsAccessorsWdAttrs_ah);
        }
    }

    /**
     * Clears the running flag before closing the socket, so isRunning() returns false without
     * pinging. Afterwards writes are dropped and reads return the ERROR default until
     * waitForDevice reconnects.
     */
    public void stop() {
        setIsRunning(false);
        closeClientSocket();
        stepId = -1;
    }

    /**
     * Creates a new reporter per call. logParams must be non-null, which holds for results whose
     * return value is __LOG__.
     */
    public void logTestResult(LogParams logParams) {
        TestReporter testReporter = new TestReporter();
        testReporter.logTestResult(getSession(), logParams.getMessage(), logParams.getType(),
                logParams.getDebugInfo(), logParams.getFailureMsg(), logParams.getImageFile());
    }

    /**
     * The short overloads always print stack traces on write failures. The accessor form looks up
     * the stored autoheal info first.
     */
    private void writeStep(String step, String type, String debugInfo) {
        writeStep(step, type, debugInfo, true, null);
    }

    private void writeStep(String step, String type, String debugInfo, String elNotFoundAccessor_ah) {
        writeStep(step, type, debugInfo, true, getElNotFoundInfo_ah(elNotFoundAccessor_ah));
    }

    // Sends key__EQUALTO__value pairs joined by __AND__ to the device
    protected void writeStep(String step, String type, String debugInfo, boolean printTrace,
                             String elNotFoundInfo_ah) {
        // With no socket the step is dropped without notice, and the paired readResult returns its
        // ERROR default.
        if (client == null) return;

        try {
            // Null debug and autoheal info become placeholder words, so every key carries a value
            // on the wire.
            debugInfo = debugInfo == null ? "NO_DEBUGINFO" : debugInfo;
            elNotFoundInfo_ah = elNotFoundInfo_ah == null ? "NO_AUTOHEALINFO" : elNotFoundInfo_ah;
            String stepInfoJSON = SahiScript.convertStepToJSON(step);
            // Example: step _click(x) with type INFO and no extra info gives
            // step__EQUALTO___click(x)__AND__type__EQUALTO__INFO__AND__debugInfo__EQUALTO__NO_DEBUGINFO__AND__stepInfoJSON__EQUALTO__
            // followed by the JSON, then __AND__elNotFoundInfo_ah__EQUALTO__NO_AUTOHEALINFO.
            String str = "step__EQUALTO__" + step + "__AND__type__EQUALTO__" + type
                    + "__AND__debugInfo__EQUALTO__" + debugInfo + "__AND__stepInfoJSON__EQUALTO__"
                    + stepInfoJSON + "__AND__elNotFoundInfo_ah__EQUALTO__" + elNotFoundInfo_ah;
            // writeUTF sends a two-byte length and then modified UTF-8, so the message must encode
            // to at most 65535 bytes. A longer one raises an IOException, which is caught below
            // like any write failure.
            DataOutputStream dos = new DataOutputStream(client.getOutputStream());
            dos.writeUTF(str);
        } catch (IOException e1) {
            if (printTrace) e1.printStackTrace();
        }
    }

    public String getSessionId() {
        return scriptRunnerSessionId;
    }

    public void setIsRunning(boolean b) {
        isRunning = b;
    }

    /**
     * Clears client even when close throws, so later calls see no socket.
     */
    private void closeClientSocket() {
        if (client == null) return;
        try {
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        client = null;
    }

    /**
     * A running client is confirmed by a fresh ping on each call and marked not running if the
     * ping fails. Once false, it stays false without contacting the device until waitForDevice
     * pings successfully.
     */
    public boolean isRunning() {
        if (isRunning) {
            boolean pinged = pingDevice();
            setIsRunning(pinged);
        }
        return isRunning;
    }

    private StepResult readResult() {
        return readResult(true);
    }

    /**
     * Starts from an ERROR result whose message names the device and returns it unchanged when
     * there is no socket or the read fails. readUTF blocks until one length-prefixed reply
     * arrives.
     */
    protected StepResult readResult(boolean printTrace) {
        String resultStr;
        StepResult result = new StepResult(StepResult.RESULTTYPE_ERROR, "__NORETURNVALUE__", "No result from device " + deviceId);
        if (client == null) return result;
        try {
            DataInputStream dis = new DataInputStream(client.getInputStream());
            resultStr = dis.readUTF();
            result = parseResult(resultStr);
        } catch (UnsupportedEncodingException e1) {
            if (printTrace) e1.printStackTrace();
        } catch (IOException e1) {
            if (printTrace) e1.printStackTrace();
        }
        return result;
    }

    /**
     * Splits the reply on __AND__ and each token on its first __EQUALTO__ only, so a value may
     * itself contain __EQUALTO__. Keys match ignoring case, unknown keys are skipped and a
     * repeated key keeps its last value. Example:
     * resultType__EQUALTO__SUCCESS__AND__returnValue__EQUALTO__ok gives type SUCCESS, return value
     * ok and no error message.
     */
    private StepResult parseResult(String resultStr) {
        String[] resultTokens = resultStr.split("__AND__");
        String resultType = null;
        // The return value defaults to __NORETURNVALUE__ when absent, matching readResult's
        // default.
        String returnValue = "__NORETURNVALUE__";
        String errorMessage = null;
        String logMessage = null;
        String logType = null;
        String logDebugInfo = null;
        String logFailureMessage = null;
        String logImageFile = null;
        String elsAccessors_ah = null;
        String elsAccessorsWdAttrs_ah = null;
        String elNotFoundAccessor_ah = null;
        String alternateElAccessor_ah = null;
        LogParams logParams = null;
        for (String resultToken : resultTokens) {
            String[] keyValue = resultToken.split("__EQUALTO__", 2);
            if (keyValue[0].equalsIgnoreCase("resultType")) {
                resultType = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("returnValue")) {
                returnValue = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("errorMessage")) {
                errorMessage = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("variable")) {
                // Variable tokens are applied to the session immediately while parsing, as
                // name=value split at the first equals sign. For example, variable__EQUALTO__a=b=c
                // sets a to b=c.
                String[] arr = keyValue[1].split("=", 2);
                getSession().setVariable(arr[0], arr[1]);
            } else if (keyValue[0].equalsIgnoreCase("logMessage")) {
                logMessage = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("logType")) {
                logType = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("logDebugInfo")) {
                logDebugInfo = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("logFailureMessage")) {
                logFailureMessage = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("logImageFile")) {
                logImageFile = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("elsAccessors_ah")) {
                elsAccessors_ah = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("elsAccessorsWdAttrs_ah")) {
                elsAccessorsWdAttrs_ah = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("elNotFoundAccessor_ah")) {
                elNotFoundAccessor_ah = keyValue[1];
            } else if (keyValue[0].equalsIgnoreCase("alternateElAccessor_ah")) {
                alternateElAccessor_ah = keyValue[1];
            }
        }
        // Log tokens on a reply whose return value is not __LOG__ are ignored.
        if (returnValue.equals("__LOG__")) {
            logParams = new LogParams(logMessage, logType, logDebugInfo, logFailureMessage,
                    logImageFile);
        }
        StepResult result = new StepResult(resultType, returnValue, logParams, errorMessage,
                elsAccessors_ah, elsAccessorsWdAttrs_ah, elNotFoundAccessor_ah,
                alternateElAccessor_ah);
        return result;
    }

    /**
     * Builds the file response under the lock, so it is not created while the output file is being
     * replaced; it does not contact the device.
     */
    public HttpResponse viewScreenShot() {
        HttpFileResponse response;
        synchronized (screenshotReplaceLock) {
            response = new HttpFileResponse(outputScreenShot);
        }
        return response;
    }

    /**
     * Asks the device to write a screenshot and a UI dump, pulls them by device id into the temp
     * files and copies each over its output under the lock. If the device's return value is not
     * true, no screenshot is pulled, and success then depends on the dump pull alone.
     */
    public synchronized boolean getScreenShotAndUIDump() {
        boolean success = false;
        try {
            String deviceScreenShotFile = "deviceScreenShot.png";
            String deviceDumpXmlFile = "deviceUIDump.xml";
            // The old output dump is deleted before the request, so a failed round trip leaves no
            // stale dump behind.
            Utils.deleteFile(outputDumpXmlFile);
            String step = "takeScreenShotAndUIDump('" + deviceScreenShotFile + "', '"
                    + deviceDumpXmlFile + "')";
            writeStep(step, "INFO", null);
            StepResult result = readResult();
            // Only INFO counts as success; the ERROR default from a missing reply does not.
            success = result == null ? false : result.getResultType().equals("INFO");

            if (success) {
                // All four local files are cleared before the pulls, so no screenshot is viewable
                // until the new one is copied in.
                deleteFiles();
                if ("true".equals(result.getReturnValue())) {
                    // Files are pulled from the app's external files directory under the storage
                    // path given at construction.
                    String deviceScreenShotPath = deviceExternalStoragePath
                            + "/Android/data/in.co.torlevia.android/files/" + deviceScreenShotFile;
                    success = AndroidUtils.pullFileFromAndroidDevice(deviceId,
                            deviceScreenShotPath, tempScreenShot);
                    if (success) {
                        synchronized (screenshotReplaceLock) {
                            FileUtils.copyFile(tempScreenShot, outputScreenShot);
                        }
                    } else {
                        logger.info("Failed to pull screenshot");
                    }
                }

                String deviceDumpXmlFilePath = deviceExternalStoragePath
                        + "/Android/data/in.co.torlevia.android/files/" + deviceDumpXmlFile;
                boolean dumpPulled = AndroidUtils.pullFileFromAndroidDevice(deviceId, deviceDumpXmlFilePath,
                        tempDumpXmlFile);
                // A failed screenshot pull still lets the dump be pulled, but the overall result
                // stays false.
                success = success && dumpPulled;
                if (dumpPulled) {
                    synchronized (screenshotReplaceLock) {
                        FileUtils.copyFile(tempDumpXmlFile, outputDumpXmlFile);
                    }
                    // The dump is processed from the output copy after the lock is released.
                    NativeAndroidViewer.getInstance(deviceId).processUiDump(outputDumpXmlFile);
                } else {
                    logger.info("Failed to pull dump xml file");
                }
            } else {
                logger.info("takeScreenShotAndUIDump failed - result = " + result);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            success = false;
        }
        return success;
    }

    private void deleteFiles() {
        Utils.deleteFile(tempScreenShot);
        Utils.deleteFile(tempDumpXmlFile);
        Utils.deleteFile(outputScreenShot);
        Utils.deleteFile(outputDumpXmlFile);
    }

    /**
     * Returns the reply's return value as is, so __NORETURNVALUE__ comes back when the device did
     * not answer.
     */
    public String fetchDeviceIPAddress() {
        writeStep("getDeviceIPAddress()", "INFO", null);
        StepResult result = readResult();
        return result.getReturnValue();
    }
}
