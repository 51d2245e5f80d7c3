package net.sf.torlevia.rhino;

import in.co.torlevia.distributed.ScriptInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.sf.torlevia.report.ResultType;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

/**
 * The steps a session plays: those of a script, or the snippet(s) of an interactive run.
 * A device takes the next step not yet in progress, marks it in progress, plays it and marks it done.
 */
public class ScriptRunner {
    private static final Logger logger = Logger.getLogger(ScriptRunner.class.getName());
    private static final AtomicLong stepCounter = new AtomicLong();

    /** One step: what is played and, once done, its result. */
    public static class Step {
        private final String stepId;
        private String origStep;
        private final String type;
        private boolean inProgress;
        private boolean done;
        private ResultType resultType;
        private String message;
        private String value;
        private Consumer<Step> onDone;

        Step(String origStep, String type) {
            this.stepId = String.valueOf(stepCounter.incrementAndGet());
            this.origStep = origStep;
            this.type = type;
        }

        public String getStepId() { return stepId; }
        public synchronized String getOrigStep() { return origStep; }
        public String getType() { return type; }
        public ResultType getResultType() { return resultType; }
        public String getMessage() { return message; }
        /** The session's ___lastValue___ when the step was marked done; null when none. */
        public String getValue() { return value; }

        String toJSON() {
            return "{\"origStep\": " + Utils.quote(origStep) + ", \"stepId\": " + Utils.quote(stepId)
                    + ", \"type\": " + Utils.quote(type) + "}";
        }
    }

    private final List<Step> steps = new ArrayList<Step>();
    private final List<ApplicationTypeManager> managers = new ArrayList<ApplicationTypeManager>();
    private final ScriptInfo scriptInfo;
    private final SuiteInfo suiteInfo;
    private final boolean interactive;
    private volatile boolean stopped;
    private volatile Session session;
    private volatile String logFile;
    private int threadNo = -1;

    /**
     * @param scriptInfo  the script played, or null (interactive run)
     * @param suiteInfo   the run's settings, or null
     * @param interactive an interactive runner stops once its snippets are done
     */
    public ScriptRunner(ScriptInfo scriptInfo, SuiteInfo suiteInfo, boolean interactive) {
        this.scriptInfo = scriptInfo;
        this.suiteInfo = suiteInfo;
        this.interactive = interactive;
    }

    /** Appends a step; returns it, or null when the runner has stopped. */
    public synchronized Step addStep(String origStep, String type) {
        if (stopped) return null;
        Step step = new Step(origStep, type);
        steps.add(step);
        return step;
    }

    /**
     * Queues a step before every step not yet in progress; onDone (may be null) is called once it is done.
     * Returns it, or null when the runner has stopped.
     */
    public synchronized Step addStepNext(String origStep, String type, Consumer<Step> onDone) {
        if (stopped) return null;
        Step step = new Step(origStep, type);
        step.onDone = onDone;
        int i = 0;
        while (i < steps.size() && (steps.get(i).inProgress || steps.get(i).done)) i++;
        steps.add(i, step);
        return step;
    }

    /** The first step not yet in progress, as JSON {"origStep","stepId","type"}; null when none. */
    public synchronized String getNextStep() {
        Step step = findNext();
        return step == null ? null : step.toJSON();
    }

    /** Like getNextStep, and marks the step in progress. */
    public synchronized String takeNextStep() {
        Step step = findNext();
        if (step == null) return null;
        step.inProgress = true;
        return step.toJSON();
    }

    private Step findNext() {
        if (stopped) return null;
        for (Step step : steps) {
            if (!step.inProgress && !step.done) return step;
        }
        return null;
    }

    private Step find(String stepId) {
        for (Step step : steps) {
            if (step.stepId.equals(stepId)) return step;
        }
        return null;
    }

    public synchronized void markStepInProgress(String stepId, ResultType type, long time) {
        Step step = find(stepId);
        if (step != null) step.inProgress = true;
    }

    /**
     * Records the step's result, with the session's ___lastValue___ as its value, and wakes the waiters.
     * An interactive runner stops once all its steps are done.
     */
    public void markStepDone(String stepId, ResultType type, String message) {
        Step step;
        synchronized (this) {
            step = find(stepId);
            if (step == null || step.done) return;
            Session s = session;
            step.value = s == null ? null : s.getVariable("___lastValue___");
            step.resultType = type;
            step.message = message;
            step.inProgress = true;
            step.done = true;
            if (interactive) {
                boolean allDone = true;
                for (Step st : steps) allDone &= st.done;
                if (allDone) stopped = true;
            }
            notifyAll();
        }
        if (step.onDone != null) {
            try {
                step.onDone.accept(step);
            } catch (Exception e) {
                logger.warning("Step callback failed: " + e);
            }
        }
    }

    /**
     * Waits until the step is done, the runner stops, the session is killed, or timeoutMs pass.
     * Returns whether the step is done.
     */
    public boolean waitForStep(Step step, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (!step.done && !stopped) {
                Session s = session;
                if (s != null && s.isKILL()) break;
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                try {
                    wait(Math.min(left, 100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return step.done;
        }
    }

    /**
     * Puts the alternate accessor in place of the lost one in the steps still to play and in the script file.
     */
    public void updateStep(String alternateAccessor, String lostAccessor) {
        if (Utils.isBlankOrNull(alternateAccessor) || Utils.isBlankOrNull(lostAccessor)) return;
        synchronized (this) {
            for (Step step : steps) {
                if (!step.inProgress && !step.done) {
                    synchronized (step) {
                        step.origStep = step.origStep.replace(lostAccessor, alternateAccessor);
                    }
                }
            }
        }
        String path = scriptInfo == null ? null : scriptInfo.getScriptPath();
        if (path != null && new File(path).exists()) {
            String content = Utils.readFileAsString(path);
            if (content.contains(lostAccessor)) {
                Utils.writeFile(content.replace(lostAccessor, alternateAccessor), path, true);
                logger.info("Autoheal: " + lostAccessor + " -> " + alternateAccessor + " in " + path);
            }
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    public boolean isInteractive() {
        return interactive;
    }

    /** The thread slot of the script's devices; -1: any free one. */
    public int getThreadNo() {
        return threadNo;
    }

    public void addApplicationTypeManager(ApplicationTypeManager manager) {
        synchronized (managers) {
            managers.add(manager);
        }
    }

    /** Stops the runner and kills every manager of the script. */
    public void kill() {
        stop();
        List<ApplicationTypeManager> toKill;
        synchronized (managers) {
            toKill = new ArrayList<ApplicationTypeManager>(managers);
            managers.clear();
        }
        for (ApplicationTypeManager manager : toKill) {
            try {
                manager.kill();
            } catch (Exception e) {
                logger.warning("Kill failed: " + e);
            }
        }
    }

    public SuiteInfo getSuiteInfo() {
        return suiteInfo;
    }

    public ScriptInfo getScriptInfo() {
        return scriptInfo;
    }

    /** The session whose device plays the steps (its ___lastValue___ is a step's value). */
    public void setSession(Session session) {
        this.session = session;
    }

    /** The run's log file, where TestReporter adds its lines; null when none. */
    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }
}
