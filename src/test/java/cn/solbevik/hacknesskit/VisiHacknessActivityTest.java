/*
 * Drives VisiHacknessActivity end to end under Robolectric. start() launches it with the
 * configuration extra while isPackageVerified is mocked to pass. feed hands frames to the shadow
 * camera's preview callback for the activity's own threads, while process runs the static frame
 * processors on the test thread. A receiver registered in setUp records each start-detection
 * request and broadcasts a pass at once. Time moves only through idle, and ShadowYuvImage supplies
 * the JPEG encoding the captured images need.
 */
package cn.solbevik.hacknesskit;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanterex.live_test.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The liveness check started the way a caller starts it, fed 640x480 NV21 frames through the
 * camera's preview callback, with a receiver that plays the caller of the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VisiHacknessActivityTest.ShadowYuvImage.class)
public class VisiHacknessActivityTest {

    private static final String PREFIX = "cn.solbevik.hacknesskit.";
    private static final String CONFIG = PREFIX + "VisiHacknessActivity.Config";
    /**
     * Extra names of the two captured images in the start-detection request; assertImagesDecode
     * checks both.
     */
    private static final String[] IMAGES = {PREFIX + "VisiHacknessActivity.Image1", PREFIX + "VisiHacknessActivity.Image2"};

    /**
     * All zero bytes and no bright box: the frame on which the tests expect the no-face prompt or
     * a lost face.
     */
    private static final byte[] NONE = new byte[640 * 480 * 3 / 2];
    private static final byte[] FACE = frame(320, 240, 0);
    /**
     * darkTo 398 reaches past the last inner column, 397, so every inner column from 242 on is
     * dark. frame(320, 240, 320) darkens only the left half.
     */
    private static final byte[] BLINK = frame(320, 240, 398);

    private final Context app = RuntimeEnvironment.getApplication();
    private final VisiHacknessConfiguration config = new VisiHacknessConfiguration();
    /**
     * Filled by the receiver and polled by waitUntil; the copy-on-write list keeps each read
     * consistent while entries arrive.
     */
    private final List<Intent> requests = new CopyOnWriteArrayList<>();
    /**
     * Updated each time a MediaPlayer is given a data source, so it holds the latest sound played.
     */
    private DataSource lastSound;
    private ActivityController<VisiHacknessActivity> controller;
    private VisiHacknessActivity activity;

    @Before
    public void setUp() {
        // Ties animation frames to the looper clock; the exact timings below rely on this, such as
        // the circle's 426 degrees after 1900 ms.
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            lastSound = ds;
            // A 100 ms duration with no preparation delay for every source, so prompt sounds
            // prepare at once.
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // Known starting values, 80 in automatic mode, so the tests can tell the activity's 255
        // manual setting apart from a restore.
        Settings.System.putInt(app.getContentResolver(), SCREEN_BRIGHTNESS, 80);
        Settings.System.putInt(app.getContentResolver(), SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent request) {
                requests.add(request);
                // Answers every request with a pass at once; a test that needs a fail sends
                // answer(false) itself.
                answer(true);
            }
        }, new IntentFilter(PREFIX + "ACTION_START_DETECTION"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void wrongKeyOrMissingConfigurationIsRefused() {
        // A key the activity refuses; the check runs during create and fails it with this message.
        config.setKey("0000000000000000000000000000000000000000");
        Intent withKey = new Intent(app, VisiHacknessActivity.class).putExtra(CONFIG, config);
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> Robolectric.buildActivity(VisiHacknessActivity.class, withKey).create());
        assertEquals("密钥不正确，请联系开发人员申请密钥", refused.getMessage());
        refused = assertThrows(IllegalStateException.class, () -> Robolectric.buildActivity(
                VisiHacknessActivity.class, new Intent(app, VisiHacknessActivity.class)).create());
        assertTrue(refused.getMessage().startsWith("mConfiguration不能为空"));
    }

    @Test
    public void actionCheckTakesImagesAroundTheChallengeAndBroadcastsThem() throws Exception {
        start();
        // NONE is fed until the no-face prompt appears. blinkMode is read only after that, so the
        // test follows whichever challenge the activity has set.
        feed(NONE, () -> text().equals("赏个脸呗"));
        boolean blink = activity.blinkMode;
        feed(FACE, () -> text().equals(blink ? "请眨眨眼" : "请缓慢地左右摇头"));
        assertEquals(sound(blink ? R.raw.blink : R.raw.shakehead), lastSound);
        assertEquals(blink ? R.mipmap.visi_blink : R.mipmap.visi_shake_head, shadowOf(
                ((ImageView) activity.findViewById(R.id.visi_iv_shake_head)).getDrawable()).getCreatedFromResId());
        if (blink) {
            feed(BLINK, () -> activity.stage2Done);
        } else {
            // A shake is the box moving from x 320 to 240, which drives minAngle below -6, and
            // then to 400, which completes the challenge.
            feed(frame(240, 240, 0), () -> activity.minAngle < -6);
            feed(frame(400, 240, 0), () -> activity.stage2Done);
        }
        // FACE is fed until a request arrives; the receiver's pass then brings the verdict text.
        feed(FACE, () -> !requests.isEmpty());
        assertImagesDecode();
        waitUntil(() -> text().equals("活体检测通过"));
    }

    @Test
    public void passiveCheckTakesTheImagesWhenTheFaceIsHeldASecond() throws Exception {
        config.setMode(4384);
        start();
        feed(FACE, () -> activity.stageStartTime > 0);
        // Moving the stage start back 1001 ms takes the place of waiting out the one-second hold.
        activity.stageStartTime -= 1001;
        feed(FACE, () -> !requests.isEmpty());
        assertImagesDecode();
    }

    @Test
    public void passVerdictShowsPassSpinsAndFinishesAfterTwoSeconds() {
        config.setFinishOnSuccess(true);
        start();
        answer(true);
        idle(50);
        assertEquals("活体检测通过", text());
        assertEquals(app.getColor(R.color.visi_pass_color), activity.shakeHeadButton.getCurrentTextColor());
        // At 1900 ms the circle sits at 426 degrees and the activity is still open; by 2100 ms
        // finishOnSuccess has finished it.
        idle(1850);
        assertEquals(426f, activity.findViewById(R.id.visi_animation_circle).getRotation(), 0.01f);
        assertFalse(activity.isFinishing());
        idle(200);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startButtonRestartsBackTwiceExitsAndBrightnessIsRaisedAndRestored() {
        start();
        controller.pause().resume(); // a dialog covers the check for a moment
        assertEquals(255, brightness(SCREEN_BRIGHTNESS));
        assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, brightness(SCREEN_BRIGHTNESS_MODE));
        // Sets the state of a finished check, so the click has something to restart.
        activity.detecting = false;
        activity.stage1Done = true;
        click();
        assertFalse(activity.startButton.isEnabled());
        // The click clears stage1Done, restarts detection, and keeps the button disabled while it
        // runs.
        assertTrue(activity.detecting && !activity.stage1Done);
        back();
        assertEquals("再按一次退出活体检测", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second press in quick succession finishes the activity, and finishing puts
        // brightness back to 80 in automatic mode.
        back();
        assertTrue(activity.isFinishing());
        assertEquals(80, brightness(SCREEN_BRIGHTNESS));
        assertEquals(SCREEN_BRIGHTNESS_MODE_AUTOMATIC, brightness(SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void backPressesApartOnlyWarnAndBrightnessNeedsWriteSettings() {
        // With the write-settings operation refused, the activity leaves brightness at 80.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();
        assertEquals(80, brightness(SCREEN_BRIGHTNESS));
        back();
        // Dating the first press 2100 ms back makes the second press count as a first one again:
        // two toasts and no finish.
        ReflectionHelpers.setField(activity, "lastBackPress", System.currentTimeMillis() - 2100);
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rotateYuvTurnsLumaAndChromaByQuarterTurns() {
        byte[] in = new byte[640 * 480 * 3 / 2];
        // Marks the top-left luma byte and the first chroma pair; the table gives their positions
        // after each turn.
        in[0] = 1;
        in[640 * 480] = 2;
        in[640 * 480 + 1] = 3;
        assertSame(in, VisiHacknessActivity.rotateYuv(in, 640, 480, 0));
        // At 90 degrees the output is 480 wide, so the top-left luma lands at 479, the end of row
        // 0, and the pair at 478. At 180 it lands on the last luma byte, and the pair at the last
        // pair, chroma row 239 column 638. At 270 it lands at row 639 column 0, and the pair at
        // the start of chroma row 319.
        int[][] turns = {{90, 479, 478}, {180, 640 * 480 - 1, 239 * 640 + 638}, {270, 639 * 480, 319 * 480}};
        for (int[] t : turns) {
            byte[] out = VisiHacknessActivity.rotateYuv(in, 640, 480, t[0]);
            assertEquals(1, out[t[1]]);
            assertArrayEquals(new byte[]{2, 3}, new byte[]{out[640 * 480 + t[2]], out[640 * 480 + t[2] + 1]});
        }
        // An angle that is not a quarter turn, such as 45, throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> VisiHacknessActivity.rotateYuv(in, 640, 480, 45));
    }

    @Test
    public void imagesNeedTheTargetPoseAndTheChallengeItsThreshold() throws Exception {
        start();
        activity.blinkMode = false;
        // Boxes at y 275 and 171 give pitches outside the accepted range, and 271 gives one
        // inside; the messages name the pitches.
        process(frame(320, 275, 0), frame(320, 171, 0));
        assertFalse("pitch 4.3 and -8.7", activity.stage1Done);
        process(frame(320, 271, 0));
        assertTrue("pitch 3.8", activity.stage1Done);
        activity.stage1Done = false; // the first image again, at the lower bound
        // 173 is just inside the lower bound. 260 and 380 are each 60 pixels off centre, too small
        // a shake, while 250, 70 off, is enough.
        process(frame(320, 173, 0), frame(260, 240, 0), frame(380, 240, 0));
        assertTrue("pitch -8.4", activity.stage1Done);
        assertFalse("a shake of 11.25 degrees", activity.stage2Done);
        process(frame(250, 240, 0));
        assertTrue("a shake of 12.2 degrees", activity.stage2Done);
        // Once both challenges are met, the second image still needs the target pose: a pitch of
        // 4.3 keeps detection running.
        process(frame(320, 275, 0));
        assertTrue("the second image waits for the target pose", activity.detecting);

        // A fresh run in blink mode: one shut eye is not a blink, while both shut and then open
        // again ends the check.
        activity.startDetection();
        activity.blinkMode = true;
        process(FACE, frame(320, 240, 320));
        assertFalse("one eye shut", activity.stage2Done);
        process(BLINK, FACE);
        assertFalse(activity.detecting);
        waitUntil(() -> !requests.isEmpty());
    }

    @Test
    public void passiveCheckTakesTheFirstImageAfterHalfASecondAndTheSecondAfterOne() {
        config.setMode(4384);
        start();
        process(FACE);
        assertTrue(activity.faceFound);
        // The first image comes between 450 and 550 ms after the stage start, and the second by
        // 1050 ms.
        activity.stageStartTime = System.currentTimeMillis() - 450;
        process(FACE);
        assertFalse(activity.stage1Done);
        activity.stageStartTime = System.currentTimeMillis() - 550;
        process(FACE);
        assertTrue(activity.stage1Done && !activity.stage2Done);
        activity.stageStartTime = System.currentTimeMillis() - 1050;
        process(FACE);
        assertTrue(activity.stage2Done && !activity.detecting);
    }

    @Test
    public void failuresBringTheStartButtonBackOrFinishAfterTwoSeconds() throws Exception {
        start();
        click();
        // Losing the face in the middle of a check fails it with the short text.
        process(FACE, NONE);
        assertEquals("未通过", text());
        assertEquals(app.getColor(R.color.visi_normal_color), activity.shakeHeadButton.getCurrentTextColor());
        // 1900 ms after the failure the start button is still disabled; by 2100 ms it is enabled
        // and shown.
        idle(1850);
        assertFalse(activity.startButton.isEnabled());
        idle(200);
        assertTrue(activity.startButton.isEnabled() && activity.startButton.getVisibility() == View.VISIBLE);
        idle(1000); // the failure's closing animation enables the start button too

        click();
        // A fail verdict: after 1500 ms its text has been set, but the view is hidden for this
        // second failure, and the button is back by 2050 ms.
        answer(false);
        idle(1500);
        assertEquals("活体检测未通过", text());
        assertEquals("a repeated failure hides the text", View.INVISIBLE, activity.shakeHeadButton.getVisibility());
        assertFalse(activity.startButton.isEnabled());
        idle(550);
        assertTrue(activity.startButton.isEnabled());

        activity.startDetection();
        // Dating the run start 8001 ms back makes the next frame hit the timeout.
        activity.startTime -= 8001;
        process(NONE);
        assertEquals("检测超时", text());
        assertFalse(activity.detecting);
        waitUntil(() -> activity.workerHandler != null);
        // Message 300 on workerHandler, once that handler exists, ends in the capture-error text.
        activity.workerHandler.obtainMessage(300).sendToTarget();
        waitUntil(() -> text().equals("抓拍错误"));

        // A new activity with finishOnFailure set: a fail verdict closes it between 1900 and 2100
        // ms.
        config.setFinishOnFailure(true);
        start();
        answer(false);
        idle(1900);
        assertFalse(activity.isFinishing());
        idle(200);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promptPlaysTheConfiguredSoundOrTheBuiltInOne() {
        assertPromptSounds(R.raw.blink, R.raw.shakehead);
        // Swapped names, so each prompt must now play the other built-in sound.
        config.setBlinkSound("shakehead");
        config.setShakeSound("blink");
        assertPromptSounds(R.raw.shakehead, R.raw.blink);

        config.setShakeSound("no_such_sound");
        start();
        activity.uiHandler.obtainMessage(110, 16, 2, "请缓慢地左右摇头").sendToTarget();
        idle(50);
        // A name with no raw resource must not be played as resource 0.
        assertNotEquals("a name without a raw resource plays nothing", sound(0), lastSound);
    }

    private void assertPromptSounds(int blinkSound, int shakeSound) {
        start();
        // Posts a prompt message with its text straight to the UI handler, and gives it 50 ms to
        // start the sound.
        activity.uiHandler.obtainMessage(110, 16, 2, "请眨眨眼").sendToTarget();
        idle(50);
        assertEquals(sound(blinkSound), lastSound);
        activity.uiHandler.obtainMessage(110, 16, 2, "请缓慢地左右摇头").sendToTarget();
        idle(50);
        assertEquals(sound(shakeSound), lastSound);
    }

    /** Starts the activity behind the key check, and runs the 1200 ms until detection starts. */
    private void start() {
        config.setKey("not issued");
        Intent intent = new Intent(app, VisiHacknessActivity.class).putExtra(CONFIG, config);
        // CALLS_REAL_METHODS keeps every other AnimationHelper method real inside the block, such
        // as getDisplayRotation; the stub ends with the block.
        try (MockedStatic<AnimationHelper> helper = mockStatic(AnimationHelper.class, CALLS_REAL_METHODS)) {
            helper.when(() -> AnimationHelper.isPackageVerified(any(), any())).thenReturn(true);
            controller = Robolectric.buildActivity(VisiHacknessActivity.class, intent).setup();
            activity = controller.get();
        }
        idle(1200);
        assertTrue(activity.detecting);
    }

    /** Hands the frame to the camera's preview callback until the condition holds. */
    private void feed(byte[] frame, BooleanSupplier until) throws InterruptedException {
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        waitUntil(() -> {
            // The condition is tested before each frame, so no frame is sent once it holds.
            if (until.getAsBoolean()) {
                return true;
            }
            shadowOf(camera).invokePreviewCallback(frame);
            return false;
        });
    }

    /** Waits for the detection and capture threads, letting the UI draw its frames meanwhile. */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(() -> {
            // Each poll moves the UI on by 20 ms, so posted results and animations keep pace with
            // the threads.
            idle(20);
            return condition.getAsBoolean();
        });
    }

    /**
     * The choreographer is paused (set up): the UI's frames and animations run only as the main
     * looper's clock moves, one frame per step.
     */
    private static void idle(long millis) {
        // Steps of 10 ms with a shorter last one: idle(25) runs 10, 10 and 5.
        for (long step = 10; millis > 0; millis -= step) {
            ShadowLooper.idleMainLooper(Math.min(step, millis), MILLISECONDS);
        }
    }

    /** Runs frames through the configured check on this thread, one by one, as the detection thread does. */
    private void process(byte[]... frames) {
        for (byte[] frame : frames) {
            // Sets the fields the processors read, then calls them synchronously instead of
            // waiting on the detection thread; idle(50) then runs what they post to the UI.
            activity.frameData = frame;
            activity.previewWidth = 640;
            activity.previewHeight = 480;
            if (config.getMode() == 4384) {
                VisiHacknessActivity.processPassiveFrame(activity);
            } else {
                VisiHacknessActivity.processActionFrame(activity);
            }
            idle(50);
        }
    }

    /** Robolectric's rotation keeps only the turned size (its pixels come out 0): upright is 480x640. */
    private void assertImagesDecode() {
        for (String name : IMAGES) {
            // Both images are taken from the first request.
            byte[] jpeg = Base64.decode(requests.get(0).getStringExtra(name), Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals("turned upright", 480, image.getWidth());
            assertEquals(640, image.getHeight());
        }
    }

    private void answer(boolean live) {
        app.sendBroadcast(new Intent(PREFIX + "ACTION_DETECTION_FINISHED").setPackage(app.getPackageName())
                .putExtra(PREFIX + "EXTRA_DETECTION_RESULT", live));
    }

    private void click() {
        activity.startButton.performClick();
        idle(50);
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(50);
    }

    private String text() {
        return activity.shakeHeadButton.getText().toString();
    }

    private int brightness(String name) {
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    private DataSource sound(int raw) {
        // The URI a raw resource is played from, for comparison with lastSound.
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
    }

    /**
     * A 640x480 NV21 frame: a bright 160x160 box (the stand-in's face) centred at (x, y) on a dark
     * ground; inside its 2-pixel outline, the columns left of darkTo are dark (shut eyes).
     */
    private static byte[] frame(int x, int y, int darkTo) {
        byte[] f = new byte[640 * 480 * 3 / 2];
        // Chroma is set to 128, which carries no colour; the luma plane stays 0, dark, outside the
        // box.
        Arrays.fill(f, 640 * 480, f.length, (byte) 128);
        // The box covers rows y - 80 to y + 79 and the same span of columns, so x must stay within
        // 80 to 560 and y within 80 to 400 for it to fit.
        for (int r = y - 80; r < y + 80; r++) {
            for (int c = x - 80; c < x + 80; c++) {
                // The outer 2-pixel ring stays bright, so the box keeps its edge even when its
                // inside is fully dark.
                boolean inside = r >= y - 78 && r < y + 78 && c >= x - 78 && c < x + 78;
                f[r * 640 + c] = (byte) (inside && c < darkTo ? 0 : 200);
            }
        }
        return f;
    }

    /**
     * Robolectric's Android has no native YUV-to-JPEG encoder (YuvImage.compressToJpeg writes
     * nothing): this one, the device's part, turns the NV21 luma into grey pixels and lets Bitmap
     * write the JPEG.
     */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            // Only the luma plane is read, with row stride real.getWidth(), so chroma is dropped
            // and the JPEG has rect's size.
            int[] pixels = new int[rect.width() * rect.height()];
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    int luma = real.getYuvData()[(rect.top + y) * real.getWidth() + rect.left + x] & 0xff;
                    pixels[y * rect.width() + x] = Color.rgb(luma, luma, luma);
                }
            }
            Bitmap grey = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            grey.setPixels(pixels, 0, rect.width(), 0, 0, rect.width(), rect.height());
            return grey.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }
}
