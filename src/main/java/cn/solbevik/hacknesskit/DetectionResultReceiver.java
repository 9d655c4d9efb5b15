/*
 * Broadcast receiver that turns a detection-result broadcast into a status-update message on the
 * activity's uiHandler, so the UI reacts on that handler's thread. Intents with any action other
 * than ACTION_DETECTION_RESULT are ignored.
 */
package cn.solbevik.hacknesskit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

final class DetectionResultReceiver extends BroadcastReceiver {
    private VisiHacknessActivity activity;

    DetectionResultReceiver(VisiHacknessActivity activity) {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.equals(VisiHacknessActivity.ACTION_DETECTION_RESULT, action)) {
            // A missing result extra reads as false and takes the failure path; a missing custom
            // message falls back to a built-in default text for passed or failed.
            boolean flag = intent.getBooleanExtra("cn.solbevik.hacknesskit.EXTRA_DETECTION_RESULT", false);
            String tips = intent.getStringExtra("cn.solbevik.hacknesskit.EXTRA_DETECTION_CUSTOM_MSG");
            if (flag) {
                // The message carries the pass or fail state as arg1, MESSAGE_ARG2_STATE_EVENT as
                // arg2 and the text as obj.
                this.activity.uiHandler.obtainMessage(VisiHacknessActivity.MESSAGE_WHAT_STATUS_UPDATE,
                        VisiHacknessActivity.STATE_PASSED, VisiHacknessActivity.MESSAGE_ARG2_STATE_EVENT,
                        tips == null ? "\u6d3b\u4f53\u68c0\u6d4b\u901a\u8fc7" : tips).sendToTarget();
            } else {
                this.activity.uiHandler.obtainMessage(VisiHacknessActivity.MESSAGE_WHAT_STATUS_UPDATE,
                        VisiHacknessActivity.STATE_FAILED, VisiHacknessActivity.MESSAGE_ARG2_STATE_EVENT,
                        tips == null ? "\u6d3b\u4f53\u68c0\u6d4b\u672a\u901a\u8fc7" : tips).sendToTarget();
            }
        }
    }
}
