package com.mx.garralia.account;

import com.squareup.okhttp.Response;

/**
 * An account request that got no answer (null response) or an HTTP error status.
 */
public class HttpResponseException extends Exception {

    private final int statusCode;

    public HttpResponseException(Response response) {
        super(response == null ? "no response" : "HTTP " + response.code() + " " + response.request().urlString());
        this.statusCode = response == null ? -1 : response.code();
    }

    /** The HTTP status, or -1 when there was no response. */
    public int getStatusCode() {
        return statusCode;
    }
}
