package net.sf.torlevia.response;

/** A text answer, or another answer (null: an empty 200), that browsers must not cache. */
public class NoCacheHttpResponse extends HttpResponse {
    public NoCacheHttpResponse(String text) {
        setText(text);
        addNoCacheHeaders();
    }

    public NoCacheHttpResponse(HttpResponse response) {
        super(response);
        addNoCacheHeaders();
    }

    private void addNoCacheHeaders() {
        setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        setHeader("Pragma", "no-cache");
        setHeader("Expires", "0");
    }
}
