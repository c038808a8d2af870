// Stand-in for the iFLYTEK ad SDK's constants.
package com.iflytek.voiceads.utils;

public class AdConstants {
    public static class AdType {
        public static final String NATIVE = "native";
    }
}
