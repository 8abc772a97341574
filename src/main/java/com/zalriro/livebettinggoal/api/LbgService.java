/*
 * Retrofit endpoints for one page of free or VIP tip results, each sending the page number as a
 * query parameter and parsing a TipsResults.
 */
package com.zalriro.livebettinggoal.api;

import com.zalriro.livebettinggoal.models.TipsResults;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LbgService {

    @GET("freeLiveTipResult")
    Call<TipsResults> getFreeLiveTipResult(@Query("page") int page);

    @GET("vipLiveTipResult")
    Call<TipsResults> getVipLiveTipResult(@Query("page") int page);
}
