package net.sf.torlevia;

/** Told by {@link Proxy} when the JVM shuts down. */
public interface ShutdownObserver {
    void shutdown();
}
