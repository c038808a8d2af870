// Stand-in for the WeChat SDK's share request (see com.tencent.mm.sdk.a.b): a_3 transaction, b the
// message, c the scene (1 moments).
package com.tencent.mm.sdk.a.c;

public class a {
    public String a_3;
    public com.tencent.mm.sdk.a.g b;
    public int c;
}
