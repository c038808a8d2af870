// Stand-in for the iFLYTEK ad SDK's error (com.iflytek.voiceads), an outside ad service that is
// not rebuilt here: an exception carrying the error code.
package com.iflytek.voiceads;

public class AdError extends Exception {
    private final int errorCode;

    public AdError(int errorCode) {
        super("ad error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
