// Stand-in for the iFLYTEK ad SDK's download of a download ad: asks first when told to, then
// hands the URL on with ACTION_VIEW, as AdClickHandler does.
package com.iflytek.voiceads.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.iflytek.voiceads.request.AdClickHandler;

public class DownloadDialog {
    public static void show(final Activity activity, final String url, boolean needAlert) {
        if (!needAlert) {
            AdClickHandler.openUrl(activity, null, url, null, null);
            return;
        }
        new AlertDialog.Builder(activity).setMessage("下载该应用？")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AdClickHandler.openUrl(activity, null, url, null, null);
                    }
                }).setNegativeButton("取消", null).show();
    }
}
