/*
 * Holds an HTTP status code and the body text. Any status from 200 to 299 inclusive counts as
 * success, so 204 passes and 304 fails.
 */
package com.valtenor.sdk;

class HttpResult {
    private int statusCode;
    private String body;

    public HttpResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public boolean isSuccess(){
        return this.statusCode >= 200 && this.statusCode <= 299;
    }
}
