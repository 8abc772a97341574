package com.zalriro.livebettinggoal.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of finished tips, with the number of the last page.
 */
public class TipsResults {

    private List<Result> data;

    @SerializedName("last_page")
    private int lastPage;

    public List<Result> getData() {
        return data;
    }

    public int getLastPage() {
        return lastPage;
    }
}
