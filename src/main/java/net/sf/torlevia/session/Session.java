/*
 * Keeps the per-id state of a browser window or device session in a static concurrent registry,
 * through which request handlers share one instance for each id. The session holds the current
 * ScriptRunner, recording state with an optional AR file, and one-shot message slots: a setter
 * stores a message, and the first get returns it and clears it, so a later set overwrites any
 * message still unread. getInfoJSON is the poll answer for a local device, combining the runner's
 * next step, the controller's message and the AR flags. Fields are volatile or atomic so that
 * writes made on one thread are seen by others without locking.
 */
package net.sf.torlevia.session;

import in.co.torlevia.distributed.ScriptInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.record.Recorder;
import net.sf.torlevia.record.StepWiseRecorder;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.rhino.SuiteInfo;
import net.sf.torlevia.util.Utils;

/**
 * The state of one browser window or one device, kept by id.
 * A device's session has the id "<appType>_<deviceId>" (see ModeManager).
 */
public class Session {
    private static final Logger logger = Logger.getLogger(Session.class.getName());
    /**
     * computeIfAbsent on this map makes concurrent getInstance calls for one id share a single
     * session.
     */
    private static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    private final String id;
    private volatile long lastAccessed = System.currentTimeMillis();
    /**
     * Null values are never stored, because setVariable removes the key instead.
     */
    private final Map<String, String> variables = Collections.synchronizedMap(new HashMap<String, String>());

    private volatile boolean kill;
    private volatile boolean singleStep;
    private volatile boolean mobileDeviceStopped;
    private volatile ScriptRunner scriptRunner;
    private volatile SuiteInfo suiteInfo;

    // messages handed out once: a get clears them
    private final AtomicReference<String> messageToController = new AtomicReference<String>();
    /**
     * This is read and cleared by getInfoJSON, so a controller message reaches exactly one poll.
     */
    private final AtomicReference<String> messageFromController = new AtomicReference<String>();
    private final AtomicReference<String> messageToAndroidViewer = new AtomicReference<String>();
    private final AtomicReference<String> messageToIOSViewer = new AtomicReference<String>();
    private volatile boolean sendMessageToAndroidViewer;
    private volatile boolean sendMessageToIOSViewer;

    private volatile String androidDeviceId;
    private volatile String iOSDeviceId;
    private volatile boolean androidWebviewRecording;
    private volatile boolean iOSWebviewRecording;

    private volatile Recorder recorder;
    private volatile StepWiseRecorder stepWiseRecorder;
    private volatile String arFilePath;
    /**
     * This is raised by startRecording when an AR file is given, and getInfoJSON reads and resets
     * it in one step, so only the next poll reports isARRefreshed true.
     */
    private final AtomicBoolean arRefreshed = new AtomicBoolean();

    /**
     * The iOS viewer values are never null, because their setters turn null into "".
     */
    private volatile String iOSViewerScreenshot = "";
    private volatile String iOSViewerSnapshotFile = "";
    private volatile String iOSViewerVisibilityInfo = "";
    private volatile String iOSViewerApplicationStatus = "";
    private volatile String iOSViewerARKeyIndex = "";

    private Session(String id) {
        this.id = id;
    }

    /** The session with this id, made when there is none. */
    public static Session getInstance(String id) {
        return sessions.computeIfAbsent(id, Session::new);
    }

    /** The session with this id; null when there is none. */
    public static Session getExistingInstance(String id) {
        // ConcurrentHashMap rejects null keys, so a null id is answered with null before the
        // lookup.
        return id == null ? null : sessions.get(id);
    }

    public static void removeInstance(String id) {
        // The same null guard applies here, because remove(null) would throw on a
        // ConcurrentHashMap.
        if (id != null) sessions.remove(id);
    }

    public String id() {
        return id;
    }

    public void touch() {
        lastAccessed = System.currentTimeMillis();
    }

    public String getVariable(String name) {
        return variables.get(name);
    }

    /** Sets the variable; null removes it. */
    public void setVariable(String name, String value) {
        if (value == null) variables.remove(name);
        else variables.put(name, value);
    }

    /**
     * What a local device's poll loop reads: "KILL" once the session is killed, else
     * {"stepInfo": next step not yet in progress or null, "msgFromC": the controller's pending message
     * (handed out once) or null, "isAR", "isARRefreshed", "arFilePath"}.
     */
    public String getInfoJSON(ApplicationType appType, String window) {
        // A killed session returns "KILL" before anything is consumed, so a pending message and
        // the refresh flag stay in place.
        if (kill) return "KILL";
        // The volatile field is read once, so a runner swapped in between the null check and
        // getNextStep cannot be mixed in.
        ScriptRunner runner = scriptRunner;
        String stepInfo = runner == null ? null : runner.getNextStep();
        // The message is taken even when it is blank, and a blank message is reported as null.
        String msg = messageFromController.getAndSet(null);
        boolean refreshed = arRefreshed.getAndSet(false);
        String ar = arFilePath;
        // stepInfo and msgFromC are inserted as raw JSON text. For example, with no runner, no
        // message and a just-started AR file x.ar, the result is {"stepInfo": null, "msgFromC":
        // null, "isAR": true, "isARRefreshed": true, "arFilePath": "x.ar"}, with the path quoted.
        return "{\"stepInfo\": " + (stepInfo == null ? "null" : stepInfo)
                + ", \"msgFromC\": " + (Utils.isBlankOrNull(msg) ? "null" : msg)
                + ", \"isAR\": " + isAR()
                + ", \"isARRefreshed\": " + refreshed
                + ", \"arFilePath\": " + Utils.quote(ar == null ? "" : ar) + "}";
    }

    public void setKILL(boolean kill) {
        this.kill = kill;
    }

    public boolean isKILL() {
        return kill;
    }

    /**
     * true: gives the session an interactive runner unless a live runner is there;
     * false: stops an interactive runner at once.
     */
    public synchronized void setInteractiveRun(boolean interactive) {
        // The method is synchronized so that two concurrent calls cannot both see no live runner
        // and each install a new one.
        ScriptRunner runner = scriptRunner;
        if (interactive) {
            if (runner == null || runner.isStopped()) {
                // The new runner gets the session's suiteInfo, which may be null, and
                // setScriptRunner links it to this session.
                setScriptRunner(new ScriptRunner(null, suiteInfo, true));
            }
        } else if (runner != null && runner.isInteractive()) {
            // Only an interactive runner is stopped here, so a playing script keeps running.
            runner.stop();
        }
    }

    public void setSingleStep(boolean singleStep) {
        this.singleStep = singleStep;
    }

    /** Whether a script (not an interactive snippet) is playing on this session. */
    public boolean isPlaying() {
        ScriptRunner runner = scriptRunner;
        return runner != null && !runner.isInteractive() && !runner.isStopped();
    }

    public ScriptRunner getScriptRunner() {
        return scriptRunner;
    }

    public void setScriptRunner(ScriptRunner runner) {
        // The runner is linked to the session before it is published in the volatile field, so a
        // thread that reads the field sees a runner that is already bound.
        if (runner != null) runner.setSession(this);
        this.scriptRunner = runner;
    }

    /** The playing script's info; an empty ScriptInfo (no autoheal file) when none. */
    public ScriptInfo getScriptInfo() {
        ScriptRunner runner = scriptRunner;
        if (runner != null && runner.getScriptInfo() != null) return runner.getScriptInfo();
        // A fresh empty ScriptInfo is returned so that callers never receive null.
        return new ScriptInfo(null);
    }

    public void setSuiteInfo(SuiteInfo suiteInfo) {
        this.suiteInfo = suiteInfo;
    }

    public boolean isAutohealEnabled() {
        SuiteInfo info = suiteInfo;
        ScriptRunner runner = scriptRunner;
        // The session's own SuiteInfo takes precedence over the runner's; with neither one,
        // autoheal is off.
        if (info == null && runner != null) info = runner.getSuiteInfo();
        return info != null && info.isAutohealEnabled();
    }

    /* Recording */

    /**
     * Records into the file (relative paths against the base dir); with an AR file, isAR is on.
     */
    public void startRecording(String file, String arFile) {
        String path = absolute(file);
        // A blank AR file name means recording without AR, so isAR stays false.
        String ar = Utils.isBlankOrNull(arFile) ? null : absolute(arFile);
        // Both recorders write to the same resolved path and AR file, and they replace any
        // recorders that were already set.
        this.recorder = new Recorder(path, ar);
        this.stepWiseRecorder = new StepWiseRecorder(path, ar);
        this.arFilePath = ar;
        // Without an AR file the flag is cleared, so a refresh from an earlier AR recording is not
        // reported.
        this.arRefreshed.set(ar != null);
        logger.info("Session " + id + " recording to " + path + (ar != null ? " with AR file " + ar : ""));
    }

    public void stopRecording() {
        this.recorder = null;
        this.stepWiseRecorder = null;
        // Clearing the path turns isAR off in the next getInfoJSON.
        this.arFilePath = null;
    }

    private static String absolute(String file) {
        // File.isAbsolute follows the platform's rules, and a relative name is joined to
        // Configuration.getBaseDir().
        if (new File(file).isAbsolute()) return file;
        return Utils.concatPaths(Configuration.getBaseDir(), file);
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public StepWiseRecorder getStepWiseRecorder() {
        return stepWiseRecorder;
    }

    public boolean isAR() {
        return arFilePath != null;
    }

    /* Messages */

    public void setMessageToController(String message) {
        messageToController.set(message);
    }

    public String getMessageToController() {
        // The message is handed out once; a second get returns null until it is set again.
        return messageToController.getAndSet(null);
    }

    public void setMessageFromController(String json) {
        // The value must already be JSON text, because getInfoJSON inserts it without quoting.
        messageFromController.set(json);
    }

    public String getMessageToAndroidViewer() {
        return messageToAndroidViewer.getAndSet(null);
    }

    public void setMessageToAndroidViewer(String message) {
        messageToAndroidViewer.set(message);
    }

    public String getMessageToIOSViewer() {
        return messageToIOSViewer.getAndSet(null);
    }

    public void setMessageToIOSViewer(String message) {
        messageToIOSViewer.set(message);
    }

    public void setSendMessageToAndroidViewer(boolean send) {
        this.sendMessageToAndroidViewer = send;
    }

    public void setSendMessageToIOSViewer(boolean send) {
        this.sendMessageToIOSViewer = send;
    }

    /* Device */

    public void setAndroidDeviceId(String deviceId) {
        this.androidDeviceId = deviceId;
    }

    public void setIOSDeviceId(String deviceId) {
        this.iOSDeviceId = deviceId;
    }

    public void setAndroidWebviewRecording(boolean recording) {
        this.androidWebviewRecording = recording;
    }

    public void setIOSWebviewRecording(boolean recording) {
        this.iOSWebviewRecording = recording;
    }

    public boolean mobileDeviceStopped() {
        return mobileDeviceStopped;
    }

    public void setMobileDeviceStopped(boolean stopped) {
        this.mobileDeviceStopped = stopped;
    }

    /* Values of snippets queued while a script plays ("" when unset) */

    public String getIOSViewerScreenshot() {
        return iOSViewerScreenshot;
    }

    public void setIOSViewerScreenshot(String value) {
        // Null is stored as "" so that the getter never returns null.
        this.iOSViewerScreenshot = value == null ? "" : value;
    }

    public String getIOSViewerSnapshotFile() {
        return iOSViewerSnapshotFile;
    }

    public void setIOSViewerSnapshotFile(String value) {
        this.iOSViewerSnapshotFile = value == null ? "" : value;
    }

    public String getIOSViewerVisibilityInfo() {
        return iOSViewerVisibilityInfo;
    }

    public void setIOSViewerVisibilityInfo(String value) {
        this.iOSViewerVisibilityInfo = value == null ? "" : value;
    }

    public String getIOSViewerApplicationStatus() {
        return iOSViewerApplicationStatus;
    }

    public void setIOSViewerApplicationStatus(String value) {
        this.iOSViewerApplicationStatus = value == null ? "" : value;
    }

    public String getIOSViewerARKeyIndex() {
        return iOSViewerARKeyIndex;
    }

    public void setIOSViewerARKeyIndex(String value) {
        this.iOSViewerARKeyIndex = value == null ? "" : value;
    }
}
