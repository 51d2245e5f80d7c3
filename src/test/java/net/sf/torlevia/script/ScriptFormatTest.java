/*
 * Checks that Sahi step text becomes a JSON array of {"step":{"api","args"}} entries, that bare
 * underscore calls gain a "_sahi." prefix, and that a recorded ScriptObject renders as Sahi and
 * Java script lines. Converted JSON is read back through Rhino's JsonParser, so assertions compare
 * parsed values as well as raw text. ScriptObjects are built by the element helper, then given
 * events, values, anchors and relations before formatting. The round-trip test rebuilds an object
 * from its own toJson output.
 */
package net.sf.torlevia.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.json.JsonParser;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.playback.SahiScript;

public class ScriptFormatTest {

    /**
     * Enters a Rhino context for this thread and leaves it in finally, so a parse error never
     * leaves the context entered. The standard-object scope is where the parser builds its
     * NativeArray and NativeObject results.
     */
    private static Object parse(String json) throws Exception {
        Context cx = Context.enter();
        try {
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            Scriptable scope = cx.initSafeStandardObjects();
            return new JsonParser(cx, scope).parseValue(json);
        } finally {
            Context.exit();
        }
    }

    /**
     * Each array entry wraps its call in a "step" field; this unwraps entry i to the object
     * holding "api" and "args".
     */
    private static NativeObject step(NativeArray steps, int i) {
        return (NativeObject) ((NativeObject) steps.get(i)).get("step");
    }

    /**
     * The varargs array becomes the accessor short hand, so element("_button") gets an empty one.
     */
    private static ScriptObject element(String type, Object... shortHand) {
        ScriptObject so = new ScriptObject();
        so.setType(type);
        so.setShortHand(shortHand);
        return so;
    }

    @Test
    public void convertStepToJSONReadsNestedCalls() throws Exception {
        // The input mixes a nested call, an escaped quote, a number, an array with a single-quoted
        // string and a regex literal. The expected JSON turns single quotes into double quotes and
        // keeps the regex as the string "/x(y)/i".
        String json = SahiScript.convertStepToJSON("_sahi._click(_sahi._button(\"Log\\\"in\", 2, [true, 'a'], /x(y)/i));");
        assertEquals("[{\"step\":{\"api\":\"_click\",\"args\":[{\"api\":\"_button\","
                + "\"args\":[\"Log\\\"in\",2,[true,\"a\"],\"/x(y)/i\"]}]}}]", json);
        NativeArray steps = (NativeArray) parse(json);
        NativeObject click = step(steps, 0);
        assertEquals("_click", click.get("api"));
        NativeObject button = (NativeObject) ((NativeArray) click.get("args")).get(0);
        assertEquals("_button", button.get("api"));
        assertEquals("Log\"in", ((NativeArray) button.get("args")).get(0));
        // The number argument must parse back as an Integer.
        assertEquals(Integer.valueOf(2), ((NativeArray) button.get("args")).get(1));
    }

    @Test
    public void convertStepToJSONSplitsStatements() throws Exception {
        // The ";" inside "a;b" must not end the statement, while the newline-separated call
        // becomes a second step, and the unquoted key in {key: 'v'} still reads as an object
        // field.
        String json = SahiScript.convertStepToJSON("_setValue(_textbox(\"user\"), \"a;b\");\n_assertExists(_label(0), {key: 'v'})");
        NativeArray steps = (NativeArray) parse(json);
        assertEquals(2, steps.size());
        assertEquals("_setValue", step(steps, 0).get("api"));
        assertEquals("a;b", ((NativeArray) step(steps, 0).get("args")).get(1));
        assertEquals("_assertExists", step(steps, 1).get("api"));
        NativeObject obj = (NativeObject) ((NativeArray) step(steps, 1).get("args")).get(1);
        assertEquals("v", obj.get("key"));
        // a step escaped for a JSON string, as AndroidDevice.startApplication sends it
        json = SahiScript.convertStepToJSON("executeControllerMessage(_sahi._mActivateApplication(\\\"com.example\\\", true))");
        assertEquals("[{\"step\":{\"api\":\"executeControllerMessage\",\"args\":[{\"api\":\"_mActivateApplication\","
                + "\"args\":[\"com.example\",true]}]}}]", json);
        // Empty input gives an empty array, not an error.
        assertEquals("[]", SahiScript.convertStepToJSON(""));
    }

    @Test
    public void modifyFunctionNamesIsIdempotent() {
        // Underscore calls inside quoted text ("_x(", '_y(a)', "_b(") must stay untouched, calls
        // already under _sahi. must not be prefixed twice, and getARKey, lacking a leading
        // underscore, is left alone.
        String step = "_click(_button(\"_x(\")); _sahi._setValue(_textbox(0), '_y(a)'); getARKey(_a(1), {\"_b(\": 1})";
        String once = SahiScript.modifyFunctionNames(step);
        assertEquals("_sahi._click(_sahi._button(\"_x(\")); _sahi._setValue(_sahi._textbox(0), '_y(a)'); "
                + "getARKey(_sahi._a(1), {\"_b(\": 1})", once);
        assertEquals(once, SahiScript.modifyFunctionNames(once));
        // The JSON variant also backslash-escapes the double quotes it leaves in place.
        assertEquals("_sahi._mActivateApplication(\\\"com.example\\\", true);",
                SahiScript.modifyFunctionNamesInJSON("_mActivateApplication(\"com.example\", true);"));
    }

    @Test
    public void sahiFormatGivesAccessorsAndSteps() {
        // Only the first type in "_button,_link" shows up, and each short-hand value yields one
        // accessor in order: "Login" then 0.
        ScriptObject so = element("_button,_link", "\"Login\"", 0);
        assertEquals(Arrays.asList("_button(\"Login\")", "_button(0)"), new SahiFormat(so).getAccessors());
        so.setEvent("_click");
        // format wraps the first accessor in the event call.
        assertEquals("_click(_button(\"Login\"));", new SahiFormat(so).format());
        // The Java form drops the underscores, starts from "browser." and chains the event as a
        // method call.
        assertEquals("browser.button(\"Login\").click();", new JavaFormat(so, ApplicationType.ANDROID).format());

        ScriptObject textbox = element("_textbox", "\"user\"");
        textbox.setEvent("_setValue");
        textbox.setValue("x");
        assertEquals("_setValue(_textbox(\"user\"), \"x\");", new SahiFormat(textbox).format());
        assertEquals("browser.textbox(\"user\").setValue(\"x\");", new JavaFormat(textbox, ApplicationType.IOS).format());
        // With no short hand there is no accessor, so format yields an empty string.
        assertEquals("", new SahiFormat(element("_button")).format());
    }

    @Test
    public void sahiFormatAddsTheAnchor() {
        ScriptObject so = element("_button", "\"Login\"", 1);
        so.setAnchorString("_label(\"User\")");
        // Only the relation string reaches the output, as the last argument of every accessor; the
        // Java form turns it into a chained .near(browser.label(...)).
        so.setRelationStr("_near(_label(\"User\"))");
        assertEquals(Arrays.asList("_button(\"Login\", _near(_label(\"User\")))", "_button(1, _near(_label(\"User\")))"),
                new SahiFormat(so).getAccessors());
        so.setEvent("_click");
        assertEquals("_click(_button(\"Login\", _near(_label(\"User\"))));", new SahiFormat(so).format());
        assertEquals("browser.button(\"Login\").near(browser.label(\"User\")).click();",
                new JavaFormat(so, ApplicationType.ANDROID).format());
    }

    @Test
    public void sahiFormatForAnEventWithValues() {
        ScriptObject so = new ScriptObject();
        so.setEvent("_mActivateApplication");
        // Each value becomes one event argument in order; strings carry their own quotes and the
        // boolean prints bare.
        so.setValue(new Object[] {"\"com.example\"", true});
        assertEquals("_mActivateApplication(\"com.example\", true);", new SahiFormat(so).format());
        assertEquals("browser.mActivateApplication(\"com.example\", true);",
                new JavaFormat(so, ApplicationType.IOS).format());
        so.setValue("\"com.example\"");
        assertEquals("_mActivateApplication(\"com.example\");", new SahiFormat(so).format());
        // An object with neither event nor type formats to "".
        assertEquals("", new SahiFormat(new ScriptObject()).format());
    }

    @Test
    public void scriptObjectJsonRoundTrip() {
        // The short hand holds an escaped quote and an int, which the round trip must keep intact.
        ScriptObject so = element("_button", "\"Log\\\"in\"", 0);
        so.setAnchorString("_label(\"User\")");
        so.setRelationStr("_in(_label(\"User\"))");
        so.setEvent("_click");
        so.setArKey("key");
        so.setArValue("val");
        ScriptObject back = new ScriptObject(so.toJson());
        assertEquals(so.toJson(), back.toJson());
        // The 0 must come back as an Integer, not another numeric type.
        assertTrue(((Object[]) back.getShortHand())[1] instanceof Integer);
        assertEquals("key", back.getArKey());
        assertEquals("val", back.getArValue());
        assertEquals("_click(_button(\"Log\\\"in\", _in(_label(\"User\"))));", new SahiFormat(back).format());

        ScriptObject app = new ScriptObject();
        app.setEvent("_mActivateApplication");
        app.setValue(new Object[] {"\"com.example\"", true});
        // Event-only objects with an argument array must also survive toJson and reconstruction.
        assertEquals("_mActivateApplication(\"com.example\", true);", new SahiFormat(new ScriptObject(app.toJson())).format());
    }
}
