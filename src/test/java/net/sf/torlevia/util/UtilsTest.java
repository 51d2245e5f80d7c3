/*
 * Checks two Utils helpers: splitting a command line into process arguments, and starting a
 * process that logs its output to a file, returning it once a marker line appears or null if the
 * process ends first.
 */
package net.sf.torlevia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of Utils that the device support rests on. */
public class UtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void commandTokensSplitOnUnescapedSpacesAndDropGroupingQuotes() {
        // Runs of spaces yield no empty tokens.
        assertArrayEquals(new String[] {"adb", "-s", "emulator-5554", "shell"},
                Utils.getCommandTokens("adb  -s emulator-5554 shell"));
        // A backslash keeps a space inside a token, double quotes group words and are dropped, \"
        // inside quotes gives a literal quote, and "" yields one empty token.
        assertArrayEquals(new String[] {"/a dir/run.sh", "platform=iOS Simulator,name=iPhone 7", "x\"y", ""},
                Utils.getCommandTokens("/a\\ dir/run.sh \"platform=iOS Simulator,name=iPhone 7\" \"x\\\"y\" \"\""));
    }

    @Test
    public void waitForMessageGivesTheProcessOnceTheMessageIsOutAndNullWhenItEndsFirst() throws Exception {
        File log = new File(temp.getRoot(), "logs/out.txt");
        // exec sleep keeps the process alive past the marker, so the returned process can be
        // checked as still running.
        Process p = Utils.executeAndLogAndWaitForMessage(new String[] {"sh", "-c", "echo starting; echo SERVER_READY; exec sleep 30"},
                log, null, false, true, "SERVER_READY");
        try {
            assertNotNull(p);
            assertTrue(p.isAlive());
            assertTrue(Utils.readFileAsString(log).contains("starting"));
        } finally {
            p.destroy();
        }
        // This process only writes to stderr and exits without the marker, so null is expected.
        assertNull(Utils.executeAndLogAndWaitForMessage(new String[] {"sh", "-c", "echo bye >&2"},
                log, null, true, true, "SERVER_READY"));
    }
}
