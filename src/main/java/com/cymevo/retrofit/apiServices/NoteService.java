/*
 * Retrofit endpoints for the user's presentation notes. They read every note or one presentation's
 * notes, add a note under a presentation, and delete a note by its own id. Each call is a lazy
 * RxJava source that sends its request when subscribed.
 */
package com.cymevo.retrofit.apiServices;

import com.cymevo.models.wrappers.ArrayDataWrapper;
import com.cymevo.models.wrappers.ObjectDataWrapper;
import com.cymevo.roomDatabase.models.Note;

import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface NoteService {
    /**
     * The user's notes on all presentations.
     */
    @GET("notes")
    Single<ArrayDataWrapper<Note>> getAllNotes();

    @GET("presentations/{id}/notes")
    Single<ArrayDataWrapper<Note>> getNotes(@Path("id") int presentationId);

    /**
     * Answers the stored note with its id and creation time.
     */
    @POST("presentations/{id}/notes")
    Single<ObjectDataWrapper<Note>> addNote(@Path("id") int presentationId, @Body Note note);

    /**
     * The id here is the note id that addNote answers with, not a presentation id.
     */
    @DELETE("notes/{id}")
    Completable deleteNote(@Path("id") int noteId);
}
