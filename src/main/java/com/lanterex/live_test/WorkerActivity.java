/*
 * Loads the worker's task for the phone number in the intent, and lets the worker start the
 * ID-card photo or the face comparison. loadTask asks the server on a new thread. showTask then
 * runs on the UI thread: it stores the card number and ids in fields, puts the operator and task
 * list in AppState, and enables the face button. The face button hands those three values on as
 * extras, so they are set only after a successful answer.
 */
package com.lanterex.live_test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanterex.live_test.net.SfrzHttp;
import com.lanterex.live_test.net.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in worker's task: the ID-card photo and the face comparison start from here.
 */
public class WorkerActivity extends Activity implements View.OnClickListener {

    private TextView taskView;
    private Button faceButton;
    private String phone;
    private String idCard;
    private String idenId;
    private String objectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker);
        phone = getIntent().getStringExtra("phone");
        ((TextView) findViewById(R.id.worker_phone)).setText("手机号：" + phone);
        taskView = findViewById(R.id.worker_task);
        faceButton = findViewById(R.id.worker_face_button);
        faceButton.setOnClickListener(this);
        findViewById(R.id.worker_idcard_button).setOnClickListener(this);
        loadTask();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.worker_idcard_button:
                startActivity(new Intent(this, PhotographActivity.class));
                break;
            // Sends the stored ids; until showTask has succeeded, they are null.
            case R.id.worker_face_button:
                Intent intent = new Intent(this, PhotoforworkActivity.class);
                intent.putExtra("idcard", idCard);
                intent.putExtra("idenid", idenId);
                intent.putExtra("objectid", objectId);
                startActivity(intent);
                break;
        }
    }

    /**
     * postWorkerInfo blocks, so it runs on a worker thread and the answer is shown on the UI
     * thread.
     */
    private void loadTask() {
        final String phoneId = Util.getPhoneID(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String workerInfo = SfrzHttp.postWorkerInfo(phoneId, phone);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTask(workerInfo);
                    }
                });
            }
        }).start();
    }

    private void showTask(String workerInfo) {
        try {
            JSONObject jsonObject = new JSONObject(workerInfo);
            // Any resultcode other than "0" leaves the face button as it was and the fields unset.
            if (!jsonObject.getString("resultcode").equals("0")) {
                taskView.setText("未找到认证任务");
                return;
            }
            // A missing key throws JSONException and ends in the network message. So does the
            // non-JSON "exception" that SfrzHttp returns when it cannot reach the server.
            idCard = jsonObject.getString("idcard");
            idenId = jsonObject.getString("idenid");
            objectId = jsonObject.getString("objectid");
            AppState.operatorId = jsonObject.getString("operatorid");
            AppState.taskList = jsonObject.getJSONArray("taskitems");
            // join quotes string elements, so ["a","b"] becomes "a"、"b", and the replace leaves
            // a、b.
            taskView.setText("认证任务：" + AppState.taskList.join("、").replace("\"", ""));
            faceButton.setEnabled(true);
        } catch (JSONException e) {
            taskView.setText("网络异常，请检查后重试");
        }
    }
}
