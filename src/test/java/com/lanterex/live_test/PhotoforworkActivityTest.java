package com.lanterex.live_test;

import static com.lanterex.live_test.PhotographActivityTest.FACE;
import static com.lanterex.live_test.PhotographActivityTest.PORTRAIT;
import static com.lanterex.live_test.PhotographActivityTest.jpeg;
import static com.lanterex.live_test.PhotographActivityTest.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.widget.TextView;

import com.lanterex.live_test.utils.AppSession;
import com.lanterex.live_test.utils.ImageStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import server.SfrzServer;

/**
 * The face photo (PhotoforworkActivity): capture, the comparison on the server with the card
 * portrait, the submission and where each answer leads.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoforworkActivityTest {

    private static final String IDCARD = "110101199003077777";

    @Before
    public void setUp() throws Exception {
        TestSupport.useServer();
        PhotographActivityTest.useDevice();
        // The card portrait ResultActivity cut out: black, like every face photo here (see capture).
        portrait(Color.BLACK);
    }

    private static void portrait(int color) {
        ImageStorage.saveBitmap(solid(210, 260, color), IdentityConfig.photoDir + PORTRAIT);
    }

    @After
    public void tearDown() {
        PhotographActivityTest.restoreCamera();
    }

    /**
     * Starts the screen for the task as WorkerActivity does, and captures as the app does: the
     * capture button's synthesized tap on the preview focuses, the focus takes the picture. The
     * camera's jpeg data is a 320x240 picture (the shadow camera hands none); the app's 90 degree
     * turn makes it black under Robolectric's LEGACY graphics.
     */
    private PhotoforworkActivity capture(String objectId) {
        Intent task = new Intent(RuntimeEnvironment.getApplication(), PhotoforworkActivity.class)
                .putExtra("idcard", IDCARD).putExtra("idenid", "ID001").putExtra("objectid", objectId);
        PhotoforworkActivity activity = Robolectric.buildActivity(PhotoforworkActivity.class, task).setup().get();
        byte[] picture = jpeg(solid(320, 240, Color.BLACK));
        Camera.PictureCallback app = activity.jpegPictureCallback;
        activity.jpegPictureCallback = (empty, camera) -> app.onPictureTaken(picture, camera);

        activity.findViewById(R.id.capturebutton).performClick();
        ShadowLooper.idleMainLooper();
        Camera camera = PhotographActivityTest.cameraOf(activity);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Intent awaitStarted(Class<?> screen) throws InterruptedException {
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void matchingFaceIsComparedSubmittedAndThePassShown() throws Exception {
        int records = SfrzServer.RECORDS.size();
        PhotoforworkActivity activity = capture("OBJ1001");

        Bitmap face = BitmapFactory.decodeFile(IdentityConfig.photoDir + FACE);
        assertEquals(240, face.getWidth());
        assertEquals(320, face.getHeight());
        Intent end = awaitStarted(EndResultActivity.class);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("1", end.getStringExtra("result"));
        assertTrue(end.getStringExtra("nexttime").matches("\\d{4}-\\d{2}-\\d{2}"));
        Map<String, String> submitted = SfrzServer.RECORDS.get(records);
        assertEquals(AppSession.encrypt("00123456", "OBJ1001"), submitted.get("objectid"));
        assertEquals(submitted.get("objectid"), submitted.get("compareobjectid"));
        assertEquals("0", submitted.get("result"));

        EndResultActivity shown = Robolectric.buildActivity(EndResultActivity.class, end).setup().get();
        assertEquals("认证通过", ((TextView) shown.findViewById(R.id.end_verdict)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.end_details)).getText().toString()
                .contains("下次认证时间：" + end.getStringExtra("nexttime")));
    }

    @Test
    public void failedRefusedUnansweredAndUnreachableComparisons() throws Exception {
        // The server refuses the submission: the object id is another worker's task.
        PhotoforworkActivity refused = capture("OBJ2001");
        TestSupport.waitFor(() -> ShadowToast.showedToast("信息提交失败"));
        awaitStarted(ResultActivity.class);
        assertTrue(refused.isFinishing());

        // A different (white) card portrait: the failure, with no next time.
        portrait(Color.WHITE);
        PhotoforworkActivity other = capture("OBJ1001");
        Intent end = awaitStarted(EndResultActivity.class);
        assertEquals("0", end.getStringExtra("result"));
        assertEquals("", end.getStringExtra("nexttime"));
        assertTrue(Float.parseFloat(end.getStringExtra("comparcores")) < 0.8f);
        TestSupport.waitFor(other::isFinishing);

        // No card portrait: the server answers another resultcode.
        assertTrue(new File(IdentityConfig.photoDir + PORTRAIT).delete());
        PhotoforworkActivity unanswered = capture("OBJ1001");
        TestSupport.waitFor(() -> ShadowToast.showedToast("采像不通过，请重试"));
        assertTrue(unanswered.isFinishing());

        IdentityConfig.serverUrl = "http://127.0.0.1:1/";
        PhotoforworkActivity unreachable = capture("OBJ1001");
        TestSupport.waitFor(() -> ShadowToast.showedToast("网络异常"));
        assertFalse(unreachable.isFinishing());
        // The preview runs again and the next press focuses; so does the press after a failed focus.
        Camera camera = PhotographActivityTest.cameraOf(unreachable);
        assertTrue(shadowOf(camera).isPreviewing());
        for (boolean focused : new boolean[]{false, true}) {
            unreachable.findViewById(R.id.capturebutton).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(camera).hasRequestedAutoFocus());
            shadowOf(camera).invokeAutoFocusCallback(focused, camera);
        }
        TestSupport.waitFor(() -> shadowOf(camera).isPreviewing());
    }
}
