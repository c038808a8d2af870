// Stand-in for the iFLYTEK ad SDK's landing: opens the URL with ACTION_VIEW.
package com.iflytek.voiceads.request;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.voiceads.config.AdParams;

public class AdClickHandler {
    public static void openUrl(Context context, Object source, String url, AdParams adParams, Object extra) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
