// Stand-in for the iFLYTEK ad SDK's body encryption: the body is passed through as it is.
package com.iflytek.voiceads.utils;

public class Encryptor {
    public static byte[] encrypt(byte[] data) {
        return data;
    }
}
