package net.sf.torlevia.rhino;

/**
 * Settings of a run that the device sessions of the run share.
 */
public class SuiteInfo {
    private final boolean autohealEnabled;

    public SuiteInfo(boolean autohealEnabled) {
        this.autohealEnabled = autohealEnabled;
    }

    public boolean isAutohealEnabled() {
        return autohealEnabled;
    }
}
