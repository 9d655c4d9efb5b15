/*
 * Shows a pass or fail verdict, coloured to match, and a details text built from the intent's
 * string extras; its button only closes the screen.
 */
package com.lanterex.live_test;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * The outcome of the face comparison, from the extras PhotoforworkActivity sends.
 */
public class EndResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_result);
        // The intent must carry extras, or the lookups below fail with a NullPointerException.
        Bundle extras = getIntent().getExtras();
        // Only the exact string "1" counts as a pass; a missing result shows the fail text.
        boolean passed = "1".equals(extras.getString("result"));
        TextView verdict = findViewById(R.id.end_verdict);
        verdict.setText(passed ? "认证通过" : "认证未通过");
        verdict.setTextColor(getResources().getColor(passed ? R.color.visi_pass_color : R.color.visi_normal_color));
        String details = "比对分数：" + extras.getString("comparcores")
                + "\n身份证号：" + extras.getString("idcard")
                + "\n认证任务：" + extras.getString("taskitems");
        // The next-time line is added only when that extra is present and non-empty.
        if (!TextUtils.isEmpty(extras.getString("nexttime"))) {
            details += "\n下次认证时间：" + extras.getString("nexttime");
        }
        ((TextView) findViewById(R.id.end_details)).setText(details);
        findViewById(R.id.end_finish_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
