/*
 * Parses one page from the ad server: the paging counters and an "ads" array read entry by entry
 * through AdInfo.fromJson.
 */
package com.duapps.ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of ads from the ad server.
 */
public class AdListResponse {
    public List<AdInfo> ads = new ArrayList<>();
    public int totalCount;
    public int pageSize;
    public int pageIndex;

    public static AdListResponse fromJson(JSONObject json) throws JSONException {
        AdListResponse response = new AdListResponse();
        response.totalCount = json.optInt("totalCount");
        response.pageSize = json.optInt("pageSize");
        response.pageIndex = json.optInt("pageIndex");
        // An absent "ads" array leaves the list empty rather than null; an entry that is not an
        // object makes getJSONObject throw.
        JSONArray list = json.optJSONArray("ads");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                response.ads.add(AdInfo.fromJson(list.getJSONObject(i)));
            }
        }
        return response;
    }
}
