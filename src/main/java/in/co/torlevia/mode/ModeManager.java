package in.co.torlevia.mode;

import net.sf.torlevia.session.Session;

/**
 * Gives the session of one device: id "<appType>_<key>", e.g. ANDROID_emulator-5554.
 */
public class ModeManager {
    private static final ModeManager instance = new ModeManager();

    private ModeManager() {
    }

    public static ModeManager getInstance() {
        return instance;
    }

    public Session getSession(String appType, String key) {
        return Session.getInstance(appType + "_" + key);
    }
}
