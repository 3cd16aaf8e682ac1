// Stand-in for com.androidnetworking.error.ANError (Fast Android Networking, not served as a jar):
// the error a request ends with.
package com.androidnetworking.error;

import okhttp3.Response;

/**
 * Unlike the library's ANError, this one has no getErrorBody, and the library has no constructor
 * that takes these four values.
 */
public class ANError extends Exception {
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    public static final String REQUEST_CANCELLED_ERROR = "requestCancelledError";
    public static final String PARSE_ERROR = "parseError";

    private final String errorDetail;
    private final int errorCode;
    private final Response response;

    public ANError(String errorDetail, int errorCode, Response response, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.response = response;
    }

    /** One of the *_ERROR names. */
    public String getErrorDetail() {
        return errorDetail;
    }

    /** The HTTP status, or 0 when no response came. */
    public int getErrorCode() {
        return errorCode;
    }

    /** The server's response, or null; the receiver closes it. */
    public Response getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "ANError(" + errorDetail + ", code=" + errorCode + ", cause=" + getCause() + ")";
    }
}
