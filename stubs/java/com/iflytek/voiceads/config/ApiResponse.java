// Stand-in for the iFLYTEK ad SDK's answer parser. The ad server answers JSON of the form
// {"code": 70200, "ads": [ {title, sub_title, icon, image, adtype, landing_url, impr_url: [...],
// click_url: [...]}, ... ]}; code 70200 means ads were found.
package com.iflytek.voiceads.config;

import android.content.Context;

import com.iflytek.voiceads.AdError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    public int code;
    public JSONArray adList;

    public ApiResponse(Context context) {
    }

    // An answer that is not JSON, or has no code, is error 71003.
    public void parse(String answer) throws AdError {
        try {
            JSONObject json = new JSONObject(answer);
            code = json.getInt("code");
            adList = json.optJSONArray("ads");
            if (adList == null) {
                adList = new JSONArray();
            }
        } catch (JSONException e) {
            throw new AdError(71003);
        }
    }
}
