/*
 * Moves steps between callers and devices through the session's ScriptRunner queue. executeSnippet
 * normalises a step, queues it and blocks until the device reports it done, the session is killed
 * or the snippet timeout passes. While a script is already playing, the step is put next in line
 * instead and its later value is stored by valueStorer. Remote devices poll getStep to take their
 * next step and answer through setStepResult, which records ___lastValue___ and marks the step
 * done. run reads a script file, queues every step on a new runner, connects an Android or iOS
 * device, waits for each step in order and returns the log it wrote.
 */
package net.sf.torlevia.command;

import in.co.torlevia.distributed.AndroidManager;
import in.co.torlevia.distributed.IOSManager;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.mode.ModeManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.report.ResultType;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.rhino.SuiteInfo;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

/**
 * Plays steps on devices: single snippets (executeSnippet), whole scripts (run), and the routes a
 * remote device plays its steps through (getStep, setStepResult).
 */
public class Player {
    private static final Logger logger = Logger.getLogger(Player.class.getName());

    /**
     * Session variable holding the last value a device reported; cleared before each snippet and
     * set by setStepResult.
     */
    static final String LAST_VALUE = "___lastValue___";
    /**
     * Separates the success flag from the value or error in withType answers.
     */
    private static final String DELIMITER = "__SAHIDELIMITER__";
    /**
     * Every step queued from this class gets this type.
     */
    private static final String STEP_TYPE = "INFO";

    public String executeSnippet(Session session, String step, String appType, String window) {
        return executeSnippet(session, step, appType, window, false);
    }

    /**
     * Plays the step on the session's device and returns its value ("null" when none; null when the step
     * failed, the session was killed or the wait timed out). withType: "true__SAHIDELIMITER__<value>" on
     * success, else "false__SAHIDELIMITER__<error>". While a script plays on the session the step is queued
     * next and not waited for: the answer is "null" (withType: "true__SAHIDELIMITER__null") and the value is
     * later stored in the session field the call names.
     */
    public String executeSnippet(Session session, String step, String appType, String window, boolean withType) {
        // The normalised text is what gets queued and what valueStorer later inspects.
        String normalised = SahiScript.modifyFunctionNames(step);
        // Cleared so that a value left by an earlier step is not read as this step's value.
        session.setVariable(LAST_VALUE, null);
        // During playback the step is queued next and not waited for; when there is no runner or
        // addStepNext returns null, control falls through to the waiting path below.
        if (session.isPlaying()) {
            ScriptRunner runner = session.getScriptRunner();
            ScriptRunner.Step queued = runner == null ? null
                    : runner.addStepNext(normalised, STEP_TYPE, valueStorer(session, normalised));
            if (queued != null) {
                return withType ? "true" + DELIMITER + "null" : "null";
            }
        }
        ScriptRunner runner = null;
        ScriptRunner.Step queued = null;
        // Retries until a runner accepts the step; setInteractiveRun(true) runs before the runner
        // is read on each pass, and a killed session ends the loop with a failure.
        while (queued == null) {
            if (session.isKILL()) return failure(withType, "Session killed");
            session.setInteractiveRun(true);
            runner = session.getScriptRunner();
            // An interactive runner appends the step; any other runner takes it next, with a
            // storer for its value.
            queued = runner.isInteractive() ? runner.addStep(normalised, STEP_TYPE)
                    : runner.addStepNext(normalised, STEP_TYPE, valueStorer(session, normalised));
        }
        // Blocks for at most player.snippet_timeout, 180000 ms by default.
        boolean done = runner.waitForStep(queued, Configuration.getSnippetTimeout());
        if (!done) {
            String reason = waitFailure(session);
            logger.info(reason + ": " + normalised);
            return failure(withType, reason);
        }
        ResultType type = queued.getResultType();
        String value = queued.getValue() == null ? "null" : queued.getValue();
        // INFO counts as success just like SUCCESS; any other result returns the step's message as
        // a failure.
        if (type == ResultType.SUCCESS || type == ResultType.INFO) {
            return withType ? "true" + DELIMITER + value : value;
        }
        return failure(withType, queued.getMessage());
    }

    /** Why a wait for a step ended before the step was done. */
    private static String waitFailure(Session session) {
        // The kill flag is checked first, so a killed session is never reported as a timeout.
        return session.isKILL() ? "Session killed" : "Timed out waiting for the device";
    }

    private static String failure(boolean withType, String message) {
        // Without withType a failure is null, which differs from the string "null" that a
        // successful step without a value returns.
        return withType ? "false" + DELIMITER + message : null;
    }

    /**
     * Stores a queued step's value, once it succeeded, in the session field its call names.
     */
    private static Consumer<ScriptRunner.Step> valueStorer(final Session session, final String step) {
        return done -> {
            // Failed steps store nothing.
            if (done.getResultType() != ResultType.SUCCESS && done.getResultType() != ResultType.INFO) return;
            String value = done.getValue() == null ? "null" : done.getValue();
            // The first function name found decides the field, and a step that names none of these
            // has its value dropped.
            if (step.contains("mGetScreenshot(")) {
                session.setIOSViewerScreenshot(value);
            } else if (step.contains("iGetSnapshotJSON(")) {
                session.setIOSViewerSnapshotFile(value);
            } else if (step.contains("getVisibilityInfo(")) {
                session.setIOSViewerVisibilityInfo(value);
            } else if (step.contains("startOrActivateApplication(")) {
                session.setIOSViewerApplicationStatus(value);
            } else if (step.contains("getElementIndexForARKey(")) {
                session.setIOSViewerARKeyIndex(value);
            }
        };
    }

    /**
     * A remote device takes its next step: "KILL" when the session is killed (the device then stops),
     * else the step's JSON (now in progress), else "".
     */
    public HttpResponse getStep(HttpRequest request) {
        Session session = deviceSession(request);
        // A killed session marks the device as stopped and hands out no step.
        if (session.isKILL()) {
            session.setMobileDeviceStopped(true);
            return new NoCacheHttpResponse("KILL");
        }
        session.touch();
        ScriptRunner runner = session.getScriptRunner();
        // Taking a step moves it into progress; "" tells the device there is nothing to play.
        String step = runner == null ? null : runner.takeNextStep();
        return new NoCacheHttpResponse(step == null ? "" : step);
    }

    /**
     * A remote device gives a step's result: value (empty = none) becomes ___lastValue___, then the step is done.
     */
    public void setStepResult(HttpRequest request) {
        Session session = deviceSession(request);
        String value = request.getParameter("value");
        // A blank value is stored as null, meaning no value.
        session.setVariable(LAST_VALUE, Utils.isBlankOrNull(value) ? null : value);
        ScriptRunner runner = session.getScriptRunner();
        // Without a runner only ___lastValue___ is updated.
        if (runner != null) {
            runner.markStepDone(request.getParameter("stepId"),
                    ResultType.getType(request.getParameter("resultType")), request.getParameter("errorMessage"));
        }
    }

    private static Session deviceSession(HttpRequest request) {
        String id = request.getParameter("sahisid");
        // sahisid selects a session by id; without it the request's own session is used.
        return Utils.isBlankOrNull(id) ? request.session() : Session.getInstance(id);
    }

    /**
     * Plays a script (one step a line; blank and // lines skipped) on a device: file, applicationType
     * (ANDROID|IOS), deviceId. Answers the run's log.
     */
    public HttpResponse run(HttpRequest request) {
        String file = request.getParameter("file");
        String appType = request.getParameter("applicationType");
        String deviceId = request.getParameter("deviceId");
        // Defaults to ANDROID and upper-cases the value, so "ios" picks the iOS branch.
        appType = appType == null ? "ANDROID" : appType.toUpperCase();

        // A relative file is resolved against the base dir; a missing parameter gives an empty
        // path, which the check below reports.
        String path = file == null ? "" : (new File(file).isAbsolute() ? file : Utils.concatPaths(Configuration.getBaseDir(), file));
        String name = new File(path).getName();
        // The log is named <script name>_<yyyyMMdd_HHmmss_SSS>.log under the logs root.
        String logFile = Utils.concatPaths(Configuration.getLogsRoot(),
                name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".log");
        SuiteInfo suiteInfo = new SuiteInfo(Configuration.isAutohealEnabled());
        ScriptRunner runner = new ScriptRunner(new ScriptInfo(path), suiteInfo, false);
        runner.setLogFile(logFile);
        log(logFile, "Script: " + path + " on " + appType + " " + deviceId);

        // The check comes after the log is set up, so a missing script still returns a log that
        // holds the error.
        if (Utils.isBlankOrNull(file) || !new File(path).exists()) {
            log(logFile, "[ERROR] Script not found: " + path);
            return new NoCacheHttpResponse(Utils.readFileAsString(logFile));
        }
        List<ScriptRunner.Step> steps = new ArrayList<ScriptRunner.Step>();
        // All steps are queued before the device connects; lines are trimmed, and blank lines and
        // // lines are skipped.
        for (String line : Utils.readFileAsString(path).split("\r?\n")) {
            String step = line.trim();
            if (step.isEmpty() || step.startsWith("//")) continue;
            steps.add(runner.addStep(SahiScript.modifyFunctionNames(step), STEP_TYPE));
        }

        Session session = null;
        int failures = 0;
        try {
            String connectedId;
            if ("IOS".equals(appType)) {
                connectedId = new IOSManager(runner).connectDevice(deviceId);
            } else {
                connectedId = new AndroidManager(runner).connectDevice(deviceId);
            }
            // Handing the suite info and runner to the session found for the connected id is what
            // lets that device's getStep calls serve these steps.
            session = ModeManager.getInstance().getSession(appType, connectedId);
            session.setSuiteInfo(suiteInfo);
            session.setScriptRunner(runner);
            for (ScriptRunner.Step step : steps) {
                // Each step gets the full timeout separately, and the steps are awaited in file
                // order.
                boolean done = runner.waitForStep(step, Configuration.getSnippetTimeout());
                if (!done) {
                    log(logFile, "[ERROR] " + step.getOrigStep() + " : " + waitFailure(session));
                    failures++;
                    // A killed session stops the run; a timeout only counts a failure and moves on
                    // to the next step.
                    if (session.isKILL()) break;
                    continue;
                }
                ResultType type = step.getResultType();
                if (type == ResultType.SUCCESS || type == ResultType.INFO) {
                    log(logFile, "[SUCCESS] " + step.getOrigStep());
                } else {
                    failures++;
                    log(logFile, "[FAILURE] " + step.getOrigStep() + " : " + step.getMessage());
                }
            }
        } catch (Exception e) {
            // A connect or other exception counts as one failure and ends the run.
            failures++;
            logger.warning("Run of " + path + " failed: " + e);
            log(logFile, "[ERROR] " + e.getMessage());
        } finally {
            runner.kill();
            // The runner is detached only if the session still holds this one, so a runner set in
            // the meantime is kept.
            if (session != null && session.getScriptRunner() == runner) {
                session.setScriptRunner(null);
            }
        }
        log(logFile, failures == 0 ? "Script passed" : "Script failed: " + failures + " failure(s)");
        return new NoCacheHttpResponse(Utils.readFileAsString(logFile));
    }

    private static void log(String logFile, String line) {
        // Every log line goes through Utils.writeFile with a trailing newline.
        Utils.writeFile(line + "\n", logFile, false);
    }
}
