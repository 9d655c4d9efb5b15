package com.lanterex.live_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lanterex.live_test.net.SfrzHttp;
import com.lanterex.live_test.utils.AppSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The worker's task screen after login, the verdict screen, and the encrypted object ids the
 * server takes.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerFlowTest {

    @Before
    public void setUp() throws Exception {
        // The server is started once per JVM, but serverUrl is set again before every test, which
        // undoes the unreachable address that workerWithoutTaskOrServerCannotStartTheFacePhoto
        // puts in.
        TestSupport.useServer();
    }

    /** WorkerActivity as LoginActivity opens it, once it has shown its task state. */
    private static WorkerActivity worker(String phone) throws InterruptedException {
        Intent login = new Intent(RuntimeEnvironment.getApplication(), WorkerActivity.class).putExtra("phone", phone);
        WorkerActivity activity = Robolectric.buildActivity(WorkerActivity.class, login).setup().get();
        // The task text starts with the in-progress message until the answer or a network error
        // has been shown; waitFor fails the test after 10 s.
        TestSupport.waitFor(() -> !text(activity, R.id.worker_task).startsWith("正在查询"));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The looper is idled so that any work the click posts has run before the started intent
        // is read; the read takes that intent off the queue.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void workerLoadsTheTaskAndOpensBothPhotos() throws Exception {
        WorkerActivity activity = worker("13800138000");

        assertEquals("手机号：13800138000", text(activity, R.id.worker_phone));
        assertEquals("认证任务：实名认证、人脸比对", text(activity, R.id.worker_task));
        assertEquals(PhotographActivity.class.getName(),
                click(activity, R.id.worker_idcard_button).getComponent().getClassName());
        Intent face = click(activity, R.id.worker_face_button);
        assertEquals(PhotoforworkActivity.class.getName(), face.getComponent().getClassName());
        // idcard, idenid and objectid are expected to be passed on from the server's /workerinfo
        // answer for this phone.
        assertEquals("110101199003077777", face.getStringExtra("idcard"));
        assertEquals("ID001", face.getStringExtra("idenid"));
        assertEquals("OBJ1001", face.getStringExtra("objectid"));
    }

    @Test
    public void workerWithoutTaskOrServerCannotStartTheFacePhoto() throws Exception {
        // The test expects this phone to have a record but no authentication task, so the face
        // button stays disabled.
        WorkerActivity noTask = worker("13800138002");
        assertEquals("未找到认证任务", text(noTask, R.id.worker_task));
        assertFalse(noTask.findViewById(R.id.worker_face_button).isEnabled());
        IdentityConfig.serverUrl = "http://127.0.0.1:1/";
        WorkerActivity offline = worker("13800138000");
        assertEquals("网络异常，请检查后重试", text(offline, R.id.worker_task));
        assertFalse(offline.findViewById(R.id.worker_face_button).isEnabled());
    }

    @Test
    public void endResultShowsVerdictScoreAndNextTimeAndFinishes() {
        // result "0" is a failed check, and the empty nexttime is expected to leave the next-time
        // line out of the details.
        Intent failed = new Intent(RuntimeEnvironment.getApplication(), EndResultActivity.class)
                .putExtra("result", "0").putExtra("comparcores", "0.4980").putExtra("nexttime", "")
                .putExtra("idcard", "110101199003077777").putExtra("taskitems", "[\"实名认证\"]");
        EndResultActivity activity = Robolectric.buildActivity(EndResultActivity.class, failed).setup().get();

        assertEquals("认证未通过", text(activity, R.id.end_verdict));
        String details = text(activity, R.id.end_details);
        assertTrue(details, details.contains("比对分数：0.4980"));
        assertTrue(details, details.contains("身份证号：110101199003077777"));
        assertFalse(details, details.contains("下次认证时间"));
        activity.findViewById(R.id.end_finish_button).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The object id AppSession encrypts, sent as a form field by SfrzHttp, decrypts on the server to
     * each task's id; encrypted with another key it does not.
     */
    @Test
    public void encryptedObjectIdsRoundTripThroughTheServer() throws Exception {
        String[][] cases = {{"110101199003077777", "00123456", "OBJ1001", "0"},
                {"310101198808088888", "00123456", "OBJ2001", "0"},
                {"110101199003077777", "12345678", "OBJ1001", "5"}};
        for (String[] c : cases) {
            // Only the idcard and the encrypted object id change between cases; the other
            // arguments are fixed values, and the reply is parsed as JSON to read resultcode.
            String answer = SfrzHttp.postSubmitWorkerAuth("a1b2c3d4e5f60718", "a1ff24ec844ad980a", "OP01", "示例客户",
                    c[0], AppSession.encrypt(c[1], c[2]), "0", "0", "0.9", "0.6", null, "[]", "1");
            assertEquals(c[1] + " " + c[2], c[3], new JSONObject(answer).getString("resultcode"));
        }
    }
}
