/*
 * Tests ControllerUI without HTTP, on sessions keyed by application type and mode key. One test
 * sends a controller message and reads the session's info JSON twice: the message is delivered
 * once and the kill flag takes over. The others check modifyMessage, which replaces the
 * placeholder commands of identify and assertion messages with showAccessor and showSteps values
 * built from the script object.
 */
package net.sf.torlevia.command;

import static net.sf.torlevia.command.PlayerTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import in.co.torlevia.mode.ModeManager;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.RhinoJS;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.NativeObject;

public class ControllerUITest {

    @BeforeClass
    public static void init() {
        Configuration.init(".", "./userdata");
    }

    @Test
    public void controllerMessageGoesToTheDeviceOnceThenKill() {
        // Sending to a key with no session yet leaves a session that ModeManager can return
        // afterwards.
        new ControllerUI().sendMessage(request("applicationType", "ANDROID", "modeSessionKey", "cui-test-1",
                "message", "{\"command\":\"removeAnchor\"}"));
        Session session = ModeManager.getInstance().getSession("ANDROID", "cui-test-1");
        // The first read of the info JSON carries the controller message as msgFromC, with no
        // stepInfo and isAR false.
        NativeObject first = (NativeObject) RhinoJS.parseJSON(session.getInfoJSON(ApplicationType.ANDROID, null));
        assertEquals("removeAnchor", ((NativeObject) first.get("msgFromC")).get("command"));
        assertNull(first.get("stepInfo"));
        assertEquals(Boolean.FALSE, first.get("isAR"));
        NativeObject second = (NativeObject) RhinoJS.parseJSON(session.getInfoJSON(ApplicationType.ANDROID, null));
        // The message was handed out once, so the next read has none.
        assertNull(second.get("msgFromC"));
        session.setKILL(true);
        // Once killed, the info answer is the bare word KILL, not JSON.
        assertEquals("KILL", session.getInfoJSON(ApplicationType.ANDROID, null));
    }

    @Test
    public void identifyMessageGetsTheAccessors() {
        ScriptObject scriptObject = new ScriptObject();
        scriptObject.setType("_button");
        // The shorthand holds the argument with its quotes, as it is written in the accessor.
        scriptObject.setShortHand(new Object[]{"\"Login\""});
        Session session = Session.getInstance("ANDROID_cui-test-2");
        NativeObject msg = (NativeObject) RhinoJS.parseJSON(
                ControllerUI.modifyMessage(identifyMessage(scriptObject), "ANDROID", session));
        assertEquals("showAccessor", msg.get("command"));
        NativeObject value = (NativeObject) msg.get("value");
        assertEquals("_button(\"Login\")", value.get("accessors"));
        assertEquals("_button(\"Login\")", value.get("accessor"));

        // With an AR key set, the key replaces the single accessor, while the accessors field
        // stays as shown above.
        scriptObject.setArKey("$login");
        msg = (NativeObject) RhinoJS.parseJSON(
                ControllerUI.modifyMessage(identifyMessage(scriptObject), "ANDROID", session));
        assertEquals("$login", ((NativeObject) msg.get("value")).get("accessor"));
    }

    /** The message AndroidViewerUI.showAccessorInController makes. */
    private static String identifyMessage(ScriptObject scriptObject) {
        // Both placeholders are replaced by modifyMessage, and scriptObject carries the element
        // they are built from.
        return "{\"command\":\"$__FORMATSCRIPT_AND_SHOWACCESSOR__\", \"value\":{\"accessors\": "
                + "\"$__SAHI_REPLACE_ACCESSOR__\", \"accessor\": \"$__SAHI_REPLACE_ARKEY__\", \"value\": \"Login\"}, "
                + "\"scriptObject\":" + scriptObject.toJson() + "}";
    }

    @Test
    public void assertMessageGetsTheAssertionSteps() {
        // A TEXT script object gives an existence assertion and an equality assertion on its text,
        // with the value's inner quotes kept escaped.
        String toMsg = "{\"command\":\"$__GETASSERTIONS_AND_SHOWSTEPS__\",\"value\":\"$__SAHI_REPLACE_ASSERTIONS__\","
                + "\"scriptObject\":{\"type\":\"TEXT\",\"value\":\"Hello \\\"you\\\"\",\"accessor\":\"_textview(\\\"greeting\\\")\"},"
                + "\"isRecorded\":false}";
        Session session = Session.getInstance("ANDROID_cui-test-3");
        NativeObject msg = (NativeObject) RhinoJS.parseJSON(ControllerUI.modifyMessage(toMsg, "ANDROID", session));
        assertEquals("showSteps", msg.get("command"));
        assertEquals("_assertExists(_textview(\"greeting\"));\n"
                + "_assertEqual(\"Hello \\\"you\\\"\", _getText(_textview(\"greeting\")));", msg.get("value"));

        // A CHECK type with value true gives an assertion on the element's checked property
        // instead of its text.
        String check = toMsg.replace("TEXT", "CHECK").replace("Hello \\\"you\\\"", "true");
        msg = (NativeObject) RhinoJS.parseJSON(ControllerUI.modifyMessage(check, "ANDROID", session));
        assertTrue(msg.get("value").toString().endsWith("_assert(_textview(\"greeting\").checked);"));
    }
}
