/*
 * Pairs a status code with a message and an optional userInfo map, and prints as the code followed
 * by the message.
 */
package com.valtenor.sdk;

import java.util.Map;

/**
 * An HTTP status (or a negative local code) with its message.
 */
public class BCError {
    private int statusCode;
    private String message;
    /**
     * Set only by the three-argument constructor, and there is no getter for it here.
     */
    private Map<String, String> userInfo;

    public BCError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public BCError(int statusCode, String message, Map<String, String> userInfo) {
        this(statusCode, message);
        this.userInfo = userInfo;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // For example, code 404 with message "Not Found" prints "404 Not Found", and a null
        // message prints as "404 null".
        return statusCode + " " + message;
    }
}
