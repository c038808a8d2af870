// Stand-in for the GDT ad SDK's banner sizes (com.qq.e.ads.banner).
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
