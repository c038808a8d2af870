// Stand-in for the WeChat SDK's API factory (see b).
package com.tencent.mm.sdk.a;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class d {
    public static b a(Context context, String appId) {
        return new b() {
            private String registeredId;

            public boolean a(String id) {
                registeredId = id;
                return true;
            }

            public boolean a(com.tencent.mm.sdk.a.c.a request) {
                boolean ok = registeredId != null && request.b != null && request.b.e != null
                        && request.b.e.path != null && new File(request.b.e.path).isFile();
                Log.i("WeChatStandIn", "share " + request.a_3 + " scene=" + request.c + " image="
                        + (request.b == null || request.b.e == null ? null : request.b.e.path) + " description="
                        + (request.b == null ? null : request.b.c) + " -> " + ok);
                return ok;
            }
        };
    }
}
