/*
 * Records when each session id last pinged, refreshes the matching existing session, and lets
 * other code check for or forget a pinger.
 */
package net.sf.torlevia.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.session.Session;

/**
 * Remote devices ping their session (SessionState_ping?sahisid=) so the server knows they are up.
 */
public class SessionState {
    /**
     * Session id to the time of its last ping in milliseconds; isPingReceived checks only that an
     * entry exists.
     */
    private static final Map<String, Long> pings = new ConcurrentHashMap<String, Long>();

    public void ping(HttpRequest request) {
        String id = request.getParameter("sahisid");
        if (id == null) return;
        pings.put(id, System.currentTimeMillis());
        // Only a session that already exists is touched; a ping never creates one.
        Session session = Session.getExistingInstance(id);
        if (session != null) session.touch();
    }

    public static boolean isPingReceived(String sessionId) {
        return sessionId != null && pings.containsKey(sessionId);
    }

    public static void removePinger(String sessionId) {
        if (sessionId != null) pings.remove(sessionId);
    }
}
