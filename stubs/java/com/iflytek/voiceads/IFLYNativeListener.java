// Stand-in for the iFLYTEK ad SDK's native-ad listener: the ads loaded, or the error.
package com.iflytek.voiceads;

import java.util.List;

public interface IFLYNativeListener {
    void onADLoaded(List<NativeADDataRef> ads);

    void onAdFailed(AdError error);
}
