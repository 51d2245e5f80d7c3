/*
 * Tests the Player's step queue with a simulated device thread per session that polls getStep and
 * answers setStepResult. executeSnippet results come back as the raw value, or as success and
 * value joined by __SAHIDELIMITER__ when the extra flag is true. While a script plays, a snippet
 * is queued and its screenshot value is stored in the session later. Each test kills its session
 * at the end so the device thread stops and the session is left closed.
 */
package net.sf.torlevia.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.RhinoJS;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.NativeObject;

/**
 * A snippet's round trip: executeSnippet queues it, a remote device takes it with Player_getStep and
 * answers with Player_setStepResult.
 */
public class PlayerTest {

    @BeforeClass
    public static void init() {
        Configuration.init(".", "./userdata");
    }

    /**
     * Takes alternating names and values and URL-encodes each value, so a call such as
     * request("a", "x y") gives "a=x+y".
     */
    static HttpRequest request(String... nameValues) {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            if (q.length() > 0) q.append("&");
            q.append(nameValues[i]).append("=").append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        return new HttpRequest(q.toString(), null, null);
    }

    static String body(HttpResponse response) {
        return new String(response.getData(), StandardCharsets.UTF_8);
    }

    /** A remote device: plays each step it takes by answering resultType/value/errorMessage; records the steps. */
    static Thread device(final String sid, final String resultType, final String value, final String error,
                         final List<String> played) {
        // The device gives up after 10 seconds of polling even if no KILL arrives.
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                String step = body(new Player().getStep(request("sahisid", sid)));
                // KILL ends the device, as a killed session tells it to stop.
                if ("KILL".equals(step)) return;
                // An empty step means nothing is queued yet, so the device waits 20 ms and asks
                // again.
                if (step.isEmpty()) {
                    try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                    continue;
                }
                NativeObject obj = (NativeObject) RhinoJS.parseJSON(step);
                // origStep is recorded as received and the stepId is echoed so the player can
                // match the result to its step.
                played.add(obj.get("origStep").toString());
                new Player().setStepResult(request("sahisid", sid, "stepId", obj.get("stepId").toString(),
                        "resultType", resultType, "value", value, "errorMessage", error));
            }
        });
        // As a daemon, a device left polling does not keep the JVM running after the tests.
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void snippetGivesTheDeviceValueInBothForms() {
        Session session = Session.getInstance("IOS_player-test-1");
        // The device thread adds while the test reads, so the list must be safe to share between
        // threads.
        List<String> played = new CopyOnWriteArrayList<String>();
        device(session.id(), "SUCCESS", "42", "", played);
        // Without the flag only the value comes back.
        assertEquals("42", new Player().executeSnippet(session, "_getText(_button(\"A\"))", "IOS", ""));
        assertEquals("true__SAHIDELIMITER__42",
                new Player().executeSnippet(session, "_sahi._getText(_button(\"A\"))", "IOS", "", true));
        // The player added the _sahi. prefix to the inner accessor. The snippet that already had
        // the outer prefix reached the device as the same step.
        assertEquals("_sahi._getText(_sahi._button(\"A\"))", played.get(0));
        assertEquals(played.get(0), played.get(1));
        // Snippets run on an interactive runner that ends once its step is answered.
        assertTrue("the interactive run is over", session.getScriptRunner().isStopped());
        session.setKILL(true);
    }

    @Test
    public void snippetWithoutValueGivesNull() {
        Session session = Session.getInstance("IOS_player-test-2");
        device(session.id(), "INFO", "", "", new CopyOnWriteArrayList<String>());
        // A result with an empty value gives the text "null".
        assertEquals("null", new Player().executeSnippet(session, "_click(_button(\"A\"));", "IOS", ""));
        session.setKILL(true);
    }

    @Test
    public void failedSnippetGivesTheError() {
        Session session = Session.getInstance("IOS_player-test-3");
        device(session.id(), "FAILURE", "", "Element not found", new CopyOnWriteArrayList<String>());
        assertEquals("false__SAHIDELIMITER__Element not found",
                new Player().executeSnippet(session, "_click(_button(\"B\"));", "IOS", "", true));
        // Without the flag, a failure gives null itself, not the error.
        assertNull(new Player().executeSnippet(session, "_click(_button(\"B\"));", "IOS", ""));
        session.setKILL(true);
    }

    @Test
    public void snippetWhileAScriptPlaysIsQueuedAndItsValueStored() throws Exception {
        Session session = Session.getInstance("IOS_player-test-4");
        ScriptRunner script = new ScriptRunner(null, null, false);
        session.setScriptRunner(script);
        assertTrue(session.isPlaying());
        // While a script plays, the snippet is only queued, so the call answers "null" at once and
        // the screenshot stays empty.
        assertEquals("null", new Player().executeSnippet(session, "_sahi.mGetScreenshot()", "IOS", ""));
        assertEquals("", session.getIOSViewerScreenshot());
        device(session.id(), "SUCCESS", "iVBORw0KGgo", "", new CopyOnWriteArrayList<String>());
        // The device starts only now, so the stored screenshot is polled for up to 100 times 20
        // ms.
        for (int i = 0; i < 100 && session.getIOSViewerScreenshot().isEmpty(); i++) Thread.sleep(20);
        assertEquals("iVBORw0KGgo", session.getIOSViewerScreenshot());
        session.setKILL(true);
    }

    @Test
    public void killedSessionAnswersKillAndStopsTheDevice() {
        Session session = Session.getInstance("IOS_player-test-5");
        session.setKILL(true);
        // A killed session answers KILL to getStep and marks the device stopped and the session no
        // longer playing.
        assertEquals("KILL", body(new Player().getStep(request("sahisid", session.id()))));
        assertTrue(session.mobileDeviceStopped());
        assertFalse(session.isPlaying());
        // A snippet on the killed session fails with "Session killed" instead of waiting for a
        // device.
        assertEquals("false__SAHIDELIMITER__Session killed",
                new Player().executeSnippet(session, "_click(_button(\"B\"));", "IOS", "", true));
    }
}
