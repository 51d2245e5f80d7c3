package in.co.torlevia.distributed;

/**
 * The script a session plays; its autoheal file sits beside it.
 */
public class ScriptInfo {
    private final String scriptPath;

    public ScriptInfo(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    /**
     * The script path + ".autoheal.json"; null when there is no script.
     */
    public String getAutohealFilepath() {
        return scriptPath == null ? null : scriptPath + ".autoheal.json";
    }
}
