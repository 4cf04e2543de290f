/*
 * Retrofit endpoints that keep the user's timeline for one conference in step with the backend.
 * They add or remove presentations by id lists, read the ids the backend holds, and fetch the
 * conference itself.
 */
package com.cymevo.retrofit.apiServices;

import com.cymevo.models.PresentationId;
import com.cymevo.models.apiPostModels.TimelineIds;
import com.cymevo.models.apiPostModels.TimelineRemoveIds;
import com.cymevo.models.wrappers.ArrayDataWrapper;
import com.cymevo.roomDatabase.models.Conference;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface TimelineService {
    /**
     * The type is a Maybe of the raw Response, so the caller can read the HTTP status of any
     * answer; the Void body carries nothing.
     */
    @POST("conferences/{id}/timeline")
    Maybe<Response<Void>> addToTimeline(@Body TimelineIds ids, @Path("id") Integer conferenceId);

    /**
     * Removal uses its own POST path, with the ids in the body rather than in a DELETE.
     */
    @POST("conferences/{id}/timeline/remove")
    Maybe<Response<Void>> removeFromTimeline(@Body TimelineRemoveIds ids, @Path("id") Integer conferenceId);

    /**
     * Emits the wrapped list of presentation ids stored on the backend for this conference.
     */
    @GET("conferences/{id}/timeline")
    Observable<ArrayDataWrapper<PresentationId>> getTimeline(@Path("id") Integer conferenceId);

    @GET("conferences/{id}")
    Single<Conference> getConference(@Path("id") Integer conferenceId);
}
