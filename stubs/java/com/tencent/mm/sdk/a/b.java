// Stand-in for the WeChat SDK's API object (com.tencent.mm.sdk.a, names as the app calls them).
// WeChat is another app and is not rebuilt here: a(String) registers the app id; a(request)
// sends a share request and answers whether it was accepted (an app id registered and the
// request's image file there).
package com.tencent.mm.sdk.a;

public interface b {
    boolean a(String appId);

    boolean a(com.tencent.mm.sdk.a.c.a request);
}
