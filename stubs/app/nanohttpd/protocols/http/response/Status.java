/*
 * Adapter stand-in for NanoHTTPD 3's status enum (org.nanohttpd.protocols.http.response.Status):
 * the codes the app uses, usable as NanoHTTPD 2.3.1 statuses.
 */
package nanohttpd.protocols.http.response;

/**
 * Only four codes exist here; NanoHTTPD's own status enum has many more.
 */
public enum Status implements fi.iki.elonen.NanoHTTPD.Response.IStatus {
    OK(200, "OK"),
    PARTIAL_CONTENT(206, "Partial Content"),
    NOT_FOUND(404, "Not Found"),
    UNSUPPORTED_HTTP_VERSION(505, "HTTP Version Not Supported");

    private final int requestStatus;
    private final String description;

    Status(int requestStatus, String description) {
        this.requestStatus = requestStatus;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return requestStatus + " " + description;
    }

    @Override
    public int getRequestStatus() {
        return requestStatus;
    }
}
