/*
 * Replaces every socket-facing method, so no device is needed. Pings and waits succeed, screenshot
 * calls report failure, and writeStep only records and prints the step. readResult then returns an
 * INFO result whose log parameters echo the last recorded step.
 */
package in.co.torlevia.android;

import net.sf.torlevia.response.HttpResponse;

public class DummyAndroidClient extends AndroidClient {

    private String dummyStep;
    private String dummyType;
    private String dummyDebugInfo;

    public DummyAndroidClient(String deviceId, String deviceBasePath,
                              String deviceExternalStoragePath) {
        super(deviceId, deviceBasePath, deviceExternalStoragePath);
    }

    public boolean pingDevice() {
        return true;
    }

    public void removeConnectedDevice() {
    }

    public boolean waitForDevice(int androidLocalPort) {
        return true;
    }

    public String fetchDeviceIPAddress() {
        return "192.168.200.200";
    }

    public String executeControllerMessage(String s) {
        return "DUMMY";
    }

    public HttpResponse viewScreenShot() {
        return null;
    }

    public boolean getScreenShotAndUIDump() {
        return false;
    }

    protected void writeStep(String step, String type, String debugInfo, boolean printTrace,
                             String elNotFoundInfo_ah) {
        dummyStep = step;
        dummyType = type;
        dummyDebugInfo = debugInfo;
        System.out.println("writeStep: " + step);
    }

    protected StepResult readResult(boolean printTrace) {
        LogParams logParams = new LogParams(dummyStep, "INFO", dummyDebugInfo, null, null);
        // The null return value means executeStep neither logs nor closes.
        return new StepResult("INFO", null, logParams, null, null, null, null, null);
    }

}
