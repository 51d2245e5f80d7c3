package net.sf.torlevia.script;

import java.util.List;
import java.util.logging.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

import net.sf.torlevia.util.Utils;

/**
 * An element and an action on it, as the viewers describe them.
 * <ul>
 * <li>type: the accessor api(s) of the element, e.g. "_button" (or "_a,_b": the first is used)</li>
 * <li>shortHand: the element's identifiers, an Object[] (or a single item) of strings already in step
 * form (JSON-quoted, e.g. "\"Login\"") and Integers (indexes)</li>
 * <li>anchorString / relationStr: the anchor, e.g. "_label(\"User\")" and "_near(_label(\"User\"))"</li>
 * <li>event: the action api, e.g. "_click", "_setValue", "_mActivateApplication"</li>
 * <li>value: a String or an Object[] of items in step form (e.g. "\"com.example\"" and true); a plain
 * string that is not JSON-quoted is quoted when formatted</li>
 * <li>arKey / arValue: the AR key and value found for the element</li>
 * </ul>
 * {@link #toJson()} writes these fields as a JSON object and {@link #ScriptObject(String)} reads it back.
 */
public class ScriptObject {
    private static final Logger logger = Logger.getLogger(ScriptObject.class.getName());

    private String type;
    private Object shortHand;
    private String anchorString;
    private String relationStr;
    private String event;
    private Object value;
    private String arKey;
    private String arValue;

    public ScriptObject() {
    }

    /** Reads the JSON object that {@link #toJson()} writes; unknown keys are ignored. */
    public ScriptObject(String json) {
        if (json == null || json.trim().length() == 0) return;
        Object parsed = parseJSON(json);
        if (!(parsed instanceof NativeObject)) {
            if (parsed != null) logger.warning("Not a script object: " + json);
            return;
        }
        NativeObject obj = (NativeObject) parsed;
        type = getString(obj, "type");
        shortHand = toJava(getProperty(obj, "shortHand"));
        anchorString = getString(obj, "anchorString");
        relationStr = getString(obj, "relationStr");
        event = getString(obj, "event");
        value = toJava(getProperty(obj, "value"));
        arKey = getString(obj, "arKey");
        arValue = getString(obj, "arValue");
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getShortHand() {
        return shortHand;
    }

    public void setShortHand(Object shortHand) {
        this.shortHand = shortHand;
    }

    public String getAnchorString() {
        return anchorString;
    }

    public void setAnchorString(String anchorString) {
        this.anchorString = anchorString;
    }

    public String getRelationStr() {
        return relationStr;
    }

    public void setRelationStr(String relationStr) {
        this.relationStr = relationStr;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getArKey() {
        return arKey;
    }

    public void setArKey(String arKey) {
        this.arKey = arKey;
    }

    public String getArValue() {
        return arValue;
    }

    public void setArValue(String arValue) {
        this.arValue = arValue;
    }

    /**
     * The fields as a JSON object: {"type", "shortHand", "anchorString", "relationStr", "event", "value",
     * "arKey", "arValue"}; unset fields are null, Object[] values are arrays, short-hand strings keep
     * their quotes (["\"Login\"", 0] is written as ["\"Login\"",0]).
     */
    public String toJson() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"type\":").append(toJsonValue(type));
        sb.append(",\"shortHand\":").append(toJsonValue(shortHand));
        sb.append(",\"anchorString\":").append(toJsonValue(anchorString));
        sb.append(",\"relationStr\":").append(toJsonValue(relationStr));
        sb.append(",\"event\":").append(toJsonValue(event));
        sb.append(",\"value\":").append(toJsonValue(value));
        sb.append(",\"arKey\":").append(toJsonValue(arKey));
        sb.append(",\"arValue\":").append(toJsonValue(arValue));
        return sb.append("}").toString();
    }

    @Override
    public String toString() {
        return toJson();
    }

    static String toJsonValue(Object o) {
        if (o == null) return "null";
        if (o instanceof String) return Utils.quote((String) o);
        if (o instanceof Boolean) return o.toString();
        if (o instanceof Number) return formatNumber((Number) o);
        if (o instanceof Object[]) {
            StringBuilder sb = new StringBuilder("[");
            Object[] arr = (Object[]) o;
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) sb.append(",");
                sb.append(toJsonValue(arr[i]));
            }
            return sb.append("]").toString();
        }
        if (o instanceof List) return toJsonValue(((List<?>) o).toArray());
        return Utils.quote(o.toString());
    }

    /** A whole number without a fraction ("3", not "3.0"); other numbers as Java writes them. */
    static String formatNumber(Number n) {
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);
            }
            return String.valueOf(d);
        }
        return n.toString();
    }

    /** Whether s is exactly one double-quoted string literal, such as "\"Login\"". */
    static boolean isQuoted(String s) {
        if (s == null || s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') return false;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                return i == s.length() - 1;
            }
        }
        return false;
    }

    static Object parseJSON(String json) {
        Context cx = Context.enter();
        try {
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            Scriptable scope = cx.initSafeStandardObjects();
            return new JsonParser(cx, scope).parseValue(json);
        } catch (JsonParser.ParseException e) {
            logger.warning("Bad JSON (" + e.getMessage() + "): " + json);
            return null;
        } finally {
            Context.exit();
        }
    }

    private static Object getProperty(NativeObject obj, String key) {
        Object v = ScriptableObject.getProperty(obj, key);
        return v == Scriptable.NOT_FOUND ? null : v;
    }

    private static String getString(NativeObject obj, String key) {
        Object v = toJava(getProperty(obj, key));
        return v == null ? null : v.toString();
    }

    /** Parsed JSON to plain Java: arrays to Object[], whole numbers to Integer. */
    static Object toJava(Object v) {
        if (v == null || v instanceof org.mozilla.javascript.Undefined) return null;
        if (v instanceof NativeArray) {
            NativeArray arr = (NativeArray) v;
            Object[] out = new Object[(int) arr.getLength()];
            for (int i = 0; i < out.length; i++) {
                out[i] = toJava(arr.get(i, arr));
            }
            return out;
        }
        if (v instanceof Double) {
            double d = (Double) v;
            if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) return (int) d;
            return v;
        }
        if (v instanceof CharSequence) return v.toString();
        return v;
    }
}
