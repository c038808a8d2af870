// Stand-in for the iFLYTEK ad SDK's banner sizes.
package com.iflytek.voiceads;

public enum IFLYAdSize {
    BANNER
}
