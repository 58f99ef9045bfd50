package com.rallatro.basicapp;

/**
 * A failed request: the server's reason phrase or a local message, with the HTTP status or one of
 * the local codes (-1001 for a connection or parse failure, -1009 for no connection).
 */
public class ServiceException extends Exception {

    private final int code;

    public ServiceException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
