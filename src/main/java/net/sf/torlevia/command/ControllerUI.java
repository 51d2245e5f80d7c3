/*
 * Endpoints for the controller side of a device session, chosen by the applicationType and
 * modeSessionKey parameters: they pass messages both ways and start or stop recording.
 * modifyMessage is a static helper that fills placeholder tokens in a JSON message. It parses the
 * message and reads its scriptObject. Depending on which tokens the message holds, it puts in the
 * formatted accessors, the AR key or the assertion steps, in Sahi or Java form as controller.mode
 * says. Replacement text is escaped so that it fits inside the JSON string literal it lands in.
 */
package net.sf.torlevia.command;

import in.co.torlevia.mode.ModeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.script.JavaFormat;
import net.sf.torlevia.script.SahiFormat;
import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

/**
 * The controller's side of a device session (named by applicationType and modeSessionKey):
 * messages both ways and recording.
 */
public class ControllerUI {
    private static final Logger logger = Logger.getLogger(ControllerUI.class.getName());

    /**
     * All placeholder tokens start with "$__", which modifyMessage uses as a quick test before
     * parsing.
     */
    private static final String FORMATSCRIPT_AND_SHOWACCESSOR = "$__FORMATSCRIPT_AND_SHOWACCESSOR__";
    private static final String REPLACE_ACCESSOR = "$__SAHI_REPLACE_ACCESSOR__";
    private static final String REPLACE_ARKEY = "$__SAHI_REPLACE_ARKEY__";
    private static final String GETASSERTIONS_AND_SHOWSTEPS = "$__GETASSERTIONS_AND_SHOWSTEPS__";
    private static final String REPLACE_ASSERTIONS = "$__SAHI_REPLACE_ASSERTIONS__";

    /**
     * Session id to application type; a concurrent map, because request threads may add entries at
     * the same time.
     */
    private static final Map<String, String> activeSessions = new ConcurrentHashMap<String, String>();

    public Session getSessionForApplicationType(HttpRequest request) {
        return ModeManager.getInstance().getSession(request.getParameter("applicationType"),
                request.getParameter("modeSessionKey"));
    }

    /**
     * Same lookup using the second parameter pair, for a request that names a second session.
     */
    public Session getSessionForApplicationType2(HttpRequest request) {
        return ModeManager.getInstance().getSession(request.getParameter("applicationType2"),
                request.getParameter("modeSessionKey2"));
    }

    /** Keeps the message (a JSON object) that the device gets once as msgFromC; other text is dropped. */
    public void sendMessage(HttpRequest request) {
        String message = request.getParameter("message");
        // A null message is parsed as "", and only a result that is a NativeObject is kept;
        // arrays, plain values and unparsable text are logged and dropped.
        if (!(RhinoJS.parseJSON(message == null ? "" : message) instanceof NativeObject)) {
            logger.warning("Message to the device is not a JSON object, dropped: " + message);
            return;
        }
        getSessionForApplicationType(request).setMessageFromController(message);
    }

    /** Returns and clears the message the device side left; "" when none. */
    public HttpResponse getMessageToController(HttpRequest request) {
        String message = getSessionForApplicationType(request).getMessageToController();
        // NoCache keeps polled answers from being cached; a missing message is sent as an empty
        // body.
        return new NoCacheHttpResponse(message == null ? "" : message);
    }

    public void startRecording(HttpRequest request) {
        getSessionForApplicationType(request).startRecording(request.getParameter("file"),
                request.getParameter("arFile"));
    }

    public void stopRecording(HttpRequest request) {
        getSessionForApplicationType(request).stopRecording();
    }

    public static void addSessionToActiveSessions(Session session, String appType) {
        // Keyed by session id, so a later call for the same session replaces its application type.
        activeSessions.put(session.id(), appType);
    }

    /**
     * Fills the placeholders of a message for the controller from its scriptObject, in Sahi or Java form
     * after the controller mode: the accessor commands become "showAccessor" (with the accessors and the
     * AR key or first accessor), the assertion commands "showSteps" (with the assertion steps).
     */
    public static String modifyMessage(String msg, String appType, Session session) {
        // Null, or text without "$__", has no placeholder and is returned unchanged without
        // parsing.
        if (msg == null || msg.indexOf("$__") == -1) return msg;
        Object parsed = RhinoJS.parseJSON(msg);
        Object so = parsed instanceof NativeObject ? ((NativeObject) parsed).get("scriptObject") : null;
        // Without a scriptObject object the placeholders are left as they are.
        if (!(so instanceof NativeObject)) {
            logger.warning("No scriptObject in message: " + msg);
            return msg;
        }
        NativeObject scriptObj = (NativeObject) so;
        // Any mode other than exactly "java" produces Sahi output.
        boolean javaMode = "java".equals(Configuration.getControllerMode());
        String result = msg;
        if (msg.contains(FORMATSCRIPT_AND_SHOWACCESSOR) || msg.contains(REPLACE_ACCESSOR)
                || msg.contains(REPLACE_ARKEY)) {
            // ScriptObject is built from JSON text, so the parsed object is stringified again.
            ScriptObject scriptObject = new ScriptObject(stringify(scriptObj));
            List<String> accessors = new ArrayList<String>();
            if (javaMode) {
                // Java form gives one formatted string; the type is upper-cased to match the enum
                // constant, and an unknown name makes valueOf throw IllegalArgumentException.
                accessors.add(new JavaFormat(scriptObject, ApplicationType.valueOf(appType.toUpperCase())).format());
            } else {
                accessors.addAll(new SahiFormat(scriptObject).getAccessors());
            }
            String arKey = scriptObject.getArKey();
            // A blank AR key falls back to the first accessor, or "" when there is none.
            if (Utils.isBlankOrNull(arKey)) arKey = accessors.isEmpty() ? "" : accessors.get(0);
            // Token presence is tested on the original msg, while the replacements build up in
            // result; the accessors are joined by newlines before escaping.
            result = result.replace(FORMATSCRIPT_AND_SHOWACCESSOR, "showAccessor")
                    .replace(REPLACE_ACCESSOR, escape(String.join("\n", accessors)))
                    .replace(REPLACE_ARKEY, escape(arKey));
        }
        if (msg.contains(GETASSERTIONS_AND_SHOWSTEPS) || msg.contains(REPLACE_ASSERTIONS)) {
            // Missing fields become "" through str rather than "null".
            String assertions = getAssertions(str(scriptObj.get("type")), str(scriptObj.get("value")),
                    str(scriptObj.get("accessor")), javaMode);
            result = result.replace(GETASSERTIONS_AND_SHOWSTEPS, "showSteps")
                    .replace(REPLACE_ASSERTIONS, escape(assertions));
        }
        return result;
    }

    /** The assertion steps for an element: it exists, and its text/value/checked state/selection. */
    private static String getAssertions(String type, String value, String accessor, boolean javaMode) {
        List<String> lines = new ArrayList<String>();
        String v = Utils.quote(value);
        if (javaMode) {
            String acc = toJavaAccessor(accessor);
            // Both modes emit an existence check and then one state check chosen by type; an
            // unknown or missing type compares the text. For type VALUE and accessor _textbox("q")
            // in Java mode the lines are assertTrue(browser.textbox("q").exists()); and
            // assertEquals(<quoted value>, browser.textbox("q").getValue());.
            lines.add("assertTrue(" + acc + ".exists());");
            if ("CHECK".equals(type)) {
                // Only the exact value "true" asserts checked; any other value asserts unchecked.
                lines.add(("true".equals(value) ? "assertTrue(" : "assertFalse(") + acc + ".checked());");
            } else if ("SELECTION".equals(type)) {
                lines.add("assertEquals(" + v + ", " + acc + ".getSelectedText());");
            } else if ("VALUE".equals(type)) {
                lines.add("assertEquals(" + v + ", " + acc + ".getValue());");
            } else {
                lines.add("assertEquals(" + v + ", " + acc + ".getText());");
            }
        } else {
            String acc = accessor;
            lines.add("_assertExists(" + acc + ");");
            if ("CHECK".equals(type)) {
                // The Sahi branch follows the same rule: "true" gives _assert, and anything else
                // gives _assertNotTrue.
                lines.add(("true".equals(value) ? "_assert(" : "_assertNotTrue(") + acc + ".checked);");
            } else if ("SELECTION".equals(type)) {
                lines.add("_assertEqual(" + v + ", _getSelectedText(" + acc + "));");
            } else if ("VALUE".equals(type)) {
                lines.add("_assertEqual(" + v + ", _getValue(" + acc + "));");
            } else {
                lines.add("_assertEqual(" + v + ", _getText(" + acc + "));");
            }
        }
        return String.join("\n", lines);
    }

    /** A Sahi accessor in Java form: `_button("A")` -> `browser.button("A")`; others as they are. */
    private static String toJavaAccessor(String accessor) {
        // "_sahi." prefixes are removed first, so "_sahi._button(" is rewritten like "_button(".
        String acc = accessor.replace("_sahi.", "");
        // An underscore call at the start or after a character that is not a word character, $ or
        // dot becomes browser.<name>(, so x = _textbox("q") gives x = browser.textbox("q") but
        // a._b( is left unchanged.
        return acc.replaceAll("(^|[^\\w$.])_(\\w+)\\(", "$1browser.$2(");
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /** The text as it goes inside a JSON string (without the quotes). */
    private static String escape(String s) {
        String quoted = Utils.quote(s);
        // Drops the first and last characters of Utils.quote's result, which are the quotes it
        // adds around the text.
        return quoted.substring(1, quoted.length() - 1);
    }

    private static String stringify(NativeObject obj) {
        // Enter and exit are paired in finally so the thread's Rhino Context is always released.
        Context cx = Context.enter();
        try {
            // With primitive wrapping off, Java strings and numbers stringify as JSON primitives;
            // optimisation level -1 runs interpreted.
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            cx.setOptimizationLevel(-1);
            ScriptableObject scope = cx.initStandardObjects();
            // With no replacer and no indent, the output is compact JSON.
            return (String) NativeJSON.stringify(cx, scope, obj, null, null);
        } finally {
            Context.exit();
        }
    }
}
