/*
 * Drives LoginActivity, started from its launch intent, against the server that
 * TestSupport.useServer selects, and then checks the phone rule and SfrzHttp's answers directly.
 * startLoginScreen saves the server URL and the default uncaught-exception handler before changing
 * them, and closeLoginScreen puts both back, so serve and unusedUrl may repoint
 * IdentityConfig.serverUrl freely. Tests fill the form with type, click with press, and learn
 * which codes were sent from the "SmsManager" log through sentCodes. Each test also fails if any
 * background thread threw.
 */
package com.lanterex.live_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanterex.live_test.net.SfrzHttp;
import com.lanterex.live_test.net.Util;
import com.lanterex.live_test.utils.PhoneUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * LoginActivity's two jobs, requesting an SMS code and logging in, started as the launcher starts
 * it and run against the identity-server stand-in; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Phone number the server knows as a worker: serverRulesThroughSfrzHttp shows that it gets
     * resultcode 0 with an id card, an object id and two task items.
     */
    private static final String WORKER = "13800138000";

    /**
     * Copy-on-write because worker threads add to it through the uncaught handler while the test
     * thread reads it in closeLoginScreen.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler oldHandler;
    private String oldUrl;
    /**
     * Set only by serve; closeLoginScreen stops it when it is non-null.
     */
    private HttpServer fixedServer;
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;
    private TextView sendButton;

    @Before
    public void startLoginScreen() throws Exception {
        // Saved before TestSupport.useServer runs, so that teardown restores the value from before
        // this test, whatever serve or unusedUrl set later.
        oldUrl = IdentityConfig.serverUrl;
        TestSupport.useServer();
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A worker thread that throws is recorded here instead of going unnoticed, and
        // closeLoginScreen fails the test if the list is not empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanterex.live_test");
        controller = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        activity = controller.get();
        sendButton = activity.findViewById(R.id.send_verification_code_button);
        // Runs whatever setup posted to the main looper, so each test starts from a settled
        // screen.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void closeLoginScreen() {
        // The activity is torn down before the handler is restored, so a thread that dies during
        // shutdown is still recorded.
        controller.pause().stop().destroy();
        Thread.setDefaultUncaughtExceptionHandler(oldHandler);
        IdentityConfig.serverUrl = oldUrl;
        if (fixedServer != null) {
            fixedServer.stop(0);
        }
        // List equality compares elements, so this passes only when no crash was collected.
        assertEquals("no thread of the app may die", List.of(), crashes);
    }

    @Test
    public void sendCodeJob() throws Exception {
        List<String> labels = new ArrayList<>();
        // Records every label the send button shows, so the first countdown label can still be
        // checked after the countdown has ended.
        sendButton.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                labels.add(s.toString());
            }
            public void afterTextChanged(Editable s) {}
        });
        type(WORKER, "");
        press(R.id.send_verification_code_button);
        // SystemClock.sleep only moves Robolectric's clock, so the countdown thread queues its
        // ticks as fast as it can; it stops once the main looper has taken 30 of them. Its
        // ticks are left unhandled until the second press.
        for (int i = 0; i < 1000 && sentCodes(WORKER).isEmpty(); i++) {
            // The polling is capped at 1000 × 10 ms, about ten real seconds, for the send thread
            // to log a code. If no code has arrived, the size check below fails.
            Thread.sleep(10);
        }
        assertTrue(activity.counting);
        assertEquals(1, sentCodes(WORKER).size());
        // The empty set means the second click started no new "Thread-" thread. press also idles
        // the looper, which lets the queued ticks run.
        assertTrue("a press during the countdown starts nothing",
                press(R.id.send_verification_code_button).isEmpty());
        TestSupport.waitFor(() -> "重新发送".equals(sendButton.getText().toString()));
        // The watcher was attached before the first press, so index 0 is the first label the
        // countdown showed.
        assertEquals("(稍后再发)29", labels.get(0));
        assertFalse(activity.counting);
        assertEquals(1, sentCodes(WORKER).size());
    }

    @Test
    public void loginJob() throws Exception {
        type(WORKER, "");
        press(R.id.send_verification_code_button);
        // Waiting for the countdown to finish also ensures that the code has been logged before it
        // is read.
        TestSupport.waitFor(() -> "重新发送".equals(sendButton.getText().toString()));
        type(WORKER, sentCodes(WORKER).get(0));
        long before = SystemClock.uptimeMillis();
        // Robolectric's choreographer moves the clock one frame per vsync, so the idle after the
        // press plays the whole 1000 ms transition.
        press(R.id.get_verification_code_message);
        assertTrue(ShadowToast.showedToast("登陆通过"));
        // The clock must have advanced by at least the 1000 ms transition, which shows that the
        // animation played out during the idle.
        assertTrue(SystemClock.uptimeMillis() - before >= 1000);

        View logo = activity.findViewById(R.id.login_logo_view);
        int width = activity.findViewById(R.id.get_verification_code_message).getMeasuredWidth();
        // After the transition, the logo's left margin equals the login button's measured width,
        // and its scale is exactly 0.5 (delta 0).
        assertEquals(width, ((ViewGroup.MarginLayoutParams) logo.getLayoutParams()).leftMargin);
        assertEquals(0.5f, logo.getScaleX(), 0f);
        assertEquals(View.INVISIBLE, logo.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.success_view).getVisibility());
        // Mode 0 is MODE_PRIVATE; login stores the phone and the login time in the "config" file.
        SharedPreferences config = activity.getSharedPreferences("config", 0);
        assertEquals(WORKER, config.getString("phone", null));
        // Login time pattern: a four-digit year, then two-digit month, day, hour, minute and
        // second.
        assertTrue(config.getString("time_login", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(WORKER, next.getStringExtra("phone"));
        // Opening WorkerActivity also finishes the login screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendCodeAnswersEveryResultcode() throws Exception {
        // toastAfterSend resets the toasts first, so each returned text belongs to that send. The
        // cases are empty input, a ten-digit number that fails the phone rule, and three numbers
        // for which the server answers resultcodes 1, 2 and 5.
        assertEquals("输入不能为空", toastAfterSend(""));
        assertEquals("请输入正确的手机号", toastAfterSend("1380013800"));
        assertEquals("该用户不存在", toastAfterSend("13700000000"));
        assertEquals("该用户已过期，请重新提交申请", toastAfterSend("13800138001"));
        assertEquals("不存在该人员的认证任务", toastAfterSend("13800138002"));

        // Answers the stand-in never gives, from a server that answers one fixed body.
        String[] answer = new String[1];
        // A one-element array lets the lambda read whichever body the loop below has stored most
        // recently.
        serve(() -> answer[0]);
        // Each pair is a resultcode and the toast it must produce. The unlisted code 9 gets the
        // same toast as the unreachable server below.
        String[][] branches = {{"-1", "消息认证失败"}, {"3", "缺失部分字段"}, {"4", "服务端出错"},
                {"9", "网络异常，请检查后重试"}};
        for (String[] branch : branches) {
            answer[0] = "{\"resultcode\":\"" + branch[0] + "\"}";
            assertEquals(branch[1], toastAfterSend(WORKER));
        }

        // Nothing listens on this port, so the connection is refused.
        IdentityConfig.serverUrl = unusedUrl();
        ShadowToast.reset();
        type(WORKER, "");
        // Each worker gets up to 10 s to finish, so the toast it posts is queued before the looper
        // is idled.
        for (Thread worker : press(R.id.send_verification_code_button)) {
            worker.join(10000);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("an unreachable server shows the network error", "网络异常，请检查后重试",
                ShadowToast.getTextOfLatestToast());
        // A network failure keeps the screen open, and no code is logged.
        assertFalse(activity.isFinishing());
        assertTrue(sentCodes(WORKER).isEmpty());
    }

    @Test
    public void twoSendsBeforeTheReplyRequestOneCode() throws Exception {
        CountDownLatch reply = new CountDownLatch(1);
        // Each request blocks until the latch opens, so both presses happen before any reply
        // arrives.
        serve(() -> {
            reply.await();
            return "{\"resultcode\":\"0\"}";
        });
        type(WORKER, "");
        Set<Thread> workers = press(R.id.send_verification_code_button);
        // The set holds two distinct threads, so each press started its own request.
        workers.addAll(press(R.id.send_verification_code_button));
        assertEquals(2, workers.size());
        reply.countDown();
        for (Thread worker : workers) {
            worker.join(10000);
        }
        // Two requests were answered, yet only one code was sent.
        assertEquals(1, sentCodes(WORKER).size());
        TestSupport.waitFor(() -> "重新发送".equals(sendButton.getText().toString()));
    }

    @Test
    public void loginRefusesMissingOrWrongInput() throws Exception {
        // The checks run in order: an empty phone is reported even when a code is typed, then an
        // empty code, then a code that matches nothing sent (none was requested in this test).
        type("", "1234");
        press(R.id.get_verification_code_message);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(WORKER, "");
        press(R.id.get_verification_code_message);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type(WORKER, "12345");
        press(R.id.get_verification_code_message);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused login starts no activity and leaves the form visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form_layout).getVisibility());
    }

    @Test
    public void phoneRule() {
        // Accepted: eleven digits, starting with 1, with 3, 9 or 4 as the second digit.
        for (String valid : new String[] {"13800138000", "19912345678", "14700000000"}) {
            assertTrue(valid, PhoneUtils.isValidPhone(valid));
        }
        // Rejected: null, empty, a second digit of 2 or 0, ten or twelve digits, a letter, a
        // country prefix, or a leading 2.
        for (String invalid : new String[] {null, "", "12800138000", "10800138000", "1380013800",
                "138001380001", "1380013800a", "+8613800138000", "23800138000"}) {
            assertFalse(invalid, PhoneUtils.isValidPhone(invalid));
        }
    }

    @Test
    public void serverRulesThroughSfrzHttp() throws Exception {
        String phoneId = Util.getPhoneID(activity);
        JSONObject worker = new JSONObject(SfrzHttp.postWorkerInfo(phoneId, WORKER));
        assertEquals("0", worker.getString("resultcode"));
        assertEquals("110101199003077777", worker.getString("idcard"));
        assertEquals("OBJ1001", worker.getString("objectid"));
        assertEquals("OP01", worker.getString("operatorid"));
        assertEquals(2, worker.getJSONArray("taskitems").length());
        assertEquals("1", resultcode(phoneId, "13700000000"));
        assertEquals("2", resultcode(phoneId, "13800138001"));
        assertEquals("5", resultcode(phoneId, "13800138002"));
        // A missing phone id gives resultcode 3, the code that the send screen maps to its
        // missing-fields toast.
        assertEquals("3", resultcode(null, WORKER));
        IdentityConfig.serverUrl = unusedUrl();
        // An unreachable server makes postWorkerInfo return the plain string "exception" instead
        // of JSON.
        assertEquals("exception", SfrzHttp.postWorkerInfo(phoneId, WORKER));
    }

    private void type(String phone, String code) {
        ((EditText) activity.findViewById(R.id.phone_edit)).setText(phone);
        ((EditText) activity.findViewById(R.id.verification_code_edit)).setText(code);
    }

    /**
     * Clicks the view, idles the main looper (ButterKnife re-enables clicks there) and returns
     * the threads the click started that are still running.
     */
    private Set<Thread> press(int id) {
        // Threads alive before the click are snapshotted, so only threads that the click created
        // are kept.
        Set<Thread> started = new HashSet<>();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        activity.findViewById(id).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Unnamed threads get default names of the form "Thread-N", so looper and runtime
            // threads are left out. A thread that already ended before the second snapshot is not
            // returned.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                started.add(thread);
            }
        }
        // Idling comes after the snapshot, so threads started by looper work during the idle are
        // not counted.
        ShadowLooper.idleMainLooper();
        return started;
    }

    private String toastAfterSend(String phone) throws InterruptedException {
        ShadowToast.reset();
        type(phone, "");
        press(R.id.send_verification_code_button);
        // The toast is posted from the worker thread, so the test waits for it instead of reading
        // it at once.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The codes the SMS stand-in logged for the phone. */
    private static List<String> sentCodes(String phone) {
        List<String> codes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SmsManager")) {
            if (item.msg.contains(phone)) {
                // The greedy ".*" keeps only the last four digits: a message ending "… 5678"
                // yields "5678". A message that does not end in four digits is kept whole.
                codes.add(item.msg.replaceAll(".*(\\d{4})$", "$1"));
            }
        }
        return codes;
    }

    /** Points the app at a server that answers every request with the body the answer gives. */
    private void serve(Callable<String> answer) throws IOException {
        // Port 0 lets the system choose a free loopback port, and backlog 0 takes the default.
        fixedServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixedServer.createContext("/", exchange -> {
            byte[] body;
            try {
                body = answer.call().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // A failing answer is rethrown as IOException, the only checked exception the
                // handler may throw.
                throw new IOException(e);
            }
            // The exact body length is sent as the Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fixedServer.start();
        // The URL is built from the port the server actually bound.
        IdentityConfig.serverUrl = "http://127.0.0.1:" + fixedServer.getAddress().getPort() + "/";
    }

    private static String resultcode(String phoneId, String phone) throws Exception {
        return new JSONObject(SfrzHttp.postWorkerInfo(phoneId, phone)).getString("resultcode");
    }

    private static String unusedUrl() throws Exception {
        // The socket only borrows a free port number. It is closed on return, so nothing listens
        // there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }
}
