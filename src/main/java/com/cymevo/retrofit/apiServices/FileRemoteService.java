package com.cymevo.retrofit.apiServices;

import io.reactivex.Single;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FileRemoteService {
    /**
     * Streams a material archive; url is absolute or relative to the base URL.
     */
    @Streaming
    @GET
    Single<Response<ResponseBody>> downloadZip(@Url String url, @Query("type") String type);
}
