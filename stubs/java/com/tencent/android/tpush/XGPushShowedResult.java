// Stand-in for the XG push SDK's shown notification (see XGPushBaseReceiver).
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushShowedResult {
    protected final long msgId;
    protected final String title;
    protected final String content;
    protected final String customContent;
    protected final String activity;

    XGPushShowedResult(Intent intent) {
        msgId = intent.getLongExtra("msgId", 0);
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        customContent = intent.getStringExtra("customContent");
        activity = intent.getStringExtra("activity");
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCustomContent() {
        return customContent;
    }

    public String getActivity() {
        return activity;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[msgId=" + msgId + ", title=" + title + ", content=" + content + "]";
    }
}
