/*
 * Runs a face liveness check on camera preview frames and passes two captured pictures to this
 * app's own broadcast receivers. onPreviewFrame copies each frame and its size under the
 * activity's monitor, and the static processActionFrame or processPassiveFrame rotates that NV21
 * data, runs Facetask.detect on it and advances the stage fields. Progress goes to UiHandler as
 * MESSAGE_WHAT_STATUS_UPDATE messages, which switch prompts, play sounds and run animations. Once
 * both pictures exist, MESSAGE_WHAT_CAPTURE_START goes to workerHandler, and CaptureHandler
 * Base64-encodes them into an ACTION_DETECTION_REQUEST broadcast. While the activity is resumed,
 * the screen is held at full manual brightness, and the user's setting is put back on pause, stop
 * and exit.
 */
package cn.solbevik.hacknesskit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.visi.dlnet.Facetask;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Acts as its own Camera.PreviewCallback, so every preview frame of the camera opened in
 * openCamera arrives in onPreviewFrame.
 */
public class VisiHacknessActivity extends Activity implements Camera.PreviewCallback {

    /**
     * STATUS_UPDATE carries the new state in arg1, the event kind in arg2 and the text in obj;
     * FINISH_ACTIVITY is handled by UiHandler, and CAPTURE_START is sent to workerHandler.
     */
    static final int MESSAGE_WHAT_STATUS_UPDATE = 110;
    private static final int MESSAGE_WHAT_FINISH_ACTIVITY = 120;
    private static final int MESSAGE_WHAT_CAPTURE_START = 300;

    /**
     * arg2 values choosing which widgets UiHandler shows: the status button, the challenge prompt
     * with its sound, or the distance alert.
     */
    static final int MESSAGE_ARG2_STATE_EVENT = 0x0000;
    private static final int MESSAGE_ARG2_ALERT_EVENT = 0x0001;
    private static final int MESSAGE_ARG2_PROMPT_EVENT = 0x0002;

    /**
     * State codes travel in arg1. None of them equals the initial currentState of -1, so the first
     * status message always runs a transition.
     */
    static final int STATE_FAILED = 1;
    private static final int STATE_DETECTING = 16;
    private static final int STATE_LOOPING = 256;
    static final int STATE_PASSED = 4096;

    /**
     * The result action is the one the receiver registered in onCreate listens for; the request
     * action is broadcast by CaptureHandler, limited to this package.
     */
    static final String ACTION_DETECTION_RESULT = "cn.solbevik.hacknesskit.ACTION_DETECTION_FINISHED";
    private static final String ACTION_DETECTION_REQUEST = "cn.solbevik.hacknesskit.ACTION_START_DETECTION";

    private static final String CONFIGURATION_EXTRA = "cn.solbevik.hacknesskit.VisiHacknessActivity.Config";

    private static final String START_DETECTION_EXTRA1 = "cn.solbevik.hacknesskit.VisiHacknessActivity.Image1";
    private static final String START_DETECTION_EXTRA2 = "cn.solbevik.hacknesskit.VisiHacknessActivity.Image2";

    private int currentState = -1;
    /**
     * The user's brightness value and mode, saved in onResume before they are overwritten and
     * written back by restoreBrightness; -1 until read.
     */
    private int savedBrightness = -1;
    private int savedBrightnessMode = -1;
    private MediaPlayer mediaPlayer;
    /**
     * Registered in onCreate, then unregistered and cleared in onDestroy.
     */
    private BroadcastReceiver resultReceiver = new DetectionResultReceiver(this);
    /**
     * Raw resource id last passed to playSound, compared there to decide whether the current
     * player can be reused.
     */
    private int currentSoundRes = -1;

    Button startButton;
    private TextView alertText;
    Button shakeHeadButton;
    private ImageView shakeHeadImage;
    private ImageView circleImage;
    private ImageView dotImage;
    private VisiCameraPreview cameraPreview;
    private Camera camera;
    private boolean paused = false;
    AnimationHelper uiHelper;
    VisiHacknessConfiguration configuration;
    /**
     * Replaced in onCreate by the configuration's camera id; used by openCamera and to choose
     * every rotation.
     */
    int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Per-attempt state, reset by startDetection: blinkMode picks the challenge, startTime anchors
     * the 8000 ms timeout, stageStartTime (-1 when unset) anchors the passive capture delays, and
     * the angle pair starts inverted so the first yaw sample becomes both max and min.
     */
    boolean blinkMode = false;
    long startTime = 0;
    long stageStartTime = -1;
    float maxAngle = -360f;
    float minAngle = 360f;
    boolean detecting = false;
    boolean faceFound = false;
    boolean stage1Done = false;
    boolean stage2Done = false;
    Bitmap stage1Bitmap = null;
    Bitmap stage2Bitmap = null;
    /**
     * Two open intervals as lower/upper pairs: result[10] must lie in (-8.5, 4) and result[12] in
     * (-4, 5) before a picture is taken. For example, values 0 and 6 fail because 6 is not below
     * 5.
     */
    float[] targetRanges = {-8.5f, 4, -4, 5};
    /**
     * uiHandler is built while the activity is constructed, so its messages run on that thread's
     * looper. workerHandler starts null, and each use of it here (the CAPTURE_START sends and the
     * looper quits) needs it set by then.
     */
    Handler uiHandler = new UiHandler(this);
    Handler workerHandler = null;
    /**
     * Latest preview frame copy and its size, written under the activity's monitor by
     * onPreviewFrame; the detection code treats the bytes as a 640x480 NV21 frame.
     */
    byte[] frameData = null;
    int previewWidth;
    int previewHeight;
    boolean finished = false;
    /**
     * Both threads are created with the activity, and each runnable gets this activity; they are
     * started once in onCreate.
     */
    private Thread detectionThread = new Thread(new FaceDetectLoopRunnable(this));
    private Thread captureThread = new Thread(new HandlerThreadRunnable(this));

    /**
     * Disabling the start button before starting keeps a second tap from resetting an attempt
     * already under way.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.visi_start_btn) {
            startButton.setEnabled(false);
            startDetection();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setContentView comes after requestWindowFeature because window features must be
        // requested before content is added; the reverse order throws.
        setContentView(R.layout.activity_visi_hackness);

        //获取外部config
        // The configuration extra is required; onCreate throws without it.
        VisiHacknessConfiguration config = getIntent().getParcelableExtra(CONFIGURATION_EXTRA);
        if (config == null) {
            throw new IllegalStateException("mConfiguration不能为空," +
                    "请通过putExtra的方式初始化VisiHacknessConfiguration");
        }
        configuration = config;
        cameraFacing = configuration.getCameraId();

        // A failed key check aborts onCreate with an exception before any thread, camera or
        // receiver is set up.
        boolean verifyResult = AnimationHelper.isPackageVerified(this, configuration.getKey());
        if (!verifyResult) {
            throw new IllegalStateException("密钥不正确，请联系开发人员申请密钥");
        }

        //为处理后台图片启动线程
        if (!detectionThread.isAlive()) {
            // The isAlive checks avoid calling start on a running thread, which would throw
            // IllegalThreadStateException.
            detectionThread.start();
        }

        if (!captureThread.isAlive()) {
            captureThread.start();
        }

        // Facetask is initialised here, before onResume opens the camera and frames can reach the
        // detection calls.
        Facetask.init(this);

        circleImage = findViewById(R.id.visi_animation_circle);
        dotImage = findViewById(R.id.visi_animation_dot);
        // The spinner images start fully transparent and are only shown by AnimationHelper when a
        // state transition runs.
        circleImage.setAlpha(0f);
        dotImage.setAlpha(0f);

        startButton = findViewById(R.id.visi_start_btn);
        alertText = findViewById(R.id.visi_tv_alert);
        shakeHeadButton = findViewById(R.id.visi_btn_shake_head);
        shakeHeadImage = findViewById(R.id.visi_iv_shake_head);
        cameraPreview = findViewById(R.id.visi_camera_preview);
        // Orientation and preview mode are copied onto the preview view before onResume hands it a
        // camera.
        cameraPreview.fixedOrientation = config.isFixedOrientation();
        cameraPreview.previewMode = config.getPreviewMode();
        uiHelper = new AnimationHelper(this);

        // Only ACTION_DETECTION_RESULT is matched; the receiver was built with a reference to this
        // activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilter.addAction(ACTION_DETECTION_RESULT);
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it only gets
        // broadcasts from this app. Older versions ask the sender for the app's own signature
        // permission (declared in the manifest), which other apps cannot hold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, intentFilter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver was registered in onCreate and must be unregistered before the activity
        // goes away. The media player is released so its native resources don't outlive the
        // activity.
        unregisterReceiver(resultReceiver);
        resultReceiver = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    //两次按返回键退出
    private long lastBackPress = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A first press, or one more than 2000 ms after the previous, only arms the exit and
            // shows a toast; a second press within 2000 ms quits the worker looper, restores
            // brightness and finishes.
            if (System.currentTimeMillis() - lastBackPress > 2000) {
                lastBackPress = System.currentTimeMillis();
                Toast.makeText(this, "再按一次退出活体检测",
                        Toast.LENGTH_LONG).show();
            } else {
                finished = true;
                workerHandler.getLooper().quit();
                try {
                    // Settings writes can throw at runtime, so a failure is only logged and
                    // finish() still runs.
                    restoreBrightness();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                finish();
            }
        }
        // Returns false for every key, back included, so no key is reported as consumed.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // paused tells the next onResume to reattach the new camera and restart its preview.
        paused = true;
        // The raised brightness is given back here, so the next onResume saves the user's own
        // values again, also when the activity was only paused.
        try {
            restoreBrightness();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // The preview callback is cleared before release so no frame is delivered for a released
        // camera; cameraPreview is nulled and looked up again by openCamera.
        if (camera != null) {
            cameraPreview.setCamera(null);
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            cameraPreview = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Locks on the activity itself so the frame and its size are replaced together, and notify
        // wakes one thread waiting on this monitor, if any. The bytes are cloned so the stored
        // frame does not share the array the camera passed in.
        synchronized (this) {
            frameData = bytes.clone();
            previewWidth = camera.getParameters().getPreviewSize().width;
            previewHeight = camera.getParameters().getPreviewSize().height;
            this.notify();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // On API 23 and later, writes need the WRITE_SETTINGS grant; without it brightness is
            // left alone. Automatic mode is switched to manual first so the fixed value 255, the
            // top of the setting's 0 to 255 range, is used; the old mode and value are saved for
            // restoreBrightness.
            if (hasWriteSettingsPermission()) {
                try {
                    savedBrightnessMode = Settings.System.getInt(
                            getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

                    if (savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    }
                    savedBrightness = Settings.System.getInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS);
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, 255);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (RuntimeException e1) {
            // Runtime failures from the settings provider are logged so the camera is still
            // opened.
            e1.printStackTrace();
        }
        // After a pause the camera was released, so a new one is opened, attached to the preview
        // and its preview restarted; on the first resume openCamera alone hands the camera to the
        // preview view.
        if (paused) {
            openCamera();
            cameraPreview.attachCamera(camera);
            camera.startPreview();
            paused = false;
        } else {
            openCamera();
        }


        // The detection runnable is posted 1200 ms after every resume, including resumes after a
        // pause.
        uiHandler.postDelayed(new ActivityDetectRunnable(this), 1200);
    }

    @Override
    protected void onStop() {
        try {
            // Calling restore again after onPause is harmless, since it writes the same saved
            // values.
            restoreBrightness();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    private boolean hasWriteSettingsPermission() {
        // Before API 23 the permission is granted at install, so writes are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void restoreBrightness() {
        if (hasWriteSettingsPermission()) {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
            // The mode goes back to automatic only when onResume found it automatic; a manual mode
            // was never changed.
            if (savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
        }
    }


    final void startDetection() {
        // Resets every per-attempt field and recycles the pictures of an earlier attempt, so a
        // retry starts from stage one with a fresh 8000 ms window.
        startTime = System.currentTimeMillis();
        maxAngle = -360f;
        minAngle = 360f;
        faceFound = false;
        stage1Done = false;
        stage2Done = false;
        if (stage1Bitmap != null) {
            stage1Bitmap.recycle();
            stage1Bitmap = null;
        }

        if (stage2Bitmap != null) {
            stage2Bitmap.recycle();
            stage2Bitmap = null;
        }
        detecting = true;
        stageStartTime = -1;
        Random rand = new Random();
        // nextInt() can be negative, and a negative odd value gives -1 under %, so only even
        // values of either sign choose blinking: -4 % 2 is 0 and picks blinking, while -3 % 2 is
        // -1 and picks head shaking.
        blinkMode = rand.nextInt() % 2 == 0;
        if (blinkMode) {
            shakeHeadImage.setImageResource(R.mipmap.visi_blink);
        } else {
            shakeHeadImage.setImageResource(R.mipmap.visi_shake_head);
        }
    }


    private void openCamera() {
        // onPause nulls cameraPreview, so it is looked up again here. Camera.open throws a
        // RuntimeException when the camera cannot be opened.
        if (cameraPreview == null) {
            cameraPreview = findViewById(R.id.visi_camera_preview);
        }

        camera = Camera.open(cameraFacing);
        cameraPreview.setCamera(camera);
        camera.setPreviewCallback(this);
    }

    /**
     * A negative id, or 0 for a sound name with no raw resource, stops playback. The same id as
     * before restarts only a player that has stopped. A different id releases the old player and
     * creates a new one.
     */
    private void playSound(int id) {
        if (id <= 0) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            currentSoundRes = id;
        } else if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, id);
            mediaPlayer.start();
            currentSoundRes = id;
        } else {
            if (currentSoundRes == id) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, id);
                mediaPlayer.start();
            }
            // currentSoundRes is updated on every path, so the next call compares against the id
            // just requested.
            currentSoundRes = id;
        }
    }

    // The frame is always handled as a 640x480 NV21 image, whatever width and height are passed
    static byte[] rotateYuv(byte[] input, int width, int height, int rotation) {
        // Rotation 0 returns the input array itself, not a copy.
        if (rotation == 0) return input;
        // Only 90, 180 and 270 pass this check; values such as 45 or 360 throw.
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
            throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
        }

        // The output has the input's length, so the input must hold at least the 460800 bytes of a
        // 640x480 NV21 frame: 307200 luma bytes, then 153600 interleaved chroma bytes at half
        // resolution in both directions.
        final byte[] output = new byte[input.length];
        final int frameSize = 640 * 480;
        // swap exchanges the axes for 90 and 270; xflip is true for 90 and 180, because 270 % 270
        // is 0; yflip is true for 180 and 270. For 90, pixel (0,0) lands at column 479 of row 0, a
        // clockwise turn; for 270 it lands at column 0 of row 639.
        final boolean swap = rotation % 180 != 0;
        final boolean xflip = rotation % 270 != 0;
        final boolean yflip = rotation >= 180;

        for (int j = 0; j < 480; j++) {
            for (int i = 0; i < 640; i++) {
                final int yIn = j * 640 + i;
                // Each 2x2 luma block shares one two-byte chroma pair at row j>>1 and even column
                // i&~1. All four pixels of a block map to the same output pair, so the repeated
                // writes store the same bytes.
                final int uIn = frameSize + (j >> 1) * 640 + (i & ~1);
                final int vIn = uIn + 1;

                final int wOut = swap ? 480 : 640;
                final int hOut = swap ? 640 : 480;
                final int iSwapped = swap ? j : i;
                final int jSwapped = swap ? i : j;
                final int iOut = xflip ? wOut - iSwapped - 1 : iSwapped;
                final int jOut = yflip ? hOut - jSwapped - 1 : jSwapped;

                // Output offsets use the rotated width, which is 480 when swapped, so rows are
                // laid out at the new stride.
                final int yOut = jOut * wOut + iOut;
                final int uOut = frameSize + (jOut >> 1) * wOut + (iOut & ~1);
                final int vOut = uOut + 1;

                output[yOut] = input[yIn];
                output[uOut] = input[uIn];
                output[vOut] = input[vIn];
            }
        }
        return output;

    }

    /**
     * Builds the picture by JPEG-encoding the 640x480 NV21 frame at quality 100, decoding it, and
     * then turning it to match the display unless the orientation is fixed.
     */
    private Bitmap captureBitmap(byte[] yuvBytes) {
        //调用系统库 YUV->JPEG
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int wantedRotation = 0;
        Rect rect = new Rect(0, 0, 640, 480);
        YuvImage image = new YuvImage(yuvBytes, ImageFormat.NV21, 640, 480, null);
        image.compressToJpeg(rect, 100, stream);
        //转换成Bitmap
        Bitmap bm = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
        Matrix matrix = new Matrix();
        matrix.reset();
        // 180 is the value kept for ROTATION_270 in both branches. Front camera: ROTATION_0 gives
        // -90, ROTATION_90 gives 0 and ROTATION_180 gives 90; back camera: 90, 0 and 270; any
        // other value gives 0.
        int cameraRotation = 180;
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            switch (AnimationHelper.getDisplayRotation(this)) {
                case Surface.ROTATION_0:
                    cameraRotation = -90;
                    break;
                case Surface.ROTATION_90:
                    cameraRotation = 0;
                    break;
                case Surface.ROTATION_180:
                    cameraRotation = 90;
                    break;
                case Surface.ROTATION_270:
                    break;
                default:
                    cameraRotation = 0;
            }
        } else {
            switch (AnimationHelper.getDisplayRotation(this)) {
                case Surface.ROTATION_0:
                    cameraRotation = 90;
                    break;
                case Surface.ROTATION_90:
                    cameraRotation = 0;
                    break;
                case Surface.ROTATION_180:
                    cameraRotation = 270;
                    break;
                case Surface.ROTATION_270:
                    break;
                default:
                    cameraRotation = 0;
            }
        }
        // with a fixed orientation the picture is kept unrotated
        if (!configuration.isFixedOrientation()) {
            wantedRotation = cameraRotation;
        }
        matrix.postRotate(wantedRotation);
        Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        //recycle
        if (wantedRotation != 0) {
            bm.recycle();
        }
        return bitmap;
    }

    // Detects the face in the current frame after turning it to the display rotation
    private static int detectByDisplayRotation(VisiHacknessActivity activity, boolean frontCamera,
                                               int displayRotation, float[] result) {
        // For 90 and 270 the rotated frame is 480 wide and 640 high, so height and width are
        // passed in swapped order. An unknown rotation returns -1, which callers handle like a
        // frame without a face, since only 200 counts as success.
        switch (displayRotation) {
            case Surface.ROTATION_0:
                return Facetask.detect(activity.frameData, activity.previewWidth, activity.previewHeight,
                        frontCamera, result);
            case Surface.ROTATION_90:
                return Facetask.detect(rotateYuv(activity.frameData, 640, 480, frontCamera ? 90 : 270),
                        activity.previewHeight, activity.previewWidth, frontCamera, result);
            case Surface.ROTATION_180:
                return Facetask.detect(rotateYuv(activity.frameData, 640, 480, 180),
                        activity.previewWidth, activity.previewHeight, frontCamera, result);
            case Surface.ROTATION_270:
                return Facetask.detect(rotateYuv(activity.frameData, 640, 480, frontCamera ? 270 : 90),
                        activity.previewHeight, activity.previewWidth, frontCamera, result);
            default:
                return -1;
        }
    }

    // Whether result[10] and result[12] lie inside the target ranges
    private static boolean isInTargetRange(VisiHacknessActivity activity, float[] result) {
        float[] ranges = activity.targetRanges;
        return result[10] > ranges[0] && result[10] < ranges[1]
                && result[12] > ranges[2] && result[12] < ranges[3];
    }

    // Detection with a blink or head-shake challenge between the two captured frames
    static void processActionFrame(VisiHacknessActivity activity) {
        // Facetask.detect fills this 200-slot array. The code reads slots 0 and 4 for face size,
        // 10 and 12 for the target pose, 11 for head shaking and 13 and 14 for blinking.
        float[] result = new float[200];
        int displayRotation = AnimationHelper.getDisplayRotation(activity);
        boolean frontCamera = activity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int status;
        // Without a fixed orientation the display rotation decides the turn. With one, the front
        // camera uses the configured rotation (-1 meaning none), and the back camera is always
        // turned 270 with width and height swapped.
        if (!activity.configuration.isFixedOrientation()) {
            status = detectByDisplayRotation(activity, frontCamera, displayRotation, result);
        } else {
            int rotation;
            if (activity.configuration.getRotation() != -1) {
                rotation = activity.configuration.getRotation();
            } else {
                rotation = 0;
            }
            if (frontCamera) {
                // isSizeSwapped only decides whether the preview height or width is passed first;
                // the frame is turned by the same angle either way.
                if (activity.configuration.isSizeSwapped()) {
                    status = rotation != 0
                            ? Facetask.detect(rotateYuv(activity.frameData, 640, 480, rotation),
                            activity.previewHeight, activity.previewWidth, true, result)
                            : Facetask.detect(activity.frameData, activity.previewWidth, activity.previewHeight,
                            true, result);
                } else {
                    status = rotation != 0
                            ? Facetask.detect(rotateYuv(activity.frameData, 640, 480, rotation),
                            activity.previewWidth, activity.previewHeight, true, result)
                            : Facetask.detect(activity.frameData, activity.previewWidth, activity.previewHeight,
                            true, result);
                }
            } else {
                status = Facetask.detect(rotateYuv(activity.frameData, 640, 480, 270),
                        activity.previewHeight, activity.previewWidth, false, result);
            }
        }
        // Only status 200 counts as a detected face. faceSize is result[4] minus result[0]: at or
        // below -1000 the user is asked to come closer, at or above 10000 to move away, and in
        // both cases the challenge falls back to stage one.
        if (status == 200) {
            float faceSize = result[4] - result[0];
            if (faceSize <= -1000f) {
                activity.stage1Done = false;
                activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_DETECTING,
                        MESSAGE_ARG2_ALERT_EVENT, "请将手机拿近一点").sendToTarget();
            } else if (faceSize >= 10000f) {
                activity.stage1Done = false;
                activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_DETECTING,
                        MESSAGE_ARG2_ALERT_EVENT, "请将手机拿远一点").sendToTarget();
            } else {
                // faceFound only ever turns true here; from then on any frame without a face fails
                // the attempt instead of asking for a face again.
                if (!activity.faceFound) {
                    activity.faceFound = true;
                }
                // Stage one waits for a pose inside targetRanges, keeps that frame as the first
                // picture and prompts the chosen challenge.
                if (!activity.stage1Done) {
                    if (isInTargetRange(activity, result)) {
                        activity.stage1Done = true;
                        activity.stage1Bitmap = activity.captureBitmap(activity.frameData);
                        if (activity.blinkMode) {
                            activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_DETECTING,
                                    MESSAGE_ARG2_PROMPT_EVENT, "请眨眨眼").sendToTarget();
                        } else {
                            activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_DETECTING,
                                    MESSAGE_ARG2_PROMPT_EVENT, "请缓慢地左右摇头").sendToTarget();
                        }
                    }
                } else if (!activity.stage2Done) {
                    // Blinking passes on a single frame with both result[13] and result[14] above
                    // 0.9. Head shaking tracks the spread of result[11]: samples 3, -5 and 8 give
                    // max 8 and min -5, a spread of 13, which exceeds 12 and completes the stage.
                    if (activity.blinkMode) {
                        if (result[13] > 0.9f && result[14] > 0.9f) {
                            activity.stage2Done = true;
                        }
                    } else {
                        activity.maxAngle = Math.max(activity.maxAngle, result[11]);
                        activity.minAngle = Math.min(activity.minAngle, result[11]);
                        if (activity.maxAngle - activity.minAngle > 12f) {
                            activity.stage2Done = true;
                        }
                    }
                } else {
                    // Stage three waits for the pose to return into range, takes the second
                    // picture, hands both to workerHandler and clears detecting.
                    if (isInTargetRange(activity, result)) {
                        activity.stage2Bitmap = activity.captureBitmap(activity.frameData);
                        activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_DETECTING,
                                MESSAGE_ARG2_STATE_EVENT, "请稍候，正在进行检测...").sendToTarget();
                        activity.workerHandler.obtainMessage(MESSAGE_WHAT_CAPTURE_START).sendToTarget();
                        activity.detecting = false;
                    }
                }
            }
        } else if (activity.faceFound) {
            // Losing the face after one was seen ends the attempt as failed; before any face is
            // seen, the status only keeps asking for one.
            activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_FAILED,
                    MESSAGE_ARG2_STATE_EVENT, "未通过").sendToTarget();
            activity.detecting = false;
        } else {
            activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_DETECTING,
                    MESSAGE_ARG2_STATE_EVENT, "赏个脸呗").sendToTarget();
        }
        // The 8000 ms limit counts from startDetection and is checked after every frame, whatever
        // the branches above did.
        if (System.currentTimeMillis() - activity.startTime > 8000L) {
            activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_FAILED,
                    MESSAGE_ARG2_STATE_EVENT, "检测超时").sendToTarget();
            activity.detecting = false;
        }
    }

    // Detection without a challenge: the two frames are taken 500 ms and 1000 ms after the face is found
    static void processPassiveFrame(VisiHacknessActivity activity) {
        // Chooses the rotation the same way as processActionFrame, except that for the front
        // camera with a fixed orientation the width and height are never swapped.
        float[] result = new float[200];
        int displayRotation = AnimationHelper.getDisplayRotation(activity);
        boolean frontCamera = activity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int status;
        if (!activity.configuration.isFixedOrientation()) {
            status = detectByDisplayRotation(activity, frontCamera, displayRotation, result);
        } else {
            int rotation;
            if (activity.configuration.getRotation() != -1) {
                rotation = activity.configuration.getRotation();
            } else {
                rotation = 0;
            }
            if (frontCamera) {
                status = rotation != 0
                        ? Facetask.detect(rotateYuv(activity.frameData, 640, 480, rotation),
                        activity.previewWidth, activity.previewHeight, true, result)
                        : Facetask.detect(activity.frameData, activity.previewWidth, activity.previewHeight,
                        true, result);
            } else {
                status = Facetask.detect(rotateYuv(activity.frameData, 640, 480, 270),
                        activity.previewHeight, activity.previewWidth, false, result);
            }
        }
        if (status == 200) {
            float faceSize = result[4] - result[0];
            // A face too near or too far resets faceFound and both stages, so the capture delays
            // start over from the next good frame.
            if (faceSize <= -1000f) {
                activity.faceFound = false;
                activity.stage1Done = false;
                activity.stage2Done = false;
                activity.stageStartTime = -1;
                activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_DETECTING,
                        MESSAGE_ARG2_ALERT_EVENT, "请将手机拿近一点").sendToTarget();
            } else if (faceSize >= 10000f) {
                activity.faceFound = false;
                activity.stage1Done = false;
                activity.stage2Done = false;
                activity.stageStartTime = -1;
                activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_DETECTING,
                        MESSAGE_ARG2_ALERT_EVENT, "请将手机拿远一点").sendToTarget();
            } else {
                if (!activity.faceFound) {
                    activity.faceFound = true;
                    activity.stageStartTime = System.currentTimeMillis();
                }
                activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_DETECTING,
                        MESSAGE_ARG2_STATE_EVENT, "请稍候，正在进行检测...").sendToTarget();
                // Both delays count from the first good frame. If a face is found 2000 ms after
                // start, the first picture comes from the first frame after 2500 ms and the second
                // from the first after 3000 ms; frames more than 1000 ms apart can give both
                // pictures from one frame.
                if (System.currentTimeMillis() - activity.stageStartTime > 500L && !activity.stage1Done) {
                    activity.stage1Bitmap = activity.captureBitmap(activity.frameData);
                    activity.stage1Done = true;
                }
                if (System.currentTimeMillis() - activity.stageStartTime > 1000L && !activity.stage2Done) {
                    activity.stage2Done = true;
                    activity.stage2Bitmap = activity.captureBitmap(activity.frameData);
                    activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_DETECTING,
                            MESSAGE_ARG2_STATE_EVENT, "请稍候，正在进行检测...").sendToTarget();
                    // Clearing detecting and stageStartTime ends this attempt once the worker has
                    // been told to start.
                    activity.workerHandler.obtainMessage(MESSAGE_WHAT_CAPTURE_START).sendToTarget();
                    activity.detecting = false;
                    activity.stageStartTime = -1;
                }
            }
        } else if (activity.faceFound) {
            activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_FAILED,
                    MESSAGE_ARG2_STATE_EVENT, "未通过").sendToTarget();
            activity.detecting = false;
        } else {
            activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_DETECTING,
                    MESSAGE_ARG2_STATE_EVENT, "赏个脸呗").sendToTarget();
        }
        if (System.currentTimeMillis() - activity.startTime > 8000L) {
            activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE, STATE_FAILED,
                    MESSAGE_ARG2_STATE_EVENT, "检测超时").sendToTarget();
            activity.detecting = false;
        }
    }

    /**
     * Holds the activity weakly so queued or delayed messages don't keep a destroyed activity
     * reachable; messages that arrive after it is collected are dropped.
     */
    static final class UiHandler extends Handler {
        private WeakReference<VisiHacknessActivity> activityRef;

        UiHandler(VisiHacknessActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {

            VisiHacknessActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_WHAT_FINISH_ACTIVITY: {
                    // The worker looper is quit before finishing, so its loop ends with the
                    // activity.
                    activity.workerHandler.getLooper().quit();
                    activity.finish();
                }
                break;
                case MESSAGE_WHAT_STATUS_UPDATE: {
                    switch (msg.arg2) {
                        // A state event shows the text on the status button and hides the
                        // challenge image and the distance alert.
                        case MESSAGE_ARG2_STATE_EVENT: {
                            activity.shakeHeadButton.setText((String) msg.obj);
                            if (activity.shakeHeadButton.getVisibility() == View.INVISIBLE) {
                                activity.uiHelper.fadeInAndReset(activity.shakeHeadButton);
                            }
                            if (activity.shakeHeadImage.getVisibility() == View.VISIBLE) {
                                activity.uiHelper.fadeOutAndHideReset(activity.shakeHeadImage);
                            }
                            if (activity.alertText.getVisibility() == View.VISIBLE) {
                                activity.uiHelper.fadeOut(activity.alertText);
                            }
                        }
                        break;
                        case MESSAGE_ARG2_PROMPT_EVENT: {
                            // Any prompt other than the blink text counts as head shaking. A
                            // configured sound name is looked up as a raw resource of the app's
                            // package; getIdentifier returns 0 for an unknown name, and playSound
                            // then stops playback instead of using the bundled sound.
                            if (!((String) msg.obj).contentEquals("请眨眨眼")) {
                                if (activity.configuration.getShakeSound() != null) {
                                    int soundShakeId = activity.getResources().getIdentifier(
                                            activity.configuration.getShakeSound(),
                                            "raw", activity.getApplication().getPackageName());
                                    Log.e("VisiHacknessActivity", "shakeId:" + soundShakeId);
                                    activity.playSound(soundShakeId);
                                } else {
                                    activity.playSound(R.raw.shakehead);
                                }
                            } else {
                                if (activity.configuration.getBlinkSound() != null) {
                                    int blinkId = activity.getResources().getIdentifier(
                                            activity.configuration.getBlinkSound(),
                                            "raw", activity.getApplication().getPackageName());
                                    Log.e("VisiHacknessActivity", "blinkId:" + blinkId);
                                    activity.playSound(blinkId);
                                } else {
                                    activity.playSound(R.raw.blink);
                                }
                            }
                            activity.shakeHeadButton.setText((String) msg.obj);
                            if (activity.shakeHeadImage.getVisibility() == View.INVISIBLE) {
                                activity.uiHelper.fadeIn(activity.shakeHeadImage);
                            }
                            if (activity.shakeHeadButton.getVisibility() == View.INVISIBLE) {
                                activity.uiHelper.fadeInAndReset(activity.shakeHeadButton);
                            }
                            if (activity.alertText.getVisibility() == View.VISIBLE) {
                                activity.uiHelper.fadeOut(activity.alertText);
                                activity.alertText.setText("");
                            }
                        }
                        break;
                        case MESSAGE_ARG2_ALERT_EVENT: {
                            // An alert hides the challenge image and the status button and clears
                            // the button text, so only the alert stays visible.
                            if (activity.alertText.getVisibility() == View.INVISIBLE) {
                                activity.uiHelper.fadeInAndShow(activity.alertText);
                            }
                            activity.alertText.setText((String) msg.obj);
                            if (activity.shakeHeadImage.getVisibility() == View.VISIBLE) {
                                activity.uiHelper.fadeOutAndHideReset(activity.shakeHeadImage);
                            }
                            if (activity.shakeHeadButton.getVisibility() == View.VISIBLE) {
                                activity.uiHelper.fadeOutAndHide(activity.shakeHeadButton);
                                activity.shakeHeadButton.setText("");
                            }
                        }
                        break;
                    }
                    // Transitions run only when arg1 differs from the current state, so a stream
                    // of identical messages animates once. A repeated STATE_FAILED instead queues
                    // the shake-head button hide and button runnables after 1000 and 2000 ms.
                    if (msg.arg1 != activity.currentState) {
                        switch (msg.arg1) {
                            case STATE_PASSED: {
                                activity.shakeHeadButton.setTextColor(activity.getResources()
                                        .getColor(R.color.visi_pass_color));
                                activity.uiHelper.spinAndFadeSequence(activity.circleImage,
                                        activity.dotImage, activity.shakeHeadImage,
                                        activity.shakeHeadButton, activity.startButton);
                                // Finishing after success, like finishing after failure below, is
                                // switched on in the configuration and waits 2000 ms, leaving time
                                // for the end animation.
                                if (activity.configuration.isFinishOnSuccess()) {
                                    activity.uiHandler.postDelayed(new ActivityFinishRunnable(activity), 2000);
                                }
                            }
                            break;
                            case STATE_LOOPING: {
                                activity.uiHelper.startLoopingSpin(activity.circleImage, activity.dotImage);
                            }
                            break;
                            case STATE_DETECTING: {
                                activity.shakeHeadButton.setTextColor(activity.getResources()
                                        .getColor(R.color.visi_text_normal_color));
                                activity.uiHelper.startSpinningPair(activity.circleImage, activity.dotImage);
                            }
                            break;
                            case STATE_FAILED: {
                                activity.shakeHeadButton.setTextColor(activity.getResources()
                                        .getColor(R.color.visi_normal_color));
                                activity.uiHelper.startSpinSequence(
                                        activity.circleImage, activity.dotImage,
                                        activity.shakeHeadImage, activity.shakeHeadButton, activity.startButton);
                                if (activity.configuration.isFinishOnFailure()) {
                                    activity.uiHandler.postDelayed(new ActivityFinishOnFailureRunnable(activity), 2000);
                                } else {
                                    activity.uiHandler.postDelayed(new ButtonShowRunnable(activity), 2000);
                                }
                            }
                        }
                        // Recorded after the transition, so the comparison above always sees the
                        // previous state.
                        activity.currentState = msg.arg1;
                    } else if (msg.arg1 == STATE_FAILED) {
                        activity.uiHandler.postDelayed(new ShakeHeadButtonHideRunnable(activity), 1000);
                        activity.uiHandler.postDelayed(new ButtonEnableRunnable(activity), 2000);
                    }
                }
            }
        }
    }

    /**
     * Handles only MESSAGE_WHAT_CAPTURE_START and, like UiHandler, holds the activity weakly; it
     * runs on whichever thread owns its looper.
     */
    static final class CaptureHandler extends Handler {
        private WeakReference<VisiHacknessActivity> activityRef;

        CaptureHandler(VisiHacknessActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == MESSAGE_WHAT_CAPTURE_START) {
                VisiHacknessActivity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                // A missing picture is reported as a failure through uiHandler, and no request
                // with only one picture is sent.
                if (activity.stage1Bitmap == null || activity.stage2Bitmap == null) {
                    activity.uiHandler.obtainMessage(MESSAGE_WHAT_STATUS_UPDATE,
                            STATE_FAILED, MESSAGE_ARG2_STATE_EVENT, "抓拍错误")
                            .sendToTarget();
                    return;
                }

                // setPackage limits delivery to this app's receivers; both pictures travel as
                // Base64 strings in the two extras.
                Intent intent = new Intent(ACTION_DETECTION_REQUEST);
                intent.setPackage(activity.getPackageName());
                intent.putExtra(START_DETECTION_EXTRA1, AnimationHelper.encodeBitmapBase64(activity.stage1Bitmap));
                intent.putExtra(START_DETECTION_EXTRA2, AnimationHelper.encodeBitmapBase64(activity.stage2Bitmap));
                activity.sendBroadcast(intent);

            }
        }
    }
}
