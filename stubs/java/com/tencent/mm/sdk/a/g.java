// Stand-in for the WeChat SDK's media message (see b): b title, c description, e the image.
package com.tencent.mm.sdk.a;

public class g {
    public String b;
    public String c;
    public f e;
}
