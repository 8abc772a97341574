/*
 * Gson model of one result row; Gson fills the fields, mapping created_at to createdAt, and the
 * getters only read them.
 */
package com.zalriro.livebettinggoal.models;

import com.google.gson.annotations.SerializedName;

/**
 * A finished tip with its result.
 */
public class Result {

    private String tip;

    private String result;

    @SerializedName("created_at")
    private String createdAt;

    public String getTip() {
        return tip;
    }

    public String getResult() {
        return result;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
