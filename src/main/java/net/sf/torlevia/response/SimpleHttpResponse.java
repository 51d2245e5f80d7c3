package net.sf.torlevia.response;

/** A 200 answer with a text body. */
public class SimpleHttpResponse extends HttpResponse {
    public SimpleHttpResponse(String text) {
        setText(text);
    }

    public SimpleHttpResponse(int status, String text) {
        setStatus(status);
        setText(text);
    }
}
