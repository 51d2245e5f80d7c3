package net.sf.torlevia.playback;

/**
 * The kinds of device an application runs on.
 */
public enum ApplicationType {
    ANDROID, IOS
}
