// Stand-in for the iFLYTEK ad SDK's server address. The host is mapped to this machine by
// stubs/hosts, where the backend replacement's plain stand-in for the ad server answers on this port.
package com.iflytek.voiceads.config;

public class ApiUrls {
    public static final String AD_URL = "http://ads.voiceads.example:8090/ad";
}
