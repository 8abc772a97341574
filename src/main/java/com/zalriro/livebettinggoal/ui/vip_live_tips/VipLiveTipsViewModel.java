/*
 * Holds one VIP tip's text and creation timestamp, read from the server's JSON; fromJson turns a
 * whole array into a list in array order.
 */
package com.zalriro.livebettinggoal.ui.vip_live_tips;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipLiveTipsViewModel extends ViewModel {
    String tip, timestamp;

    /**
     * Private, so instances come only from fromJson. A missing key stops reading at that key and
     * leaves it and any later field null; for example, no "tip" leaves both fields null.
     */
    private VipLiveTipsViewModel(JSONObject jsonObject) {
        try {
            this.tip = jsonObject.getString("tip");
            this.timestamp = jsonObject.getString("created_at");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-object entry is logged and skipped, so the list can be shorter than the array; an
     * empty array gives an empty list.
     */
    public static ArrayList<VipLiveTipsViewModel> fromJson(JSONArray jsonObjects) {
        ArrayList<VipLiveTipsViewModel> vipLiveTipsViewModels = new ArrayList<VipLiveTipsViewModel>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                vipLiveTipsViewModels.add(new VipLiveTipsViewModel(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return vipLiveTipsViewModels;
    }
}
