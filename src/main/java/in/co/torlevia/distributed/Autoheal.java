/*
 * Stores and reads element attributes for a script in a JSON file, using Rhino's JSON parser and
 * serializer. saveElInfo parses two parallel JSON arrays, merges the accessor-to-attributes pairs
 * into the object read from the file, and rewrites the file. getElInfoValue reads the file and
 * returns one accessor's entry as JSON text. Both methods are synchronized on the class, so within
 * this process one read-modify-write cannot interleave with another. Each enters a Rhino Context
 * and exits it in finally.
 */
package in.co.torlevia.distributed;

import java.io.File;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

/**
 * The autoheal file: a JSON object {accessor: attributes} of the elements a script met,
 * so that a device can find an element again when its accessor no longer matches.
 */
public class Autoheal {
    private static final Logger logger = Logger.getLogger(Autoheal.class.getName());

    public static String getAutohealFilePath(String dir, String relFilePath) {
        // Appends the suffix to the joined path; for example, a script "login.js" gets the file
        // "login.js.autoheal.json" beside it.
        return Utils.concatPaths(dir, relFilePath) + ".autoheal.json";
    }

    /**
     * Merges the elements into the file: the i-th accessor of the first JSON array gets the i-th
     * attributes object of the second.
     */
    public static synchronized void saveElInfo(String file, String elsAccessorsJSONArray,
                                               String elsAccessorsWdAttrsJSONArray) {
        // A blank file name saves nothing and raises no error.
        if (Utils.isBlankOrNull(file)) return;
        Context cx = enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            Object accessors = parse(cx, scope, elsAccessorsJSONArray);
            Object attrs = parse(cx, scope, elsAccessorsWdAttrsJSONArray);
            // If either argument is unparsable or is not an array, the method logs and leaves the
            // file unchanged.
            if (!(accessors instanceof NativeArray) || !(attrs instanceof NativeArray)) {
                logger.warning("Autoheal info not saved: bad JSON arrays");
                return;
            }
            NativeArray accessorsArr = (NativeArray) accessors;
            NativeArray attrsArr = (NativeArray) attrs;
            // A missing, empty or non-object file starts from an empty object, so content that
            // does not parse as an object is replaced by only the new entries.
            NativeObject content = readFile(cx, scope, file);
            // Pairs entries up to the length of the shorter array; for example, 3 accessors and 2
            // attribute objects save the first 2.
            long count = Math.min(accessorsArr.getLength(), attrsArr.getLength());
            for (int i = 0; i < count; i++) {
                Object accessor = accessorsArr.get(i);
                // Null accessors are skipped. A repeated accessor overwrites both the earlier
                // entry in this call and any entry already in the file.
                if (accessor == null) continue;
                ScriptableObject.putProperty(content, accessor.toString(), attrsArr.get(i));
            }
            String json = (String) NativeJSON.stringify(cx, scope, content, null, null);
            Utils.writeFile(json, file, true);
        } finally {
            Context.exit();
        }
    }

    /**
     * The attributes saved for the accessor, as JSON text; null when none.
     */
    public static synchronized String getElInfoValue(String accessor, String file) {
        if (accessor == null || Utils.isBlankOrNull(file)) return null;
        Context cx = enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            NativeObject content = readFile(cx, scope, file);
            Object value = ScriptableObject.getProperty(content, accessor);
            // NOT_FOUND means the key is absent, and null means it is stored as JSON null. Both
            // give a null result.
            if (value == null || value == ScriptableObject.NOT_FOUND) return null;
            return (String) NativeJSON.stringify(cx, scope, value, null, null);
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        // With primitive wrapping off, Java strings and numbers are seen as JavaScript primitives
        // rather than as wrapped Java objects.
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        // Level -1 makes Rhino interpret scripts instead of generating bytecode.
        cx.setOptimizationLevel(-1);
        return cx;
    }

    private static NativeObject readFile(Context cx, ScriptableObject scope, String file) {
        // A missing file reads as "", which the next line treats as no content.
        String text = new File(file).exists() ? Utils.readFileAsString(file) : "";
        Object obj = Utils.isBlankOrNull(text) ? null : parse(cx, scope, text);
        if (obj instanceof NativeObject) return (NativeObject) obj;
        return (NativeObject) cx.newObject(scope);
    }

    private static Object parse(Context cx, ScriptableObject scope, String json) {
        // A null input gives null. A parse error is logged and also gives null, so callers only
        // need to check the type of the result.
        if (json == null) return null;
        try {
            return new JsonParser(cx, scope).parseValue(json);
        } catch (JsonParser.ParseException e) {
            logger.warning("Bad JSON: " + json);
            return null;
        }
    }
}
