package com.cymevo.retrofit.apiServices;

import com.cymevo.models.Banner;
import com.cymevo.models.wrappers.ObjectDataWrapper;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BannerService {
    /**
     * The next banner of a slot ("Top Banner", "Bottom Banner", "Popup Banner", ...); a null
     * conference asks for the landing screens' banners, healthcare 1 lets healthcare-only banners
     * through.
     */
    @GET("banners/next")
    Observable<ObjectDataWrapper<Banner>> getNextBanner(@Query("name") String name,
                                                        @Query("conference_id") Integer conferenceId,
                                                        @Query("hcp") int healthcare);
}
