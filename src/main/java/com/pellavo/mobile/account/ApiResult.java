/*
 * Pairs a blocking call's Response with an error text. ApiClient fills only the response on
 * success, or a null response with the exception message.
 */
package com.pellavo.mobile.account;

import okhttp3.Response;

public class ApiResult {
    private Response response = null;
    private String error = "";

    public ApiResult(Response response, String error) {
        this.response  = response;
        this.error = error;
    }

    public Response getResponse() {
        return response;
    }

    public String getError() {
        return error;
    }
}
