package net.sf.torlevia.response;

/** Another answer that pages of any origin may read. */
public class AccessControlAllowAllResponse extends HttpResponse {
    public AccessControlAllowAllResponse(HttpResponse response) {
        super(response);
        setHeader("Access-Control-Allow-Origin", "*");
    }
}
