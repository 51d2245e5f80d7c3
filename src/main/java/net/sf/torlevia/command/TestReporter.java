/*
 * Builds one result line and writes it to the log of the runner playing on the session, or to
 * <logs>/<session id>.log when that runner has no log file or there is no runner.
 */
package net.sf.torlevia.command;

import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

/**
 * Adds a line to the log of the run playing on the session, or to the session's own log
 * (<logs>/<session id>.log) when no run has a log.
 */
public class TestReporter {
    private static final Logger logger = Logger.getLogger(TestReporter.class.getName());

    public void logTestResult(Session session, String message, String type, String debugInfo,
                              String failureMsg, String imageFile) {
        StringBuilder line = new StringBuilder();
        // A blank type becomes INFO, so type "failure", message "Click" and failure "not found"
        // give "[FAILURE] Click : not found".
        line.append("[").append(Utils.isBlankOrNull(type) ? "INFO" : type.toUpperCase()).append("] ");
        line.append(message == null ? "" : message);
        if (!Utils.isBlankOrNull(failureMsg)) line.append(" : ").append(failureMsg);
        if (!Utils.isBlankOrNull(debugInfo)) line.append(" (").append(debugInfo).append(")");
        if (!Utils.isBlankOrNull(imageFile)) line.append(" [image: ").append(imageFile).append("]");
        ScriptRunner runner = session.getScriptRunner();
        String logFile = runner == null ? null : runner.getLogFile();
        if (logFile == null) {
            logFile = Utils.concatPaths(Configuration.getLogsRoot(), session.id() + ".log");
        }
        logger.fine(line.toString());
        // The newline is added only for the file; the logger gets the bare line.
        Utils.writeFile(line.append("\n").toString(), logFile, false);
    }
}
