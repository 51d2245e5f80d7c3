/*
 * Holds a status, headers and body that subclasses fill through the protected setters. A new
 * response starts as 200 with no headers and an empty body.
 */
package net.sf.torlevia.response;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** What the server sends back: a status, headers and the body bytes. */
public class HttpResponse {
    private int status = 200;
    /**
     * Header order is the order of first insertion; setting an existing name replaces its value in
     * place.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private byte[] data = new byte[0];

    protected HttpResponse() {
    }

    /**
     * Headers are copied into a new map, but data is assigned by reference, so both responses
     * share one body array.
     */
    protected HttpResponse(HttpResponse other) {
        if (other == null) return;
        status = other.status;
        headers.putAll(other.headers);
        data = other.data;
    }

    protected void setText(String text) {
        // A null text gives an empty body; the Content-Type set here overwrites any earlier one.
        data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        setHeader("Content-Type", "text/plain; charset=utf-8");
    }

    protected void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    protected void setStatus(int status) {
        this.status = status;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public int getStatus() {
        return status;
    }

    /**
     * This is the live map, so callers' changes alter this response.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getData() {
        return data;
    }
}
