// Stand-in for the WeChat SDK's image object (see b): the local path of the image.
package com.tencent.mm.sdk.a;

public class f {
    public String path;

    public void a(String path) {
        this.path = path;
    }
}
