package net.sf.torlevia.rhino;

/**
 * Connects devices of one application type for a script; kill() releases them when the script ends.
 */
public interface ApplicationTypeManager {
    void kill();
}
