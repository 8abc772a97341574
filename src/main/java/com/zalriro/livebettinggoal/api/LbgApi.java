package com.zalriro.livebettinggoal.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalriro.livebettinggoal.config.Config;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit on Config.base_url. Every request asks for JSON as an ajax call, so the server answers
 * errors as JSON, and carries the stored auth_token, if any, as a Bearer token.
 */
public class LbgApi {

    public static Retrofit getClient(Context context) {
        SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder()
                    .header("Accept", "application/json")
                    .header("X-Requested-With", "XMLHttpRequest");
            String auth_token = pref.getString("auth_token", null);
            if (auth_token != null) {
                request.header("Authorization", "Bearer " + auth_token);
            }
            return chain.proceed(request.build());
        }).build();
        return new Retrofit.Builder()
                .baseUrl(Config.base_url + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
