/*
 * Mutable holder for one request's URL, method, body text, body content type and headers, with no
 * checks in its setters. RequestHelper reads it when building the OkHttp call.
 */
package es.prilevel.tv.apiinteraction.http;

import java.util.HashMap;

/**
 * One HTTP call as ApiClient describes it; RequestHelper sends it.
 */
public class HttpRequest {
    private String url;
    /**
     * GET by default; RequestHelper upper-cases whatever is set and gives POST or PUT an empty
     * body when no content is set.
     */
    private String method = "GET";
    private String requestContentType;
    private String requestContent;
    /**
     * Starts empty because RequestHelper iterates it directly; the getter returns this same map,
     * so callers can add headers to it.
     */
    private HashMap<String, String> requestHeaders = new HashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getRequestContentType() {
        return requestContentType;
    }

    public void setRequestContentType(String requestContentType) {
        this.requestContentType = requestContentType;
    }

    public String getRequestContent() {
        return requestContent;
    }

    public void setRequestContent(String requestContent) {
        this.requestContent = requestContent;
    }

    public HashMap<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(HashMap<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }
}
