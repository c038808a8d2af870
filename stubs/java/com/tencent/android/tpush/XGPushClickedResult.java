// Stand-in for the XG push SDK's clicked or cleared notification (see XGPushBaseReceiver).
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushClickedResult extends XGPushShowedResult {
    private final long actionType;

    XGPushClickedResult(Intent intent) {
        super(intent);
        actionType = intent.getLongExtra("actionType", 0);
    }

    public long getActionType() {
        return actionType;
    }
}
