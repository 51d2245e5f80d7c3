/*
 * Parses JSON text into Rhino values. Each call enters and leaves its own Context. All calls share
 * one scope, which is built once, under a lock, on the first call.
 */
package net.sf.torlevia.util;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

public class RhinoJS {
    private static ScriptableObject scope;

    /** The JSON as Rhino objects (NativeObject, NativeArray, String, Integer, Double, Boolean); null on bad JSON. */
    public static Object parseJSON(String json) {
        if (json == null) return null;
        Context cx = Context.enter();
        try {
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            // Level -1 makes Rhino interpret code and not compile it to classes.
            cx.setOptimizationLevel(-1);
            return new JsonParser(cx, getScope(cx)).parseValue(json);
        } catch (JsonParser.ParseException | RuntimeException e) {
            return null;
        } finally {
            Context.exit();
        }
    }

    private static synchronized ScriptableObject getScope(Context cx) {
        // The scope is made on the first call with that call's Context and is then reused by all
        // later calls, on any thread.
        if (scope == null) scope = cx.initStandardObjects();
        return scope;
    }
}
