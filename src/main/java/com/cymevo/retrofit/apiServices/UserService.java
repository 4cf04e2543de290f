package com.cymevo.retrofit.apiServices;

import com.cymevo.models.OrderedPresentationIds;
import com.cymevo.models.UserData;
import com.cymevo.models.apiPostModels.UserPost;
import com.cymevo.models.apiResponseModels.LoginStatus;
import com.cymevo.models.wrappers.ArrayDataWrapper;
import com.cymevo.models.wrappers.ObjectDataWrapper;

import io.reactivex.Completable;
import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Sign-in state lives in the session cookie the client keeps (PreferenceStore.getCookie).
 */
public interface UserService {
    @GET("users/status")
    Single<ObjectDataWrapper<LoginStatus>> getLoginStatus(@Query("login") String login);

    /**
     * login, password; after a reset also code.
     */
    @POST("users/login")
    Single<ObjectDataWrapper<UserData>> login(@Body UserPost user);

    /**
     * login (e-mail), password, name, city, speciality, country, referralCode.
     */
    @POST("users/register")
    Single<ObjectDataWrapper<UserData>> register(@Body UserPost user);

    /**
     * login: the backend sends an access code, with which login (login, code, new password) signs in.
     */
    @POST("users/password/reset")
    Completable resetPassword(@Body UserPost user);

    @POST("users/logout")
    Completable logout();

    @GET("users/me")
    Single<ObjectDataWrapper<UserData>> getUser();

    /**
     * name, email, city, speciality, country.
     */
    @PUT("users/me")
    Single<ObjectDataWrapper<UserData>> updateUser(@Body UserPost user);

    @DELETE("users/me/accounts/{method}")
    Single<ObjectDataWrapper<UserData>> unlinkAccount(@Path("method") String method);

    /**
     * password, newPassword.
     */
    @POST("users/password")
    Completable changePassword(@Body UserPost user);

    /**
     * code: registers the user's conference badge, which registers the user for its conference.
     */
    @POST("users/badge")
    Single<ObjectDataWrapper<UserData>> submitBadge(@Body UserPost badge);

    @GET("users/orders")
    Single<ObjectDataWrapper<OrderedPresentationIds>> getOrders(@Query("user_id") Integer userId);

    @GET("cities")
    Single<ArrayDataWrapper<String>> getCities();

    @GET("specialities")
    Single<ArrayDataWrapper<String>> getSpecialities();
}
