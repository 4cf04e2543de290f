package com.cymevo.retrofit.apiServices;

import com.cymevo.models.PresentationId;
import com.cymevo.models.ServerNotification;
import com.cymevo.models.UserData;
import com.cymevo.models.apiPostModels.UserPost;
import com.cymevo.models.apiResponseModels.ConferenceData;
import com.cymevo.models.wrappers.ArrayDataWrapper;
import com.cymevo.models.wrappers.ObjectDataWrapper;
import com.cymevo.retrofit.DownloadProgressInterceptor;
import com.cymevo.roomDatabase.models.Event;
import com.cymevo.roomDatabase.models.TrackUserAction;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Tag;

public interface ConferenceService {
    /**
     * All data of a conference; the listener hears how much of the answer has arrived.
     */
    @GET("conferences/{id}/data")
    Single<ConferenceData> download(@Path("id") int conferenceId,
                                    @Tag DownloadProgressInterceptor.Listener listener);

    /**
     * What changed since the given data version.
     */
    @GET("conferences/{id}/updates")
    Single<ConferenceData> getUpdates(@Path("id") int conferenceId, @Query("version") int version);

    /**
     * type null lists every event; "user" the signed-in user's, "organization" those of the
     * user's organization.
     */
    @GET("events")
    Single<ArrayDataWrapper<Event>> getEvents(@Query("type") String type);

    @GET("events/{id}")
    Single<ObjectDataWrapper<Event>> getEvent(@Path("id") int eventId);

    /**
     * Registers the signed-in user for the event and answers the updated user.
     */
    @POST("events/{id}/join")
    Single<ObjectDataWrapper<UserData>> joinEvent(@Path("id") int eventId);

    @GET("conferences/{id}/notifications")
    Single<ArrayDataWrapper<ServerNotification>> getNotifications(@Path("id") Integer conferenceId);

    @GET("conferences/{id}/recommendations")
    Single<ArrayDataWrapper<PresentationId>> getRecommendations(@Path("id") Integer conferenceId);

    /**
     * A visitor checks in at an exhibitor's booth with the code scanned there.
     */
    @POST("sponsors/{id}/check-in")
    Completable checkIn(@Path("id") int sponsorId, @Body UserPost badge);

    @POST("track")
    Completable track(@Body List<TrackUserAction> actions);
}
