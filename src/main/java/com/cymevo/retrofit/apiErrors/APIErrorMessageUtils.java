package com.cymevo.retrofit.apiErrors;

import com.google.gson.Gson;

import api.ApiError;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Reads the backend's error bodies ({"message": "..."}).
 */
public class APIErrorMessageUtils {
    private final Gson gson;

    public APIErrorMessageUtils(Gson gson) {
        this.gson = gson;
    }

    /**
     * The error of a failed response, or null when its body holds none.
     */
    public ApiError parseError(Response<?> response) {
        ResponseBody body = response.errorBody();
        if (body == null) return null;
        try {
            return gson.fromJson(body.string(), ApiError.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The backend's message for an HTTP failure, else the failure's own message.
     */
    public String parseError(Throwable throwable) {
        if (throwable instanceof HttpException && ((HttpException) throwable).response() != null) {
            ApiError error = parseError(((HttpException) throwable).response());
            if (error != null && error.getMessage() != null) return error.getMessage();
        }
        return throwable.getLocalizedMessage() == null ? throwable.toString() : throwable.getLocalizedMessage();
    }
}
