/*
 * Serves the HTTP endpoints behind the Android viewer page. Most handlers take the device id from
 * the "deviceId" parameter, defaulting to "default", and hand off to an AndroidManager or a
 * per-device NativeAndroidViewer. Element handlers turn a screen point into a UiObjectNode and
 * either send accessor JSON to the controller session or click the element on the device. AR
 * key/value pairs are cached by element hash when the session asks for AR. Results go back as
 * plain strings such as "true" or "false", bracketed number lists, or JSON.
 */
package net.sf.torlevia.command;

import in.co.torlevia.android.AndroidDevice;
import in.co.torlevia.android.viewer.NativeAndroidViewer;
import in.co.torlevia.android.viewer.UiObjectNode;
import in.co.torlevia.distributed.AndroidManager;
import in.co.torlevia.util.XSLTransformer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

public class AndroidViewerUI {

    private static final Logger logger = Logger.getLogger(AndroidViewerUI.class.getName());
    /**
     * Built with no ScriptRunner, but device lookups still work because AndroidManager keeps
     * devices in a static map.
     */
    private AndroidManager androidManager = new AndroidManager();

    public HttpResponse androidViewer(HttpRequest request) {
        Properties properties = new Properties();
        properties.setProperty("controllerMode", Configuration.getControllerMode());
        return new HttpFileResponse(Configuration.getHtdocsRoot() + "/spr/androidviewer.htm", properties, false, false);
    }

    /**
     * Sends an empty body when the device isn't connected and a no-cache wrapper of the screenshot
     * otherwise.
     */
    public HttpResponse viewScreenShot(HttpRequest request) {
        String type = getDeviceId(request);
        HttpResponse screenShotData = androidManager.viewScreenShot(type);
        if (screenShotData == null) {
            return new SimpleHttpResponse("");
        } else {
            return new NoCacheHttpResponse(screenShotData);
        }
    }

    public HttpResponse getAndroidScreenShotAndUIDump(HttpRequest request) {
        String type = getDeviceId(request);
        boolean success = androidManager.getScreenShotAndUIDump(type);
        return new NoCacheHttpResponse(String.valueOf(success));
    }

    public HttpResponse isConnected(HttpRequest request) {
        return new NoCacheHttpResponse(String.valueOf(androidManager.isConnected(getDeviceId(request))));
    }

    /**
     * The body is "true" on success or the exception's message; "" + msg turns a null message into
     * the text "null".
     */
    public HttpResponse startNativeSession(HttpRequest request) {
        String type = getDeviceId(request);
        String pkg = request.getParameter("packageName");
        String msg = "true";
        try {
            androidManager.startNativeSession(type, pkg);
        } catch (Exception e) {
            msg = e.getMessage();
        }
        return new NoCacheHttpResponse("" + msg);
    }

    public String getDeviceId(HttpRequest request) {
        // Missing deviceId falls back to "default".
        String type = request.getParameter("deviceId");
        type = type != null ? type : "default";
        return type;
    }

    public void stopNativeSession(HttpRequest request) {
        String type = getDeviceId(request);
        androidManager.stopNativeSession(type);
    }

    public HttpResponse getWebViewPropertiesJSON(HttpRequest request) {
        String type = getDeviceId(request);
        String json = NativeAndroidViewer.getInstance(type).getWebViewPropertiesJSON();
        return new NoCacheHttpResponse(json);
    }

    /**
     * Adds a single-quoted isPlayingBack field to the session's pending message. For example
     * {"a":1} becomes {"a":1, 'isPlayingBack':false}, a null or "{}" message becomes
     * {'isPlayingBack':false}, and a message not ending in } is sent unchanged.
     */
    public HttpResponse getMessageToAndroidViewer(HttpRequest request) {
        Session session = request.session();
        String message = session.getMessageToAndroidViewer();
        String isPlayingBack = "'isPlayingBack':" + isPlayingBack(session);
        if (message == null || "{}".equals(message)) {
            message = "{" + isPlayingBack + "}";
        } else if (message.endsWith("}")) {
            message = message.substring(0, message.length() - 1) + ", " + isPlayingBack + "}";
        }
        return new NoCacheHttpResponse("" + message);
    }

    /**
     * Playback counts as running only when the session has a script runner that isn't stopped.
     */
    private boolean isPlayingBack(Session session) {
        boolean playingBack = false;
        if (session.getScriptRunner() != null) {
            playingBack = !session.getScriptRunner().isStopped();
        }
        return playingBack;
    }

    /**
     * Returns an empty body when no element lies at the point; otherwise it sends the accessor to
     * the controller and returns the element's box.
     */
    public HttpResponse identifyAndroidElement(HttpRequest request) throws Exception {
        Session session = new ControllerUI().getSessionForApplicationType2(request);
        UiObjectNode el = getElementFromPoint(request);
        if (el == null) return new SimpleHttpResponse("");
        showAccessorInController(session, request.getParameter("modeSessionKey2"), el);
        int[] bounds = el.getBoundsCoordinates();
        // Indices 0 and 1 are taken as the near corner and 2 and 3 as the far one, so bounds
        // [10,20,110,70] give "[10, 20, 100, 50, 1]".
        int[] dimensions = new int[]{bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 1};
        return new SimpleHttpResponse(Arrays.toString(dimensions));
    }

    public void showAccessorInController(Session session, String modeSessionKey, UiObjectNode el) {
        // First sets a showPosition message with the element's position, then sets the formatted
        // accessor message at the end.
        String toMsg = "{\"command\":\"showPosition\", \"value\":" + Arrays.toString(el.getPosition()) + "}";
        session.setMessageToController(toMsg);
        int[] bounds = el.getBoundsCoordinates();
        int[] dimensions = new int[]{bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 1};
        // Replaces newlines and carriage returns with the two-character escapes \n and \r so the
        // text fits inside the JSON string built below. A checkable element instead reports "true"
        // when checked and an empty string when not.
        String text = el.getText().replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r");
        if (el.isCheckable()) {
            text = el.isChecked() ? "true" : "";
        }
        // Here the viewer is looked up by modeSessionKey, whereas the other handlers use the
        // deviceId parameter.
        NativeAndroidViewer nativeAndroidViewer = NativeAndroidViewer.getInstance(modeSessionKey);
        final ScriptObject scriptObject = new ScriptObject();
        scriptObject.setType(el.getSahiType());
        scriptObject.setShortHand(el.getShortHand());
        if (nativeAndroidViewer.getAnchorStr() != null) {
            scriptObject.setAnchorString(nativeAndroidViewer.getAnchorStr());
            scriptObject.setRelationStr(nativeAndroidViewer.getRelationStr());
        }
        String assertions = "";
        // The accessor fields hold placeholder tokens that are left for ControllerUI.modifyMessage
        // to process, and assertions is always empty.
        String res = "{\"accessors\": \"$__SAHI_REPLACE_ACCESSOR__\", \"accessor\": \"$__SAHI_REPLACE_ARKEY__\", \"value\": " + Utils.quoted(text) +
                ", \"popupName\": \"\", \"assertions\": \"" + assertions + "\", \"dimensions\": " + Arrays.toString(dimensions) +
                ", \"isPassword\": " + el.isPassword() + ", \"isNative\": \"true\", \"isClickable\": " + el.isClickable() +
                ",\"applicationType\": \"ANDROID\", \"modeSessionKey\": \"" + modeSessionKey + "\"}";
        // Only AR sessions pay for the AR key/value lookup.
        if (session.isAR()) {
            cacheAR(el, modeSessionKey, scriptObject);
        }
        // Wraps the accessor JSON and the script object's JSON in one command for
        // ControllerUI.modifyMessage, whose result goes to the controller.
        toMsg = "{\"command\":\"$__FORMATSCRIPT_AND_SHOWACCESSOR__\", \"value\":" + res + ", \"scriptObject\":" + scriptObject.toJson() + "}";
        String msg = ControllerUI.modifyMessage(toMsg, "ANDROID", session);
        session.setMessageToController(msg);
    }

    /**
     * Returns "false" when no element lies at the point, when the device isn't connected, or for
     * text-entry elements, which are shown in the controller rather than clicked. Other elements
     * get a _click script object run on the device, and its boolean result is returned.
     */
    public HttpResponse performClickOrIdentify(HttpRequest request) throws Exception {
        Session session = new ControllerUI().getSessionForApplicationType2(request);
        final UiObjectNode el = getElementFromPoint(request);
        if (el == null) return new SimpleHttpResponse("false");
        String type = el.getSahiType();
        Object shortHand = el.getShortHand();
        String modeSessionKey = request.getParameter("modeSessionKey2");
        // Any type containing "_textbox" or "_aMultiAutoCompleteTextView" is treated as text
        // entry.
        if (type.indexOf("_textbox") == -1 && type.indexOf("_aMultiAutoCompleteTextView") == -1) {
            ScriptObject scriptObject = new ScriptObject();
            scriptObject.setType(el.getSahiType());
            scriptObject.setShortHand(shortHand);
            NativeAndroidViewer nativeAndroidViewer = NativeAndroidViewer.getInstance(request.getParameter("deviceId"));
            if (nativeAndroidViewer.getAnchorStr() != null) {
                scriptObject.setAnchorString(nativeAndroidViewer.getAnchorStr());
                scriptObject.setRelationStr(nativeAndroidViewer.getRelationStr());
            }
            if (session.isAR()) {
                cacheAR(el, modeSessionKey, scriptObject);
            }
            final AndroidDevice androidDevice = androidManager.getAndroidDevice(request.getParameter("deviceId"));
            if (androidDevice == null) return new SimpleHttpResponse("false");
            scriptObject.setEvent("_click");
            boolean result = performAction(androidDevice, scriptObject);
            return new SimpleHttpResponse(String.valueOf(result));
        } else {
            showAccessorInController(session, modeSessionKey, el);
            return new SimpleHttpResponse("false");
        }
    }

    /**
     * Looks up the cache by the element's hashCode. On a miss it asks the device registered under
     * modeSessionKey for the pair and stores whatever comes back. A null pair leaves the script
     * object unchanged.
     */
    private void cacheAR(UiObjectNode el, String modeSessionKey, ScriptObject scriptObject) {
        int hashCode = el.hashCode();
        String[] arKeyValue;
        if (UiObjectNode.isARCached(hashCode)) {
            arKeyValue = UiObjectNode.getARFromCache(hashCode);
        } else {
            final AndroidDevice androidDevice = androidManager.getAndroidDevice(modeSessionKey);
            arKeyValue = androidDevice.getARKeyValue(scriptObject);
            UiObjectNode.storeARCache(hashCode, arKeyValue);
        }
        if (arKeyValue != null) {
            scriptObject.setArKey(arKeyValue[0]);
            scriptObject.setArValue(arKeyValue[1]);
        }
    }

    public HttpResponse performAction(HttpRequest request) throws Exception {
        // Builds the script object from the JSON-style "scriptObject" parameter, then overrides
        // its anchor and relation with the viewer's when the viewer has an anchor.
        final ScriptObject scriptObject = new ScriptObject(request.getParameter("scriptObject"));
        NativeAndroidViewer nativeAndroidViewer = NativeAndroidViewer.getInstance(request.getParameter("deviceId"));
        if (nativeAndroidViewer.getAnchorStr() != null) {
            scriptObject.setAnchorString(nativeAndroidViewer.getAnchorStr());
            scriptObject.setRelationStr(nativeAndroidViewer.getRelationStr());
        }
        final AndroidDevice androidDevice = androidManager.getAndroidDevice(request.getParameter("deviceId"));
        if (androidDevice == null) return new SimpleHttpResponse("false");
        boolean result = performAction(androidDevice, scriptObject);
        return new SimpleHttpResponse(String.valueOf(result));
    }

    private boolean performAction(AndroidDevice androidDevice, ScriptObject scriptObject) {
        return androidDevice.performAction(scriptObject);
    }

    /**
     * Returns null when either coordinate is blank or when the viewer lookup throws
     * NullPointerException. Non-numeric coordinates raise NumberFormatException to the caller.
     */
    private UiObjectNode getElementFromPoint(HttpRequest request) {
        String nativeX = request.getParameter("nativeX");
        String nativeY = request.getParameter("nativeY");
        String deviceId = request.getParameter("deviceId");
        if (!Utils.isBlankOrNull(nativeX) && !Utils.isBlankOrNull(nativeY)) {
            NativeAndroidViewer nativeAndroidViewer = NativeAndroidViewer.getInstance(deviceId);
            UiObjectNode el = null;
            try {
                el = nativeAndroidViewer.getElementFromPoint(Integer.parseInt(nativeX), Integer.parseInt(nativeY));
            } catch (NullPointerException e) {
                // no element available at that point
            }
            return el;
        }
        return null;
    }

    /**
     * An empty body means no devices; otherwise it is List.toString of the quoted ids, such as [x,
     * y] with each entry already quoted.
     */
    public HttpResponse getConnectedDevices(HttpRequest request) throws Exception {
        List<String> connectedDevices = androidManager.getConnectedDevices(true);
        String devices = "";
        if (connectedDevices.size() > 0) {
            devices = connectedDevices.toString();
        }
        return new SimpleHttpResponse(devices);
    }

    public HttpResponse getInstalledPackagesInDevice(HttpRequest request) throws Exception {
        String deviceId = getDeviceId(request);
        List<String> packages = androidManager.getInstalledPackagesInDevice(deviceId);
        return new SimpleHttpResponse(Utils.toJSON(packages));
    }

    /**
     * Uses getSessionForApplicationType, unlike the element handlers, which use
     * getSessionForApplicationType2.
     */
    public void enableWebviewRecordAndIdentification(HttpRequest request) throws Exception {
        Session session = new ControllerUI().getSessionForApplicationType(request);
        session.setAndroidWebviewRecording(true);
    }

    public void disableWebviewRecordAndIdentification(HttpRequest request) throws Exception {
        Session session = new ControllerUI().getSessionForApplicationType(request);
        session.setAndroidWebviewRecording(false);
    }

    /**
     * Renders the device's saved androidUIDump.xml through android/android_ui.xsl, passing the
     * viewer's screen size as parameters. If the device isn't connected, the file is blank or the
     * transform fails, the exception is caught and printed, and the response falls back to the raw
     * XML, possibly empty.
     */
    public HttpResponse viewRawScreen(HttpRequest request) throws Exception {
        String deviceId = getDeviceId(request);
        NativeAndroidViewer nativeAndroidViewer = NativeAndroidViewer.getInstance(deviceId);
        String xslPath = Utils.concatPaths(Configuration.getConfigPath(), "android/android_ui.xsl");
        XSLTransformer transformer = new XSLTransformer(xslPath);
        transformer.setParameter("screenWidth", String.valueOf(nativeAndroidViewer.getScreenWidth()));
        transformer.setParameter("screenHeight", String.valueOf(nativeAndroidViewer.getScreenHeight()));
        HttpResponse response = null;
        AndroidDevice androidDevice = androidManager.getAndroidDevice(request.getParameter("deviceId"));
        String xml = "";
        try {
            xml = Utils.getfileDataIfExists(new File(Utils.concatPaths(androidDevice.getDeviceBasePath(), "androidUIDump.xml")));
            if (!Utils.isBlankOrNull(xml)) {
                response = new NoCacheHttpResponse(transformer.transform(xml));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fallback also covers a blank file, where no transform was attempted.
        if (response == null) {
            response = new NoCacheHttpResponse(xml);
        }
        return response;
    }
}
