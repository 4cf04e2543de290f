/*
 * Retrofit endpoints for conference votings. They list a conference's voting events, fetch the one
 * tied to a presentation, cast a vote on a question and read that question's results.
 */
package com.cymevo.retrofit.apiServices;

import com.cymevo.models.VotingEvent;
import com.cymevo.models.apiPostModels.VotePost;
import com.cymevo.models.apiResponseModels.VotingQuestion;
import com.cymevo.models.wrappers.ArrayDataWrapper;
import com.cymevo.models.wrappers.ObjectDataWrapper;

import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface VotingService {
    @GET("conferences/{id}/votings")
    Single<ArrayDataWrapper<VotingEvent>> getVotings(@Path("id") Integer conferenceId);

    @GET("presentations/{id}/voting")
    Single<ObjectDataWrapper<VotingEvent>> getVoting(@Path("id") int presentationId);

    /**
     * A second vote replaces the first.
     */
    @POST("voting/questions/{id}/vote")
    Completable vote(@Path("id") int questionId, @Body VotePost vote);

    /**
     * Results are keyed by the same question id that vote posts to.
     */
    @GET("voting/questions/{id}/results")
    Single<ObjectDataWrapper<VotingQuestion>> getResults(@Path("id") int questionId);
}
