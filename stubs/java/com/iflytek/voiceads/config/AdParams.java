// Stand-in for the iFLYTEK ad SDK's request parameters: the ad type and unit, and the values set
// with setParameter.
package com.iflytek.voiceads.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AdParams {
    private final String adType;
    private final String adUnitId;
    private final Map<String, String> parameters = new HashMap<String, String>();

    public AdParams(Context context, String adType, String adUnitId) {
        this.adType = adType;
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    // Only a boot (splash) ad request is a boot request.
    public boolean isBoot() {
        return "boot".equals(adType);
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }
}
