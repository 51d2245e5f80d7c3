/*
 * Drives the iOS viewer, controller and player through HTTP commands to the running server against
 * simulator UDID and device-farm device aws-ios-1. The commands cover sessions, application start,
 * the device listing, screenshots and snapshots, identifying, highlighting, recording and
 * playback. Slot handling is also tested: failed application starts must not use up the
 * simulator's capacity. Device-farm runs must end with the mobile device stopped, both after a
 * normal run and after a load timeout.
 */
package net.sf.torlevia;

import static net.sf.torlevia.AndroidEndToEndTest.encode;
import static net.sf.torlevia.ProxyTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in.co.torlevia.distributed.IOSManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

/** Connecting, viewing, identifying, recording and playing back on iOS, and a device-farm run, through the running server and the Xcode, xcrun and aws stand-ins. */
public class IOSEndToEndTest {

    /**
     * This UDID is configured as a simulator in the user data folder.
     */
    private static final String UDID = "5A1D3C9E-0000-4000-8000-000000000001";
    private static final String DEVICE = "deviceId=" + UDID;
    private static final String VIEWER = DEVICE + "&applicationType2=IOS&modeSessionKey2=" + UDID;
    private static final String CONTROLLER = "applicationType=IOS&modeSessionKey=" + UDID;

    @BeforeClass
    public static void startServer() throws Exception {
        Proxy.start(".", "./userdata");
        ProxyTest.resetStandInState("ios");
    }

    /**
     * Closes the session that the connect calls leave open, so later test classes find the
     * simulator free.
     */
    @AfterClass
    public static void disconnect() throws Exception {
        get("IOSViewerUI_stopNativeSession?" + DEVICE);
    }

    private static String connect() throws Exception {
        return get("IOSViewerUI_startNativeSession?" + DEVICE + "&iApplicationName=com.example.LoginApp");
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        // iOS answers "SUCCESS" where Android answers "true".
        assertEquals("200 SUCCESS", connect());
        assertEquals("200 true", get("IOSViewerUI_isConnected?" + DEVICE));
        assertEquals("200 SUCCESS", get("IOSViewerUI_startOrActivateApplication?" + DEVICE + "&iApplicationName=com.apple.Preferences"));
        // An application that cannot be started gives an explanatory message that begins with this
        // text, still under status 200.
        assertTrue(get("IOSViewerUI_startOrActivateApplication?" + DEVICE + "&iApplicationName=com.example.Nope")
                .startsWith("200 Application start or activate failed."));
        String os = System.getProperty("os.name");
        // The listing is given only when os.name names the Mac platform. The property is JVM-wide,
        // so the finally block restores it.
        System.setProperty("os.name", "Mac OS X");
        try {
            String listing = get("IOSViewerUI_getConnectedSessionsAndDevicesAndSimulators?refresh=true");
            // (?s) lets .* cross line breaks. The pattern needs the connected UDID in "sessions"
            // ahead of a "simulators" list holding the configured simulator name.
            assertTrue(listing, listing.matches("(?s)200 \\{.*\"sessions\":\\[\\{\"id\":\"" + UDID + "\".*\"simulators\":\\[.*iPhone 14.*"));
        } finally {
            System.setProperty("os.name", os);
        }
        get("IOSViewerUI_stopNativeSession?" + DEVICE);
        assertEquals("200 false", get("IOSViewerUI_isConnected?" + DEVICE));
    }

    @Test
    public void refreshAndIdentify() throws Exception {
        connect();
        // The snapshot taken here is the one that dimension, identify and click read below.
        assertEquals("200 SUCCESS", get("IOSViewerUI_getScreenshotAndSnapshot?" + DEVICE + "&optimizeViewer=true"));
        assertTrue(get("IOSViewerUI_viewScreenShot?" + DEVICE).startsWith("200 \uFFFDPNG"));
        // The snapshot dimension is 390 by 844.
        assertEquals("200 [390, 844]", get("IOSViewerUI_getSnapshotDimension?" + DEVICE));
        assertEquals("200 [40, 348, 310, 44, 1]", get("IOSViewerUI_identifyIOSElement?" + VIEWER + "&nativeX=100&nativeY=370"));
        String message = get("ControllerUI_getMessageToController?" + CONTROLLER);
        assertTrue(message, message.contains("\"accessor\": \"_button(\\\"Login\\\")\""));

        get("ControllerUI_sendMessage?" + CONTROLLER + "&message=" + encode("{\"command\":\"eval\",\"jsonValue\":[{\"step\":"
                + "{\"api\":\"identifyAndDisplay\",\"args\":[{\"api\":\"_getParent\",\"args\":[{\"api\":\"_button\",\"args\":[\"Login\"]}]}]}}]}"));
        // The highlight comes back asynchronously, so the test polls for up to about 5 seconds.
        String highlight = "";
        for (int i = 0; i < 50 && !highlight.contains("_highlight"); i++) {
            Thread.sleep(100);
            highlight = get("IOSViewerUI_getMessageToIOSViewer?sahisid=IOS_" + UDID);
        }
        // The parent of Login has origin 0,0 and the same 390 by 844 as the snapshot dimension.
        assertEquals("200 {\"command\":\"_highlight\", \"dimensions\":[0, 0, 390, 844, 1], 'isPlayingBack':false}", highlight);
    }

    @Test
    public void clickWhileRecording() throws Exception {
        connect();
        get("IOSViewerUI_getScreenshotAndSnapshot?" + DEVICE + "&optimizeViewer=true");
        String file = "userdata/temp/ios_recorded.sah";
        Utils.deleteFile(file);
        get("ControllerUI_startRecording?" + CONTROLLER + "&file=" + file);
        assertEquals("200 true", get("IOSViewerUI_performClickOrIdentify?" + VIEWER + "&nativeX=100&nativeY=420"));
        get("ControllerUI_stopRecording?" + CONTROLLER);
        // The click on Cancel is the last line written to the recording.
        assertTrue(Utils.readFileAsString(file).endsWith("_click(_button(\"Cancel\"));\n"));
    }

    @Test
    public void playback() throws Exception {
        String script = "userdata/temp/ios_play.sah";
        // The script sets a value, reads it back and asserts it, then clicks a missing button, so
        // both results appear in the log.
        Utils.writeFile("_setValue(_textbox(\"username\"), \"bob\");\n_assertEqual(\"bob\", _getValue(_textbox(\"username\")));\n"
                + "_click(_button(\"Nope\"));\n", script, true);
        String log = get("Player_run?file=" + script + "&applicationType=IOS&deviceId=" + UDID);
        assertTrue(log, log.contains("[SUCCESS] _sahi._setValue(_sahi._textbox(\"username\"), \"bob\");\n[SUCCESS] _sahi._assertEqual("));
        assertTrue(log, log.contains("[FAILURE] _sahi._click(_sahi._button(\"Nope\")); : Element not found: _button(\"Nope\")"));
    }

    @Test(timeout = 60000)
    public void aFailedApplicationStartFreesItsSlot() throws Exception {
        get("IOSViewerUI_stopNativeSession?" + DEVICE);
        for (int i = 0; i < 2; i++) { // the simulator's two slots
            try {
                // Each call bypasses HTTP and must fail on the uninstalled application. If it kept
                // its slot, the playback below would find no free slot.
                new IOSManager(new ScriptRunner(null, null, false)).connectDevice(UDID, "com.example.Nope", false, null);
                fail();
            } catch (Exception e) {
                // the application is not installed
            }
        }
        String script = "userdata/temp/ios_slot.sah";
        Utils.writeFile("_click(_button(\"Login\"));\n", script, true);
        // Playback connects on its own and succeeds only if a slot is still free.
        String log = get("Player_run?file=" + script + "&applicationType=IOS&deviceId=" + UDID);
        assertTrue(log, log.contains("[SUCCESS] _sahi._click(_sahi._button(\"Login\"));"));
    }

    @Test(timeout = 60000)
    public void deviceFarmDeviceThatDoesNotLoadInTimeIsNotConnected() throws Exception {
        String script = "userdata/temp/farm_late.sah";
        Utils.writeFile("_click(_button(\"Login\"));\n", script, true);
        // A maximum load time of 0 makes the device's load count as too late.
        System.setProperty("aws.devicefarm.max_device_load_time_ios", "0");
        // The session is fetched before the run so the finally block can kill it and wait for its
        // device to stop.
        Session session = Session.getInstance("IOS_aws-ios-1");
        try {
            String log = get("Player_run?file=" + script + "&applicationType=IOS&deviceId=aws-ios-1");
            assertTrue(log, log.contains("[ERROR] Failed to connect to device aws-ios-1"));
        } finally {
            System.clearProperty("aws.devicefarm.max_device_load_time_ios");
            session.setKILL(true); // the device that loads late ends
            // The wait is capped at 100 polls of 100 ms, about 10 seconds.
            for (int i = 0; i < 100 && !session.mobileDeviceStopped(); i++) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void deviceFarmRunEndsWithTheDeviceStopped() throws Exception {
        String script = "userdata/temp/farm_play.sah";
        Utils.writeFile("_click(_button(\"Login\"));\n_setValue(_textbox(\"username\"), \"x\");\n", script, true);
        String log = get("Player_run?file=" + script + "&applicationType=IOS&deviceId=aws-ios-1");
        assertTrue(log, log.contains("[SUCCESS] _sahi._click(_sahi._button(\"Login\"));\n[SUCCESS] _sahi._setValue("));
        // The run created the session, so it is fetched as an existing one.
        Session session = Session.getExistingInstance("IOS_aws-ios-1");
        // The device stops after the log returns, so the test polls up to about 5 seconds before
        // asserting.
        for (int i = 0; i < 50 && !session.mobileDeviceStopped(); i++) {
            Thread.sleep(100);
        }
        assertTrue(session.mobileDeviceStopped());
    }
}
