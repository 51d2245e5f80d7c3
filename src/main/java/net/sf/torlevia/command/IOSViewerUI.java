/*
 * HTTP handlers for an iOS device viewer. They serve the viewer page, pass screenshot, session and
 * app-launch commands to an IOSManager, find the element under a clicked point, and run actions on
 * the device. Element identification builds JSON messages and stores them in the session for the
 * controller to pick up. Most handlers read the target from the deviceId parameter. Failures
 * usually come back as response text instead of exceptions. The only state shared across instances
 * and threads is the static id of the newest identification request.
 */
package net.sf.torlevia.command;

import in.co.torlevia.distributed.IOSManager;
import in.co.torlevia.ios.IOSDevice;
import in.co.torlevia.ios.VisibilityCheckException;
import in.co.torlevia.ios.viewer.NativeIOSViewer;
import in.co.torlevia.ios.viewer.XCUIElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

public class IOSViewerUI {

	private static final Logger logger = Logger.getLogger(IOSViewerUI.class.getName());

	/**
	 * Every device-level call in this class goes through this manager, and each IOSViewerUI
	 * instance creates its own.
	 */
	private IOSManager iOSManager = new IOSManager();

	public HttpResponse iOSViewer(HttpRequest request) {
		Properties props = new Properties();
		props.setProperty("controllerMode", Configuration.getControllerMode());
		return new HttpFileResponse(Configuration.getHtdocsRoot() + "/spr/iosviewer.htm", props, false, false);
	}

	public HttpResponse getScreenshotAndSnapshot(HttpRequest request) {
		String deviceId = getDeviceId(request);
		// Only the exact string "true" turns optimization on; a missing or different value means
		// false.
		boolean optimizeViewer = "true".equals(request.getParameter("optimizeViewer"));
		String retValue = "SUCCESS";
		try {
			iOSManager.getScreenshotAndSnapshot(deviceId, optimizeViewer);
		} catch (Exception e) {
			// The reply is "SUCCESS" or the exception's message text, so the client tells outcomes
			// apart by string.
			retValue = e.getMessage();
		}
		return new NoCacheHttpResponse(retValue);
	}

	public HttpResponse viewScreenShot(HttpRequest request) {
		String deviceId = getDeviceId(request);
		return new NoCacheHttpResponse(iOSManager.viewScreenShot(deviceId));
	}

	/**
	 * If the root element is absent, the NullPointerException is caught and the reply is an empty
	 * body; otherwise the reply is getSize() in Arrays.toString form.
	 */
	public HttpResponse getSnapshotDimension(HttpRequest request) {
		String deviceId = getDeviceId(request);
		NativeIOSViewer nativeIOSViewer = NativeIOSViewer.getInstance(deviceId);
		XCUIElement el = null;
		try {
			el = nativeIOSViewer.getRootElement();
			return new NoCacheHttpResponse(Arrays.toString(el.getSize()));
		} catch (NullPointerException e) {
			return new NoCacheHttpResponse("");
		}
	}

	public HttpResponse startNativeSession(HttpRequest request) {
		String deviceId = getDeviceId(request);
		String applicationName = request.getParameter("iApplicationName");
		String retValue = "SUCCESS";
		try {
			iOSManager.startNativeSession(deviceId, applicationName);
		} catch (Exception e) {
			retValue = e.getMessage();
		}
		return new NoCacheHttpResponse(retValue);
	}

	/**
	 * Returns nothing, so the caller gets no status for the stop.
	 */
	public void stopNativeSession(HttpRequest request) {
		String deviceId = getDeviceId(request);
		iOSManager.stopNativeSession(deviceId);
	}

	public HttpResponse startOrActivateApplication(HttpRequest request) {
		String deviceId = getDeviceId(request);
		String applicationName = request.getParameter("iApplicationName");
		String retValue = "SUCCESS";
		try {
			iOSManager.startOrActivateApplication(deviceId, applicationName);
		} catch (Exception e) {
			retValue = e.getMessage();
		}
		return new NoCacheHttpResponse(retValue);
	}

	/**
	 * Gives null when the parameter is absent, and that null is passed on to the device lookups.
	 */
	public String getDeviceId(HttpRequest request) {
		return request.getParameter("deviceId");
	}

	public HttpResponse isConnected(HttpRequest request) {
		return new NoCacheHttpResponse(String.valueOf(iOSManager.isConnected(getDeviceId(request))));
	}

	/**
	 * Merges the playback flag into the pending JSON object. For example, "{'a':1}" becomes
	 * "{'a':1, 'isPlayingBack':true}", and null or "{}" becomes "{'isPlayingBack':false}". A
	 * message that doesn't end in "}" is returned unchanged, without the flag.
	 */
	public HttpResponse getMessageToIOSViewer(HttpRequest request) {
		Session session = request.session();
		String message = session.getMessageToIOSViewer();
		String state = "'isPlayingBack':" + isPlayingBack(session);
		if (message == null || "{}".equals(message)) {
			message = "{" + state + "}";
		} else {
			if (message.endsWith("}")) {
				message = message.substring(0, message.length() - 1) + ", " + state + "}";
			}
		}
		return new NoCacheHttpResponse("" + message);
	}

	/**
	 * A session with no script runner counts as not playing back.
	 */
	private boolean isPlayingBack(Session session) {
		boolean playingBack = false;
		if (session.getScriptRunner() != null) {
			playingBack = !session.getScriptRunner().isStopped();
		}
		return playingBack;
	}

	/**
	 * Returns null when either coordinate is blank, or when the viewer lookup throws
	 * NullPointerException. A non-numeric coordinate throws NumberFormatException, which callers
	 * catch as a generic Exception and answer with an empty body. The viewer lookup gets the
	 * candidates list, and callers read that list afterwards.
	 */
	private XCUIElement getElementFromPoint(HttpRequest request, Session session,
			List<XCUIElement> possibleAlternateCandidates) throws VisibilityCheckException {
		String nativeX = request.getParameter("nativeX");
		String nativeY = request.getParameter("nativeY");
		String deviceId = getDeviceId(request);
		if (Utils.isBlankOrNull(nativeX) || Utils.isBlankOrNull(nativeY))
			return null;
		NativeIOSViewer nativeIOSViewer = NativeIOSViewer.getInstance(deviceId);
		XCUIElement el = null;
		try {
			el = nativeIOSViewer.getElementFromPoint(Integer.parseInt(nativeX), Integer.parseInt(nativeY), session,
					possibleAlternateCandidates);
		} catch (NullPointerException e) {
		}
		return el;
	}

	/**
	 * Static and shared by every instance and request thread; it is read and written only through
	 * the synchronized accessors below.
	 */
	private static int lastIdentificationRequestId;

	private static synchronized void setLastIdentificationRequestId(int requestId) {
		lastIdentificationRequestId = requestId;
	}

	private static synchronized int getLastIdentificationRequestId() {
		return lastIdentificationRequestId;
	}

	public HttpResponse identifyIOSElement(HttpRequest request) {
		Session session = new ControllerUI().getSessionForApplicationType2(request);

		// The request's hash code is the token. If a newer call overwrites the stored value while
		// this request resolves its element, the check below drops this one.
		int requestId = request.hashCode();
		setLastIdentificationRequestId(requestId);
		XCUIElement el = null;
		List<XCUIElement> possibleAlternateCandidates = new ArrayList<XCUIElement>();
		String visibilityFailureMsg = null;
		try {
			el = getElementFromPoint(request, session, possibleAlternateCandidates);
		} catch (VisibilityCheckException ve) {
			visibilityFailureMsg = ve.getMessage();
		} catch (Exception e) {
			return new SimpleHttpResponse("");
		}
		if (requestId != getLastIdentificationRequestId()) {
			// cancel identification if there is another, newer identification request.
			return new SimpleHttpResponse("");
		}
		// The staleness check runs first, so a superseded request answers empty even when it hit a
		// visibility failure.
		if (visibilityFailureMsg != null)
			return new SimpleHttpResponse(visibilityFailureMsg);
		if (el == null) {
			return new SimpleHttpResponse("");
		}
		// The controller message is stored before the HTTP reply is built.
		showAccessorInController(session, request.getParameter("modeSessionKey2"), el, possibleAlternateCandidates);
		int[] bounds = el.getBoundsCoordinates();
		// The bounds hold corners (left, top, right, bottom) and become x, y, width, height plus a
		// trailing 1. For example, [10, 20, 110, 70] gives "[10, 20, 100, 50, 1]".
		int[] dimensions = new int[] { bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 1 };
		return new SimpleHttpResponse(Arrays.toString(dimensions));
	}

	public void showAccessorInController(Session session, String modeSessionKey, XCUIElement el,
			List<XCUIElement> possibleAlternateCandidates) {
		// Two controller messages are set in order: this showPosition one, then the accessor
		// message at the end of the method.
		String toMsg = "{\"command\":\"showPosition\", \"value\":" + Arrays.toString(el.getPosition()) + "}";
		session.setMessageToController(toMsg);
		int[] bounds = el.getBoundsCoordinates();
		int[] dimensions = new int[] { bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 1 };

		// The displayed text is the first non-blank of value, label and title, or "" if all are
		// blank.
		String text = !Utils.isBlankOrNull(el.getValue()) ? el.getValue()
				: !Utils.isBlankOrNull(el.getLabel()) ? el.getLabel()
						: !Utils.isBlankOrNull(el.getTitle()) ? el.getTitle() : "";
		// Real newline and carriage-return characters become the two-character sequences \n and
		// \r, so the text stays on one line inside the JSON string.
		text = text.replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r");
		String assertions = "";
		String res = "{\"accessors\": \"$__SAHI_REPLACE_ACCESSOR__\", \"accessor\": \"$__SAHI_REPLACE_ARKEY__\", \"value\": "
				+ Utils.quoted(text) + ", \"popupName\": \"\", \"assertions\": \"" + assertions
				+ "\", \"dimensions\": " + Arrays.toString(dimensions) + ", \"isPassword\": " + el.isPassword()
				+ ", \"isNative\": \"true\", \"applicationType\": \"IOS\", \"modeSessionKey\": "
				+ Utils.quoted(modeSessionKey);
		// The candidates list is added only when the lookup put something in it; the object is
		// closed just after.
		if (!possibleAlternateCandidates.isEmpty()) {
			res += ", \"alternatePossibleCandidates\":"
					+ Utils.quote(NativeIOSViewer.getPossibleAlternateCandidatesInfo(possibleAlternateCandidates, true));
		}
		res += "}";

		// Here the viewer is looked up by the modeSessionKey value, not by the deviceId parameter.
		NativeIOSViewer nativeIOSViewer = NativeIOSViewer.getInstance(modeSessionKey);

		ScriptObject scriptObject = new ScriptObject();
		scriptObject.setType(el.getSahiType());
		scriptObject.setShortHand(el.getShortHand());
		if (nativeIOSViewer.getAnchorStr() != null) {
			scriptObject.setAnchorString(nativeIOSViewer.getAnchorStr());
			scriptObject.setRelationStr(nativeIOSViewer.getRelationStr());
		}
		// The AR key and value are attached only in AR mode; cacheAR may talk to the device on a
		// cache miss.
		if (session.isAR()) {
			cacheAR(el, modeSessionKey, scriptObject);
		}

		toMsg = "{\"command\":\"$__FORMATSCRIPT_AND_SHOWACCESSOR__\", \"value\":" + res + ", \"scriptObject\":"
				+ scriptObject.toJson() + "}";
		// The combined command is passed through modifyMessage with application type "IOS" before
		// it is stored in the session.
		String msg = ControllerUI.modifyMessage(toMsg, "IOS", session);
		ControllerUI.addSessionToActiveSessions(session, "IOS");
		session.setMessageToController(msg);
	}

	/**
	 * Results are cached by the element's hashCode. On a miss, the device computes the AR key and
	 * value and the result is stored as returned. A null result leaves scriptObject without arKey
	 * or arValue.
	 */
	private void cacheAR(XCUIElement el, String modeSessionKey, ScriptObject scriptObject) {
		int hashCode = el.hashCode();
		String[] arKeyValue;
		if (XCUIElement.isARCached(hashCode)) {
			arKeyValue = XCUIElement.getARFromCache(hashCode);
		} else {
			IOSDevice iOSDevice = iOSManager.getIOSDevice(modeSessionKey);
			arKeyValue = iOSDevice.getARKeyValue(scriptObject);
			XCUIElement.storeARCache(hashCode, arKeyValue);
		}
		if (arKeyValue != null) {
			scriptObject.setArKey(arKeyValue[0]);
			scriptObject.setArValue(arKeyValue[1]);
		}
	}

	@SuppressWarnings("unused")
	private void showFailureResultInController(Session session, List<XCUIElement> possibleAlternateCandidates) {
		String toMsg = "{\"command\":\"showResult\", \"value\":"
				+ Utils.quote(NativeIOSViewer.getPossibleCandidatesInfoFailed(possibleAlternateCandidates, false))
				+ ", \"target\":\"taResult\"}";
		logger.info(toMsg);
		session.setMessageToController(toMsg);
	}

	/**
	 * Returns "" when nothing clickable is found. A text-entry element is only identified and the
	 * reply is "false". A missing device also gives "false". Otherwise the device runs a click and
	 * the reply is its boolean result.
	 */
	public HttpResponse performClickOrIdentify(HttpRequest request) {
		Session session = new ControllerUI().getSessionForApplicationType2(request);
		XCUIElement el = null;
		List<XCUIElement> possibleAlternateCandidates = new ArrayList<XCUIElement>();
		try {
			el = getElementFromPoint(request, session, possibleAlternateCandidates);
		} catch (VisibilityCheckException ve) {
			return new SimpleHttpResponse(ve.getMessage());
		} catch (Exception e) {
			return new SimpleHttpResponse("");
		}
		if (el == null || !el.isClickableFromViewer()) {
			return new SimpleHttpResponse("");
		}
		String type = el.getSahiType();
		Object shortHand = el.getShortHand();
		// This is a substring test on the type name, so any type containing one of these markers
		// counts as text entry.
		if (type.indexOf("_textbox") != -1 || type.indexOf("_password") != -1 || type.indexOf("_textarea") != -1
				|| type.indexOf("_mSearchView") != -1) {
			showAccessorInController(session, request.getParameter("modeSessionKey2"), el, possibleAlternateCandidates);
			return new SimpleHttpResponse("false");
		}
		ScriptObject scriptObject = new ScriptObject();
		scriptObject.setType(el.getSahiType());
		scriptObject.setShortHand(shortHand);
		NativeIOSViewer nativeIOSViewer = NativeIOSViewer.getInstance(getDeviceId(request));
		if (nativeIOSViewer.getAnchorStr() != null) {
			scriptObject.setAnchorString(nativeIOSViewer.getAnchorStr());
			scriptObject.setRelationStr(nativeIOSViewer.getRelationStr());
		}
		IOSDevice iOSDevice = iOSManager.getIOSDevice(getDeviceId(request));
		if (iOSDevice == null) {
			return new SimpleHttpResponse("false");
		}
		// The event is fixed to "_click" here; the public performAction instead uses whatever
		// event the posted scriptObject carries.
		scriptObject.setEvent("_click");
		boolean result = performAction(iOSDevice, scriptObject, session);
		return new SimpleHttpResponse(String.valueOf(result));
	}

	/**
	 * Builds the ScriptObject from the "scriptObject" parameter. The viewer's anchor and relation
	 * strings, when present, replace the ones in it. Exceptions from parsing propagate to the
	 * caller.
	 */
	public HttpResponse performAction(HttpRequest request) throws Exception {
		Session session = new ControllerUI().getSessionForApplicationType2(request);
		ScriptObject scriptObject = new ScriptObject(request.getParameter("scriptObject"));

		NativeIOSViewer nativeIOSViewer = NativeIOSViewer.getInstance(getDeviceId(request));
		if (nativeIOSViewer.getAnchorStr() != null) {
			scriptObject.setAnchorString(nativeIOSViewer.getAnchorStr());
			scriptObject.setRelationStr(nativeIOSViewer.getRelationStr());
		}
		IOSDevice iOSDevice = iOSManager.getIOSDevice(getDeviceId(request));
		if (iOSDevice == null) {
			return new SimpleHttpResponse("false");
		}
		boolean result = performAction(iOSDevice, scriptObject, session);
		return new SimpleHttpResponse(String.valueOf(result));
	}

	private boolean performAction(IOSDevice iOSDevice, ScriptObject scriptObject, Session session) {
		return iOSDevice.performAction(scriptObject, session);
	}

	/**
	 * The device list is refreshed only when refresh is exactly "true". The reply is wrapped so
	 * that any origin may read it.
	 */
	public HttpResponse getConnectedSessionsAndDevicesAndSimulators(HttpRequest request) throws Exception {
		boolean refresh = "true".equals(request.getParameter("refresh"));
		String json = iOSManager.getConnectedSessionsAndDevicesAndSimulatorsJSON(refresh);
		return new AccessControlAllowAllResponse(new NoCacheHttpResponse(json));
	}

	public HttpResponse getAppsHistory(HttpRequest request) {
		List<String> apps = IOSDevice.getAppsHistory();
		return new NoCacheHttpResponse(Utils.toJSON(apps));
	}

	public void addAppsHistory(HttpRequest request) {
		IOSDevice.addAppsHistory(request.getParameter("app"));
	}

	/**
	 * A blank teamId is rejected with a message. Otherwise a new IOSDevice is built for the id,
	 * without going through the manager, and its build output is returned as text.
	 */
	public HttpResponse buildDeviceBinary(HttpRequest request) throws Exception {
		String deviceId = getDeviceId(request);
		String teamId = request.getParameter("teamId");
		if (Utils.isBlankOrNull(teamId))
			return new SimpleHttpResponse("Team Id not specified.");
		IOSDevice device = new IOSDevice(deviceId);
		String result = device.buildBinaryForDevice(teamId);
		return new SimpleHttpResponse(result);
	}

	public HttpResponse isOptimizeViewer(HttpRequest request) {
		return new SimpleHttpResponse("" + Configuration.isOptimizeIOSViewer());
	}

	public void enableWebviewRecordAndIdentification(HttpRequest request) throws Exception {
		// These two toggles resolve the session with getSessionForApplicationType, not the "2"
		// variant the identification handlers use.
		Session session = new ControllerUI().getSessionForApplicationType(request);
		session.setIOSWebviewRecording(true);
	}

	public void disableWebviewRecordAndIdentification(HttpRequest request) throws Exception {
		Session session = new ControllerUI().getSessionForApplicationType(request);
		session.setIOSWebviewRecording(false);
	}

	public HttpResponse getWebViewPropertiesJSON(HttpRequest request) {
		String deviceId = getDeviceId(request);
		// The viewer's webview JSON is returned as produced, with no checks.
		String json = NativeIOSViewer.getInstance(deviceId).getWebViewPropertiesJSON();
		return new NoCacheHttpResponse(json);
	}
}
