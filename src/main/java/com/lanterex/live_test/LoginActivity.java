/*
 * Login screen that checks a phone number with a server, asks for an SMS code, and signs the user
 * in once the code is accepted. A send click reads the phone field and starts a background thread
 * that posts the device ID and phone through SfrzHttp, then reads "resultcode" from the reply.
 * Code "0" calls startCountdown, which requests the SMS code and runs a 30-second countdown thread
 * that reports to countdownHandler on the main thread. A login click submits the code, and
 * smsListener gets the outcome; on success it runs playTransition, whose end saves the login and
 * opens WorkerActivity. phoneNumber, counting and countdown are shared between the main thread and
 * the worker threads.
 */
package com.lanterex.live_test;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import sms.verify.CodeCallback;
import sms.verify.SmsManager;
import sms.verify.StatusListener;

import com.lanterex.live_test.net.SfrzHttp;
import com.lanterex.live_test.net.Util;
import com.lanterex.live_test.utils.PulseInterpolator;
import com.lanterex.live_test.utils.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText phoneEdit, codeEdit;   //手机号输入框，验证码输入框
    private Button sendButton;  //发送验证码按钮
    private TextView loginView;
    private View successView;
    private View logoView;
    private Activity activity;
    private LinearLayout formLayout;
    private LinearLayout footerLayout;
    /**
     * Rewritten on every send or login click; the worker threads, startCountdown and
     * saveLoginAndEnter all read whatever value was stored last.
     */
    private String phoneNumber;
    /**
     * Measured width of loginView, stored on a successful event 3 and passed to playTransition as
     * the final margin size.
     */
    private float viewWidth;
    private float viewHeight;
    private String verifyCode;  //验证码
    /**
     * Receives SmsManager events. For event 2 only result 0 is handled, as an error. For any other
     * event, result -1 counts as success only when the event is 3, and every other result is
     * handled as an error. Each Toast is wrapped in runOnUiThread so it is shown on the main
     * thread, whatever thread calls onEvent.
     */
    private StatusListener smsListener = new StatusListener() {
        @Override
        public void onEvent(int event, int result, Object data) {
            if (event == 2) {
                if (result == -1) {

                } else if (result == 0) {
                    // In the error case, data is cast to Throwable; a different type would throw
                    // ClassCastException here.
                    final Throwable throwable = (Throwable) data;
                    throwable.printStackTrace();
                    Log.i("LoginActivity", throwable.toString());
                    try {
                        // The error message is parsed as JSON. If the text is not JSON, the catch
                        // below only prints the stack trace and no Toast is shown.
                        JSONObject jsonObject = new JSONObject(throwable.getMessage());
                        String status = jsonObject.optString("status");
                        // An empty or missing "status" shows nothing. Any non-empty status other
                        // than "477" is reported as a wrong code.
                        if (!TextUtils.isEmpty(status)) {
                            if (status.equals("477")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this, "超出当前短信认证次数", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (result == -1) {
                    if (event == 3) {
                        // The sizes are read before the Runnable is posted and reach it through
                        // the fields, so playTransition gets the button's measured width.
                        viewWidth = loginView.getMeasuredWidth();
                        viewHeight = loginView.getMeasuredHeight();
                        Log.i("LoginActivity", "成功");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "登陆通过", Toast.LENGTH_SHORT).show();
                                // Hides the form and footer so that only the logo stays visible
                                // while it animates.
                                formLayout.setVisibility(View.INVISIBLE);
                                footerLayout.setVisibility(View.INVISIBLE);
                                playTransition(logoView, viewWidth, viewHeight);
                            }
                        });
                        //提交验证码成功
                    }
                } else {
                    // Same handling as the event 2 error branch: parse the message as JSON, then
                    // show the limit Toast for "477" or the wrong-code Toast for any other
                    // non-empty status.
                    final Throwable throwable = (Throwable) data;
                    throwable.printStackTrace();
                    Log.i("LoginActivity", throwable.toString());
                    try {
                        JSONObject jsonObject = new JSONObject(throwable.getMessage());
                        String status = jsonObject.optString("status");
                        if (!TextUtils.isEmpty(status)) {
                            if (status.equals("477")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this, "超出当前短信认证次数", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs for every event, after this listener's own handling.
            super.onEvent(event, result, data);
        }
    };
    /**
     * Device ID from Util.getPhoneID, set in onCreate and sent with every worker-info post.
     */
    private String phoneId;
    /**
     * Built during field initialisation, which Android performs on the main thread, so
     * handleMessage runs there. Worker threads post to it so they never touch sendButton directly.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case countdownTick:
                    // Each tick lowers the countdown that the startCountdown thread polls.
                    // Starting from 30, the first tick shows "(稍后再发)29".
                    countdown--;
                    sendButton.setText("(稍后再发)" + countdown);
                    break;
                case countdownComplete:
                    // Re-enables the button and resets countdown to 30 so the next countdown
                    // starts from the full time.
                    sendButton.setEnabled(true);
                    countdown = CountdownMaxTime;
                    sendButton.setText("重新发送");
                    break;
                // Posted by the send threads for an unknown resultcode and for any exception
                // during the post or the parsing.
                case networkError:
                    Toast.makeText(activity, "网络异常，请检查后重试", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    private int countdown = CountdownMaxTime;
    /**
     * Set when a countdown starts, cleared by the countdown thread, and read by the send handlers
     * and startCountdown to ignore a new send while a countdown runs.
     */
    boolean counting = false;
    /**
     * Message codes for countdownHandler; only their distinctness matters to the switch.
     */
    private static final int countdownTick = 1;  //倒计时中
    private static final int countdownComplete = 2; //倒计时结束
    private static final int networkError = 3;    //网络异常
    private static final int CountdownMaxTime = 30; //倒计时最大时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView; Android throws if the feature is
        // requested after content has been added.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无title
        setContentView(R.layout.activity_login);
        // Binds the send button to onViewClicked through LoginActivity_ViewBinding. This needs the
        // layout set on the line above.
        ButterKnife.bind(this);
        activity = this;
        phoneId = Util.getPhoneID(this);
        // Registered here and removed in onDestroy, so callbacks only reach this activity while it
        // exists.
        SmsManager.registerListener(smsListener);
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops SmsManager from calling into this activity, including its views, after it is
        // destroyed.
        SmsManager.unregisterListener(smsListener);
    }

    @OnClick(R.id.send_verification_code_button)
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.send_verification_code_button:
                // Read on the main thread before the counting check, so phoneNumber is refreshed
                // even when this click is ignored.
                phoneNumber = phoneEdit.getText().toString().trim();
                if (counting) return;   //如果正在倒计时中，则不允许点击发送验证码按钮
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Empty input shows "输入不能为空". A non-empty number that fails
                        // PhoneUtils.isValidPhone shows "请输入正确的手机号". Only a valid number reaches
                        // the server.
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            if (PhoneUtils.isValidPhone(phoneNumber)) {//判断手机号码是否符合规范
                                Util.getStampTime();
                                try {
                                    String workerInfo = SfrzHttp.postWorkerInfo(phoneId,phoneNumber);
                                    // A reply that is not JSON throws JSONException and leads to
                                    // the network-error Toast.
                                    JSONObject jsonObject = new JSONObject(workerInfo);
                                    // getString throws if "resultcode" is absent; that lands in
                                    // the catch below, which shows the network-error Toast.
                                    String resultcode = jsonObject.getString("resultcode");
                                    // Maps the server's resultcode: "0" goes to startCountdown,
                                    // and "-1" through "5" each show their own Toast. Any other
                                    // value, for example "7", is shown as a network error.
                                    if (resultcode.equals("-1")) {//消息认证失败
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, "消息认证失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else if (resultcode.equals("0")) {
                                        // Called on this worker thread. startCountdown is
                                        // synchronized and checks counting again, so only one
                                        // countdown starts.
                                        startCountdown();
                                    } else if (resultcode.equals("1")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, "该用户不存在", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else if (resultcode.equals("2")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, "该用户已过期，请重新提交申请", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else if (resultcode.equals("3")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, "缺失部分字段", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else if (resultcode.equals("4")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, "服务端出错", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else if (resultcode.equals("5")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, "不存在该人员的认证任务", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        countdownHandler.sendEmptyMessage(networkError);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    countdownHandler.sendEmptyMessage(networkError);
                                } catch (Exception e) {
                                    // Any other failure from the post, such as a thrown I/O error,
                                    // gets the same network-error message.
                                    e.printStackTrace();
                                    countdownHandler.sendEmptyMessage(networkError);
                                }

                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "输入不能为空", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();

                break;
        }
    }


    /**
     * Click on loginView submits the entered code. Both fields must be non-empty; the outcome
     * arrives later in smsListener.
     */
    @Override
    public void onClick(View v) {
        phoneNumber = phoneEdit.getText().toString().trim();    //获取输入的手机号码
        verifyCode = codeEdit.getText().toString().trim();      //获取输入的验证码
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sends the code with country code "86". Nothing is returned here; the result comes back
        // in smsListener, where event 3 with result -1 is the success branch.
        SmsManager.submitCode("86", phoneNumber, verifyCode);
    }

    /**
     * 存储登陆时间和当前操作员ID到本地
     */
    private void saveLoginAndEnter() {
        // Called only from the end of playTransition, so the login is saved after the transition
        // animation finishes.
        String time = Util.getTimeStr();
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor edit = config.edit();
        edit.putString("time_login", time);
        edit.putString("phone", phoneNumber);
        // commit writes synchronously, so "time_login" and "phone" are stored before
        // WorkerActivity starts.
        edit.commit();
        Toast.makeText(this, "成功", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, WorkerActivity.class);
        intent.putExtra("phone", phoneNumber);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so Back from WorkerActivity does
        // not return here.
        finish();
    }


    /**
     * 绑定View
     */

    private void bindViews() {
        // Valid only after setContentView in onCreate; before that, each lookup returns null.
        phoneEdit = findViewById(R.id.phone_edit);
        codeEdit = findViewById(R.id.verification_code_edit);
        sendButton = findViewById(R.id.send_verification_code_button);
        loginView = findViewById(R.id.get_verification_code_message);
        successView = findViewById(R.id.success_view);
        logoView = findViewById(R.id.login_logo_view);
        formLayout = findViewById(R.id.form_layout);
        footerLayout = findViewById(R.id.footer_layout);
        // Only loginView is wired here; the send button's click comes from
        // LoginActivity_ViewBinding.
        loginView.setOnClickListener(this);
    }


    /**
     * Animates target's left and right margins from 0 to translationValue pixels, and at the same
     * time scales logoView horizontally from 1 to 0.5. Both run together for 1000 ms with
     * accelerate-decelerate easing. For example, a 300 px login button ends with margins of 300 on
     * each side. When the animation ends, successView appears and pulses, the logo is hidden, and
     * saveLoginAndEnter runs.
     */
    private void playTransition(final View target, float translationValue, float scaleValue) {
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, translationValue);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Requires target's layout params to be MarginLayoutParams, which depends on its
                // parent layout; any other type throws ClassCastException here.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
                // The cast truncates the value: 149.8 becomes a margin of 149.
                layoutParams.leftMargin = (int) value;
                layoutParams.rightMargin = (int) value;
                // Setting the params again is what makes the new margins take effect on each
                // frame.
                target.setLayoutParams(layoutParams);
            }
        });
        ObjectAnimator scale = ObjectAnimator.ofFloat(logoView, "scaleX", 1f, 0.5f);
        animatorSet.setDuration(1000);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(valueAnimator, scale);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                successView.setVisibility(View.VISIBLE);
                pulseView(successView);
                logoView.setVisibility(View.INVISIBLE);
                // Saves the login and finishes this activity right after the pulse starts.
                saveLoginAndEnter();

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * 控件震动
     *
     * @param view
     */
    private void pulseView(View view) {
        // Grows the view in both axes from half size to full size over 1000 ms. PulseInterpolator
        // shapes the timing.
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", .5f, 1),
                PropertyValuesHolder.ofFloat("scaleY", .5f, 1));
        pulse.setDuration(1000);
        pulse.setInterpolator(new PulseInterpolator());
        pulse.start();
    }

    /**
     * 开启计时
     */
    private synchronized void startCountdown() {
        // Two sends tapped before the first reply both get here: only the first requests a code
        // and starts the countdown thread.
        if (counting) return;
        // Set inside the synchronized method so a second caller returns at the check above.
        counting = true;
        // Asks SmsManager for a code for phoneNumber with country code "86". The callback's
        // handleSend returns false for every code and message.
        SmsManager.requestCode("86", phoneNumber, new CodeCallback() {

            @Override
            public boolean handleSend(String code, String msg) {
                return false;
            }
        });
        // Polls countdown, which only countdownHandler lowers on the main thread. Each pass sleeps
        // 1 s and then posts a tick, so starting from 30 the countdown lasts about 30 seconds.
        new Thread() {
            @Override
            public void run() {
                while (countdown > 0) {
                    // Set in startCountdown too; when countdown is already 0 at start, the loop
                    // is skipped and counting is cleared below.
                    counting = true;
                    SystemClock.sleep(1000);
                    countdownHandler.sendEmptyMessage(countdownTick);
                }
                // counting is cleared before countdownComplete is posted, so send clicks are
                // accepted again when the button shows "重新发送".
                counting = false;
                countdownHandler.sendEmptyMessage(countdownComplete);
            }
        }.start();
    }

    /**
     * Same send flow as onViewClicked, but without the Util.getStampTime call. Its public (View)
     * signature is the form Android accepts for an android:onClick handler.
     */
    public void get_click(View view) {
        phoneNumber = phoneEdit.getText().toString().trim();
        if (counting) return;   //如果正在倒计时中，则不允许点击发送验证码按钮
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (PhoneUtils.isValidPhone(phoneNumber)) {//判断手机号码是否符合规范
                        try {
                            String workerInfo = SfrzHttp.postWorkerInfo(phoneId,phoneNumber);
                            JSONObject jsonObject = new JSONObject(workerInfo);
                            // getString throws if "resultcode" is missing; the catch below then
                            // shows the network-error Toast.
                            String resultcode = jsonObject.getString("resultcode");
                            if (resultcode.equals("-1")) {//消息认证失败
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "消息认证失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (resultcode.equals("0")) {
                                // As in onViewClicked, the synchronized startCountdown makes sure
                                // at most one countdown runs.
                                startCountdown();
                            } else if (resultcode.equals("1")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "该用户不存在", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (resultcode.equals("2")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "该用户已过期，请重新提交申请", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (resultcode.equals("3")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "缺失部分字段", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (resultcode.equals("4")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "服务端出错", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (resultcode.equals("5")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "不存在该人员的认证任务", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                countdownHandler.sendEmptyMessage(networkError);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            countdownHandler.sendEmptyMessage(networkError);
                        } catch (Exception e) {
                            e.printStackTrace();
                            countdownHandler.sendEmptyMessage(networkError);
                        }

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "输入不能为空", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same send flow as get_click, except that it has no branch for resultcode "5". That code
     * falls to the final else and shows the network-error Toast.
     */
    public void getmark(View view) {
        phoneNumber = phoneEdit.getText().toString().trim();
        if (counting) return;   //如果正在倒计时中，则不允许点击发送验证码按钮
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (PhoneUtils.isValidPhone(phoneNumber)) {//判断手机号码是否符合规范
                        try {
                            String workerInfo = SfrzHttp.postWorkerInfo(phoneId,phoneNumber);
                            JSONObject jsonObject = new JSONObject(workerInfo);
                            // A missing "resultcode" throws here and is reported as a network
                            // error by the catch below.
                            String resultcode = jsonObject.getString("resultcode");
                            if (resultcode.equals("-1")) {//消息认证失败
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "消息认证失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (resultcode.equals("0")) {
                                // Reached only for "0"; startCountdown rechecks counting before it
                                // requests a code.
                                startCountdown();
                            } else if (resultcode.equals("1")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "该用户不存在", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (resultcode.equals("2")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "该用户已过期，请重新提交申请", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (resultcode.equals("3")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "缺失部分字段", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (resultcode.equals("4")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "服务端出错", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                countdownHandler.sendEmptyMessage(networkError);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            countdownHandler.sendEmptyMessage(networkError);
                        } catch (Exception e) {
                            e.printStackTrace();
                            countdownHandler.sendEmptyMessage(networkError);
                        }

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "输入不能为空", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
