/*
 * Holds the five log fields that come with a __LOG__ result for the test reporter; nothing changes
 * them after construction.
 */
package in.co.torlevia.android;

class LogParams {
    private String msg;
    private String type;
    private String debugInfo;
    private String failureMsg;

    private String imageFile;

    public LogParams(String msg, String type, String debugInfo, String failureMsg, String imageFile) {
        this.msg = msg;
        this.type = type;
        this.debugInfo = debugInfo;
        this.failureMsg = failureMsg;
        this.imageFile = imageFile;
    }

    public String getMessage() {
        return msg;
    }

    public String getType() {
        return type;
    }

    public String getDebugInfo() {
        return debugInfo;
    }

    public String getFailureMsg() {
        return failureMsg;
    }

    public String getImageFile() {
        return imageFile;
    }

    /**
     * Message and type are always written, and optional fields only when non-null. Example:
     * message m and type INFO alone give logMessage__EQUALTO__m__AND__logType__EQUALTO__INFO.
     */
    public String toString() {
        String str = "logMessage__EQUALTO__" + msg + "__AND__logType__EQUALTO__" + type;
        if (debugInfo != null) {
            str += "__AND__logDebugInfo__EQUALTO__" + debugInfo;
        }
        if (failureMsg != null) {
            str += "__AND__logFailureMessage__EQUALTO__" + failureMsg;
        }
        if (imageFile != null) {
            str += "__AND__logImageFile__EQUALTO__" + imageFile;
        }
        return str;
    }
}
