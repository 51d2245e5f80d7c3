package net.sf.torlevia.request;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sf.torlevia.session.Session;

/** One request to a command: its parameters (query and url-encoded form body) and its session. */
public class HttpRequest {
    private final Map<String, String> parameters = new HashMap<String, String>();
    private String sessionId;

    /** Made by the server (net.sf.torlevia.Proxy) for each request. */
    public HttpRequest(String queryString, String contentType, byte[] body) {
        addParameters(queryString);
        boolean form = contentType == null || contentType.toLowerCase().startsWith("application/x-www-form-urlencoded");
        if (form && body != null && body.length > 0) {
            addParameters(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void addParameters(String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq == -1 ? pair : pair.substring(0, eq));
            String value = eq == -1 ? "" : decode(pair.substring(eq + 1));
            parameters.putIfAbsent(name, value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The first value of the parameter, null when it is not there. */
    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** The session named by the parameter sahisid; a new one when there is none. */
    public synchronized Session session() {
        if (sessionId == null) {
            String id = getParameter("sahisid");
            sessionId = (id == null || id.trim().isEmpty()) ? "sahi_" + UUID.randomUUID().toString().replace("-", "") : id;
        }
        return Session.getInstance(sessionId);
    }
}
