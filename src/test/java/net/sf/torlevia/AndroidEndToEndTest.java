/*
 * Drives the Android viewer and controller through HTTP commands to the running server against
 * device emulator-5554. The commands cover connecting, taking screenshots and UI dumps,
 * identifying elements, recording clicks and playing back scripts. Most tests call connect first
 * and then refresh the screen, because identify, click and highlight work on the last UI dump
 * taken. Controller messages travel between the controller session
 * (applicationType/modeSessionKey) and the viewer session (applicationType2/modeSessionKey2). The
 * last test breaks the device socket and then reconnects so the device stays usable afterwards.
 */
package net.sf.torlevia;

import static net.sf.torlevia.ProxyTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import in.co.torlevia.android.AndroidClient;
import in.co.torlevia.distributed.AndroidManager;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/** Connecting, viewing, identifying, recording and playing back on Android, through the running server and the adb stand-in's emulator-5554. */
public class AndroidEndToEndTest {

    /**
     * Viewer commands name both the device and the controller session that receives identified
     * accessors.
     */
    private static final String DEVICE = "deviceId=emulator-5554";
    private static final String VIEWER = DEVICE + "&applicationType2=ANDROID&modeSessionKey2=emulator-5554";
    private static final String CONTROLLER = "applicationType=ANDROID&modeSessionKey=emulator-5554";

    @BeforeClass
    public static void startServer() throws Exception {
        Proxy.start(".", "./userdata");
        ProxyTest.resetStandInState("android");
    }

    /**
     * Starts a native session for the app package and answers "200 true" on success.
     */
    private static String connect() throws Exception {
        return get("AndroidViewerUI_startNativeSession?" + DEVICE + "&packageName=com.example.login");
    }

    /**
     * The Charset overload of URLEncoder.encode needs no checked exception handling, so the helper
     * can be used in expressions.
     */
    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        assertEquals("200 true", connect());
        assertEquals("200 true", get("AndroidViewerUI_isConnected?" + DEVICE));
        assertEquals("200 [\"emulator-5554\"]", get("AndroidViewerUI_getConnectedDevices"));
        assertTrue(get("AndroidViewerUI_getInstalledPackagesInDevice?" + DEVICE).contains("\"com.example.login\""));
        get("AndroidViewerUI_stopNativeSession?" + DEVICE);
        // After stopNativeSession the device reports as disconnected.
        assertEquals("200 false", get("AndroidViewerUI_isConnected?" + DEVICE));

        // a device whose add-on differs, with no add-on apk to install
        File other = new File(Configuration.getAbsoluteUserPath("temp/stubs/android/emulator-5556"));
        Utils.writeFile("in.co.torlevia.android 0.9\nin.co.torlevia.android.test 0.9\n",
                new File(other, "packages.txt").getPath(), true);
        // The connection attempt fails with a message in a 200 answer instead of an error status.
        assertEquals("200 Could not connect to device", get("AndroidViewerUI_startNativeSession?deviceId=emulator-5556"));
    }

    @Test
    public void refreshAndIdentify() throws Exception {
        connect();
        // Screenshot and UI dump are taken together, and the later commands read them.
        assertEquals("200 true", get("AndroidViewerUI_getAndroidScreenShotAndUIDump?" + DEVICE));
        // A PNG file begins with byte 0x89 and then "PNG". That first byte is not valid UTF-8, so
        // the helper's decoding turns it into U+FFFD.
        assertTrue(get("AndroidViewerUI_viewScreenShot?" + DEVICE).startsWith("200 \uFFFDPNG"));
        assertTrue(get("AndroidViewerUI_viewRawScreen?" + DEVICE).contains("android.widget.Button | Login"));
        // Identify answers with a list of five numbers for the element at the point and pushes its
        // accessor to the controller.
        assertEquals("200 [24, 256, 152, 48, 1]",
                get("AndroidViewerUI_identifyAndroidElement?" + VIEWER + "&nativeX=100&nativeY=280"));
        String message = get("ControllerUI_getMessageToController?" + CONTROLLER);
        // The accessor sits inside a JSON string, so its quotes arrive backslash-escaped.
        assertTrue(message, message.contains("\"accessor\": \"_button(\\\"Login\\\")\""));
    }

    @Test
    public void clickWhileRecording() throws Exception {
        connect();
        get("AndroidViewerUI_getAndroidScreenShotAndUIDump?" + DEVICE);
        String file = "userdata/temp/android_recorded.sah";
        // The old recording is removed first so the check below sees only this run's steps.
        Utils.deleteFile(file);
        get("ControllerUI_startRecording?" + CONTROLLER + "&file=" + file);
        // During recording a click on the point is recorded as a step; 300,340 selects the
        // "Remember me" checkbox.
        assertEquals("200 true", get("AndroidViewerUI_performClickOrIdentify?" + VIEWER + "&nativeX=300&nativeY=340"));
        get("ControllerUI_stopRecording?" + CONTROLLER);
        assertTrue(Utils.readFileAsString(file).contains("_click(_checkbox(\"Remember me\"));\n"));
    }

    @Test
    public void controllerMessageHighlightsTheElement() throws Exception {
        connect();
        get("AndroidViewerUI_getAndroidScreenShotAndUIDump?" + DEVICE);
        get("ControllerUI_sendMessage?" + CONTROLLER + "&message=" + encode("{\"command\":\"eval\",\"jsonValue\":"
                + "[{\"step\":{\"api\":\"identifyAndDisplay\",\"args\":[{\"api\":\"_button\",\"args\":[\"Cancel\"]}]}}]}"));
        String highlight = "";
        // The highlight reaches the viewer queue asynchronously, so the test polls up to 50 times,
        // 100 ms apart, about 5 seconds in all.
        for (int i = 0; i < 50 && !highlight.contains("_highlight"); i++) {
            Thread.sleep(100);
            highlight = get("AndroidViewerUI_getMessageToAndroidViewer?sahisid=ANDROID_emulator-5554");
        }
        // The expected answer has a single-quoted key, so it is compared as exact text and not
        // parsed as JSON.
        assertEquals("200 {\"command\":\"_highlight\", \"dimensions\":[184, 256, 152, 48, 1], 'isPlayingBack':false}",
                highlight);
        assertTrue(get("ControllerUI_getMessageToController?" + CONTROLLER).contains("_button(\\\"Cancel\\\")"));
    }

    @Test(timeout = 60000)
    public void playbackLogsItsFailingStep() throws Exception {
        String script = "userdata/temp/android_play.sah";
        // The script mixes passing steps, a comment line, a read of an empty field and a step
        // whose element is missing, so the log shows comments skipped and both results.
        Utils.writeFile("_click(_button(\"Login\"));\n// a comment\n_setValue(_textbox(\"com.example.login:id/username\"), \"bob\");\n"
                + "_getText(_textbox(\"com.example.login:id/password\"));\n_click(_button(\"Nope\"));\n", script, true);
        String log = get("Player_run?file=" + script + "&applicationType=ANDROID&deviceId=emulator-5554");
        // The log shows each step rewritten with the _sahi. prefix, with consecutive steps on
        // consecutive lines.
        assertTrue(log, log.contains("[SUCCESS] _sahi._click(_sahi._button(\"Login\"));\n[SUCCESS] _sahi._setValue("));
        assertTrue(log, log.contains("[SUCCESS] _sahi._getText(_sahi._textbox(\"com.example.login:id/password\"));")); // an empty value
        assertTrue(log, log.contains("[FAILURE] _sahi._click(_sahi._button(\"Nope\")); : Element not found: _button(\"Nope\")"));
    }

    @Test(timeout = 60000)
    public void stepsOnALostConnectionFail() throws Exception {
        connect();
        // The test takes the client of the device that connect just opened so it can break that
        // client's socket.
        AndroidClient client = new AndroidManager().getAndroidDevice("emulator-5554").getAndroidClient();
        String script = "userdata/temp/android_lost.sah";
        Utils.writeFile("_click(_button(\"Login\"));\n", script, true);
        String play = "Player_run?file=" + script + "&applicationType=ANDROID&deviceId=emulator-5554";
        try {
            client.getClientSocket().shutdownInput(); // the device's answers no longer arrive
            assertTrue(get(play).contains("[FAILURE] _sahi._click(_sahi._button(\"Login\")); : No result from device emulator-5554"));
            client.stop(); // the socket is gone
            // Once stopped, the client gives the same failure as with a dead input.
            assertTrue(get(play).contains("[FAILURE] _sahi._click(_sahi._button(\"Login\")); : No result from device emulator-5554"));
        } finally {
            // Stopping again and waiting on the local port reconnects the device for the tests
            // that run after this one.
            client.stop();
            client.waitForDevice(Configuration.getAndroidLocalPort());
        }
    }
}
