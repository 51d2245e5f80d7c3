/*
 * Writes the AWS Device Farm test spec for one device and builds the "aws devicefarm" and curl
 * command lines that carry it to the farm and start a run. The spec is a YAML file that exports
 * this server's address and port, the device id and the application type, then runs the Android or
 * iOS commands, which read those variables. The command builders only return strings, filled in
 * from Configuration, and run nothing. The schedule-run command needs the ARN of an uploaded spec,
 * and the same ARN goes to the status and delete commands; parseJSON reads the JSON those commands
 * print.
 */
package net.sf.torlevia.util;

import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

/**
 * Connects a device of AWS Device Farm: the test spec the farm runs on its host to start the device's
 * test server (Android) or test runner (iOS) against this server, and the "aws devicefarm" commands
 * that upload it and schedule the run.
 */
public class AWSDeviceFarmUtils {
	private static final Logger logger = Logger.getLogger(AWSDeviceFarmUtils.class.getName());
	/**
	 * Passed as the upload type in create-upload, so the farm takes the uploaded file as a test
	 * spec.
	 */
	private static final String TEST_SPEC_TYPE = "APPIUM_JAVA_TESTNG_TEST_SPEC";
	/**
	 * Passed in schedule-run as the test type, next to the spec's ARN.
	 */
	private static final String TEST_TYPE = "APPIUM_JAVA_TESTNG";

	public static void updateTestSpec(String deviceId, String path) throws Exception {
		// A single command. $SAHI_HOST, $SAHI_PORT and $DEVICE_ID come from the exports that
		// writeTestSpec puts before it, while $DEVICEFARM_DEVICE_UDID is left for the farm host's
		// shell to fill in.
		writeTestSpec(deviceId, path, "ANDROID", new String[] {
				"adb -s $DEVICEFARM_DEVICE_UDID shell am instrument -w -e sahiHost $SAHI_HOST -e sahiPort $SAHI_PORT"
						+ " -e deviceId $DEVICE_ID -e remote true"
						+ " in.co.torlevia.android.test/androidx.test.runner.AndroidJUnitRunner" });
	}

	public static void updateTestSpecIOS(String deviceId, String path) throws Exception {
		// Two commands whose order matters: the export line sets the TEST_RUNNER_ variables from
		// the spec's own exports before xcodebuild runs the xctestrun file from the farm's test
		// package path.
		writeTestSpec(deviceId, path, "IOS", new String[] {
				"export TEST_RUNNER_SAHI_HOST=$SAHI_HOST TEST_RUNNER_SAHI_PORT=$SAHI_PORT"
						+ " TEST_RUNNER_DEVICE_ID=$DEVICE_ID TEST_RUNNER_TESTCASE_COUNT=1",
				"xcodebuild test-without-building -xctestrun $DEVICEFARM_TEST_PACKAGE_PATH/SahiUITestAutomator.xctestrun"
						+ " -destination id=$DEVICEFARM_DEVICE_UDID" });
	}

	private static void writeTestSpec(String deviceId, String path, String applicationType, String[] commands)
			throws Exception {
		// The device must connect back to this machine, so the spec gets the local IP from the
		// configured network interfaces and not a loopback name.
		String host = Utils.getLocalIPAddress(Configuration.getNetworkInterfaceNames());
		StringBuilder sb = new StringBuilder();
		sb.append("version: 0.1\n");
		sb.append("phases:\n");
		// The device id goes into the echo text unchanged.
		sb.append("  install:\n    commands:\n      - echo \"Sahi device farm run for ").append(deviceId).append("\"\n");
		sb.append("  test:\n    commands:\n");
		// These exports are written before the loop's commands because those commands refer to
		// $SAHI_HOST, $SAHI_PORT, $DEVICE_ID and $APPLICATION_TYPE.
		sb.append("      - export SAHI_HOST=").append(host).append("\n");
		sb.append("      - export SAHI_PORT=").append(Configuration.getPort()).append("\n");
		sb.append("      - export DEVICE_ID=").append(deviceId).append("\n");
		sb.append("      - export APPLICATION_TYPE=").append(applicationType).append("\n");
		for (String command : commands) {
			sb.append("      - ").append(command).append("\n");
		}
		// Lists the farm's log folder under artifacts.
		sb.append("artifacts:\n  - $DEVICEFARM_LOG_DIR\n");
		Utils.writeFile(sb.toString(), path, true);
		logger.info("Test spec written to " + path);
	}

	public static String getTestSpecCreateUploadCommand(String name) {
		// Only the name is quoted, so a name with spaces stays one token. The project ARN and the
		// type are left bare.
		return "aws devicefarm create-upload --project-arn " + Configuration.getAWSDeviceFarmProjectARN() + " --name "
				+ quoted(name) + " --type " + TEST_SPEC_TYPE;
	}

	public static String getTestSpecCreateUploadCommandIOS(String name) {
		// iOS uses the same upload command and spec type as Android.
		return getTestSpecCreateUploadCommand(name);
	}

	public static String getTestSpecUploadCommand(String file, String url) {
		// curl -T sends the file to the upload URL, which create-upload returns.
		return "curl -T " + quoted(file) + " " + quoted(url);
	}

	public static String getCommandToCheckTestSpecUploadStatus(String arn) {
		return "aws devicefarm get-upload --arn " + arn;
	}

	public static String getScheduleRunCommand(String devicePoolARN, String testSpecARN) {
		return getScheduleRunCommand(Configuration.getAWSDeviceFarmAppARN(), devicePoolARN, testSpecARN);
	}

	public static String getScheduleRunCommandIOS(String devicePoolARN, String testSpecARN) {
		return getScheduleRunCommand(Configuration.getAWSDeviceFarmAppARNIOS(), devicePoolARN, testSpecARN);
	}

	private static String getScheduleRunCommand(String appARN, String devicePoolARN, String testSpecARN) {
		// For example, pool P and spec S give "... --device-pool-arn P --test
		// type=APPIUM_JAVA_TESTNG,testSpecArn=S".
		return "aws devicefarm schedule-run --project-arn " + Configuration.getAWSDeviceFarmProjectARN()
				+ " --app-arn " + appARN + " --device-pool-arn " + devicePoolARN + " --test type=" + TEST_TYPE
				+ ",testSpecArn=" + testSpecARN;
	}

	public static String getDeleteUploadCommand(String arn) {
		return "aws devicefarm delete-upload --arn " + arn;
	}

	public static boolean deleteTestSpec() {
		// Whether a spec upload is deleted is taken from configuration, which is read on each
		// call.
		return Configuration.isAWSDeleteTestSpec();
	}

	public static boolean deleteTestSpecIOS() {
		return Configuration.isAWSDeleteTestSpecIOS();
	}

	public static int getMaxDeviceLoadTimeIOS() {
		return Configuration.getAWSMaxDeviceLoadTimeIOS();
	}

	/**
	 * Parses JSON text (such as the output of an aws command) with Rhino; null when empty or bad.
	 */
	public static Object parseJSON(String json) {
		// Returns null for null, empty or whitespace-only text before a Rhino context is opened.
		if (Utils.isBlankOrNull(json) || Utils.isBlankOrNull(json.trim())) {
			return null;
		}
		Context cx = Context.enter();
		try {
			// With this set, Java strings, numbers and booleans go into the script as plain
			// values, not as wrapped Java objects.
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			// A new standard scope is made on every call, so no state is kept between parses.
			ScriptableObject scope = cx.initStandardObjects();
			return new JsonParser(cx, scope).parseValue(json.trim());
		} catch (Exception e) {
			logger.warning("Not JSON: " + json);
			return null;
		} finally {
			// Runs on every path, so each Context.enter on this thread is matched by an exit.
			Context.exit();
		}
	}

	// a token for Utils.getCommandTokens: double quotes group (a path may hold spaces)
	private static String quoted(String s) {
		return "\"" + s + "\"";
	}
}
