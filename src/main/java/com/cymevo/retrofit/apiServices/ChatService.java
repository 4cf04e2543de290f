package com.cymevo.retrofit.apiServices;

import com.cymevo.models.ChatMessage;
import com.cymevo.models.ChatRoom;
import com.cymevo.models.wrappers.ArrayDataWrapper;
import com.cymevo.models.wrappers.ObjectDataWrapper;
import com.cymevo.roomDatabase.models.ChatUser;

import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Chat of the signed-in user. A one-to-one room's id is "u<smaller user id>_u<larger user id>";
 * the first message creates it.
 */
public interface ChatService {
    @POST("chat/activate")
    Single<ObjectDataWrapper<ChatUser>> activate();

    @GET("chat/profile")
    Single<ObjectDataWrapper<ChatUser>> getProfile();

    @POST("chat/profile/visible")
    Single<ObjectDataWrapper<ChatUser>> setVisible(@Query("visible") boolean visible);

    /**
     * The visible chat users other than the signed-in one.
     */
    @GET("chat/contacts")
    Single<ArrayDataWrapper<ChatUser>> getContacts();

    @GET("chat/rooms")
    Single<ArrayDataWrapper<ChatRoom>> getRooms();

    /**
     * Leaves the room; it is gone once nobody is left.
     */
    @DELETE("chat/rooms/{id}")
    Completable deleteRoom(@Path("id") String roomId);

    @GET("chat/rooms/{id}/messages")
    Single<ArrayDataWrapper<ChatMessage>> getMessages(@Path("id") String roomId);

    @POST("chat/rooms/{id}/messages")
    Single<ObjectDataWrapper<ChatMessage>> sendMessage(@Path("id") String roomId, @Body ChatMessage message);
}
