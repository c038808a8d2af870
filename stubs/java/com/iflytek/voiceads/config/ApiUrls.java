// Stand-in for the iFLYTEK ad SDK's server address. The host is mapped to this machine by
// stubs/hosts, on a port of its own; the ad server itself is not rebuilt.
package com.iflytek.voiceads.config;

public class ApiUrls {
    public static final String AD_URL = "http://ads.voiceads.example:8090/ad";
}
