package com.qihoo.safe.common.exception;

/**
 * A request that reached no answer or an answer other than success; errorCode tells which.
 */
public class NetworkErrorException extends Exception {

    public enum ErrorCode {
        NETWORK_UNAVAILABLE, // no connection, or the server did not answer
        TOO_FREQUENTLY // the server refused a request sent too soon after the last one
    }

    public final ErrorCode errorCode;

    public NetworkErrorException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
