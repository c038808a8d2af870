// Stand-in for Tencent's sign-in SDK (com.tencent.tauth), a sign-in service that is not rebuilt
// here: the app only creates its instance, which keeps the app id.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }
}
