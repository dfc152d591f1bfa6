/*
 * Header holder that adds a short status code and status text; until set, the code is 0 and the
 * text null.
 */
package http;

public class HttpResponse extends AbstractHeaders implements MutableResponse {

    public short statusCode;

    public String statusText;
    @Override
    public String getStatusText() {
        return statusText;
    }
    @Override
    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
    @Override
    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }
}
