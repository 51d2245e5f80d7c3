/*
 * Builds the Java-mode statement for one recorded step by reusing the Sahi text from SahiFormat
 * rather than reading the ScriptObject's fields directly. That text goes through
 * SahiScript.convertStepToJSON and is parsed with Rhino into a tree of call nodes, each a
 * NativeObject with an "api" name and an "args" array. statement renders an event call, accessor
 * renders an element accessor with its relations, and join, literal and toJson render the
 * arguments. Every API name loses its leading underscore and is called on "browser".
 */
package net.sf.torlevia.script;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.util.Utils;

/**
 * A {@link ScriptObject} in the Java form of the controller's Java mode: the Sahi step of
 * {@link SahiFormat#format()} rewritten, e.g. {@code browser.button("Login").click();},
 * {@code browser.textbox("user").setValue("x");},
 * {@code browser.button("Login").near(browser.label("User")).click();},
 * {@code browser.mActivateApplication("com.example", true);}. "" when nothing can be formed.
 */
public class JavaFormat {
    private final ScriptObject scriptObject;

    /** The Java form is the same for both application types. */
    public JavaFormat(ScriptObject scriptObject, ApplicationType applicationType) {
        this.scriptObject = scriptObject;
    }

    public String format() {
        String sahi = new SahiFormat(scriptObject).format();
        // SahiFormat returns "" when there is no usable type or event, so no JSON is built.
        if (sahi.length() == 0) return "";
        Object parsed = ScriptObject.parseJSON(SahiScript.convertStepToJSON(sahi));
        if (!(parsed instanceof NativeArray) || ((NativeArray) parsed).getLength() == 0) return "";
        NativeArray steps = (NativeArray) parsed;
        // Only the first parsed step is rendered, and its call tree sits under the "step" key.
        NativeObject step = (NativeObject) get((NativeObject) steps.get(0, steps), "step");
        // SahiFormat ends event steps with ';' and leaves a bare accessor without one, so the
        // ending tells the two apart: "_button(\"Login\")" becomes browser.button("Login") with no
        // ';'.
        boolean isAccessor = !sahi.endsWith(";");
        return isAccessor ? accessor(step) : statement(step) + ";";
    }

    /** An event: on its element when the first argument is one (el.click()), else on the browser. */
    private static String statement(NativeObject call) {
        String name = name(call);
        Object[] args = args(call);
        // _click(_button("Login")) has a call as its first argument, so this gives
        // browser.button("Login").click() and the remaining arguments start at index 1;
        // _mActivateApplication("com.example", true) falls through to
        // browser.mActivateApplication("com.example", true).
        if (args.length > 0 && isCall(args[0])) {
            return accessor((NativeObject) args[0]) + "." + name + "(" + join(args, 1) + ")";
        }
        return "browser." + name + "(" + join(args, 0) + ")";
    }

    /** browser.button("Login") followed by each relation: .near(browser.label("User")). */
    private static String accessor(NativeObject call) {
        StringBuilder identifiers = new StringBuilder();
        StringBuilder relations = new StringBuilder();
        // Call arguments are collected separately and appended after the closing parenthesis, so
        // relations always follow the identifier list wherever they appeared: _button("Login",
        // _near(_label("User"))) gives browser.button("Login").near(browser.label("User")).
        for (Object arg : args(call)) {
            if (isCall(arg)) {
                NativeObject relation = (NativeObject) arg;
                relations.append(".").append(name(relation)).append("(").append(join(args(relation), 0)).append(")");
            } else {
                if (identifiers.length() > 0) identifiers.append(", ");
                identifiers.append(literal(arg));
            }
        }
        return "browser." + name(call) + "(" + identifiers + ")" + relations;
    }

    private static String join(Object[] args, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (sb.length() > 0) sb.append(", ");
            // A nested call such as an anchor is rendered recursively as an accessor, and anything
            // else as a Java literal.
            sb.append(isCall(args[i]) ? accessor((NativeObject) args[i]) : literal(args[i]));
        }
        return sb.toString();
    }

    private static String literal(Object o) {
        if (o instanceof Object[]) {
            Object[] items = (Object[]) o;
            return "new Object[]{" + join(items, 0) + "}";
        }
        // A plain object argument that is not a call is passed as its JSON text inside a quoted
        // Java string.
        if (o instanceof NativeObject) {
            return Utils.quote(toJson(o));
        }
        // Whole numbers from args come out as Integers and print without a fraction, so 3 gives 3
        // and not 3.0.
        return ScriptObject.toJsonValue(o);
    }

    private static boolean isCall(Object o) {
        // A call is only recognised by its "api" property, so an object literal without one stays
        // a literal.
        return o instanceof NativeObject && get((NativeObject) o, "api") != null;
    }

    /** An object literal argument as JSON text. */
    private static String toJson(Object o) {
        if (o instanceof NativeObject) {
            NativeObject obj = (NativeObject) o;
            StringBuilder sb = new StringBuilder("{");
            for (Object id : obj.getIds()) {
                if (sb.length() > 1) sb.append(",");
                sb.append(Utils.quote(id.toString())).append(":").append(toJson(get(obj, id.toString())));
            }
            return sb.append("}").toString();
        }
        if (o instanceof NativeArray || o instanceof Object[]) {
            // A NativeArray is first turned into an Object[] so both array kinds share one loop.
            Object[] items = o instanceof Object[] ? (Object[]) o : (Object[]) ScriptObject.toJava(o);
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < items.length; i++) {
                if (i > 0) sb.append(",");
                sb.append(toJson(items[i]));
            }
            return sb.append("]").toString();
        }
        return ScriptObject.toJsonValue(ScriptObject.toJava(o));
    }

    private static String name(NativeObject call) {
        String api = String.valueOf(get(call, "api"));
        return api.startsWith("_") ? api.substring(1) : api;
    }

    private static Object[] args(NativeObject call) {
        Object args = get(call, "args");
        if (!(args instanceof NativeArray)) return new Object[0];
        NativeArray arr = (NativeArray) args;
        Object[] out = new Object[(int) arr.getLength()];
        for (int i = 0; i < out.length; i++) {
            Object v = arr.get(i, arr);
            // NativeObjects are kept as they are so that isCall can inspect them later, while
            // arrays and numbers are turned into plain Java values.
            out[i] = v instanceof NativeObject ? v : ScriptObject.toJava(v);
        }
        return out;
    }

    private static Object get(NativeObject obj, String key) {
        Object v = ScriptableObject.getProperty(obj, key);
        // Rhino reports a missing property as NOT_FOUND, and this maps it to null so callers can
        // test with ==.
        return v == Scriptable.NOT_FOUND ? null : v;
    }
}
