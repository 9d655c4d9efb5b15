/*
 * Runs a full-screen camera preview for photographing an ID card, takes a single JPEG, then crops,
 * saves and publishes it before moving on. onCreate asks for camera access and wires the views;
 * onResume calls startPreview once access exists, which picks camera sizes, sizes the surface and
 * mask to the screen, and starts the preview. The surface callbacks and startPreview share the
 * surfaceWithoutCamera flag, so the surface is attached whichever of them comes first.
 * Capture-button taps and autofocus results post message 1 to the handler, which calls
 * takePicture; jpegPictureCallback then stores the image and routes by AppState flags.
 */
package com.lanterex.live_test;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanterex.live_test.net.Util;
import com.lanterex.live_test.utils.IDCardIndicator;
import com.lanterex.live_test.utils.CameraSizeWrapper;
import com.lanterex.live_test.utils.ImageStorage;
import com.zhy.autolayout.AutoLayoutActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhotographActivity extends AutoLayoutActivity implements
        View.OnClickListener, SurfaceHolder.Callback {

    /**
     * Set by a tap on the preview and blocks a second autofocus; only the no-capture focus branch
     * clears it.
     */
    private boolean focusing = false;
    private boolean capturing = false;
    /**
     * True when surfaceCreated ran before any camera was open, telling startPreview to attach the
     * surface itself.
     */
    private boolean surfaceWithoutCamera = false;
    private SurfaceView surfaceView;
    private Camera camera;
    private Button captureButton;
    private SurfaceHolder surfaceHolder;
    private IDCardIndicator idCardIndicator;

    /**
     * Landscape camera size chosen by getBestPreviewSize; calculateLayoutParams swaps the two
     * because the display is turned 90 degrees.
     */
    public int previewWidth;
    public int previewHeight;
    /**
     * Screen size from getScreenSize, with the navigation bar height taken off the height where a
     * bar exists.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Shared by startPreview, setCameraOrientation and startAutoFocus; startAutoFocus rereads it
     * from the camera before each change.
     */
    private Camera.Parameters cameraParameters;
    private Activity activity;

    // Triggers the capture
    private Handler handler = new Handler() {
        // Message 1 is the only one acted on; with finishOnCapture on, captureFinished is marked
        // before the shot is taken.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (AppState.finishOnCapture) {
                    AppState.captureFinished = true;
                }
                takePicture();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCamCapture:
                // Goes through the handler, the same path the autofocus callback uses.
                this.handler.sendEmptyMessage(1);
                break;
            case R.id.preview_view:
                // Taps during a running focus cycle are ignored.
                if (!this.focusing) {
                    this.focusing = true;
                    startAutoFocus();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_camera);
        this.activity = this;

        // After exactly three counted failures a hint dialog is shown that cannot be cancelled;
        // pressing its button resets the count to 0.
        if (AppState.failCount == 3) {
            new AlertDialog.Builder(this.activity).setTitle("小提示")
                    .setMessage("系统检测到您多次拍摄失败，请确保光线合理，身份证清晰哦")
                    .setCancelable(false)
                    .setPositiveButton("知道啦", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppState.failCount = 0;
                            dialogInterface.dismiss();
                        }
                    }).show();
        }
        // The permission request is asynchronous. initViews runs straight away whether or not
        // access has been granted yet; onResume opens the camera once it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera if surfaceDestroyed has not already; the preview callback is cleared
        // before stopping.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        this.activity.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the camera prompt from onCreate is unanswered no camera is opened; the prompt
        // pauses this screen, so the resume after a grant starts the preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Gives the full physical width and height; the navigation bar height is then subtracted
        // from the height.
        int[] size = getScreenSize(getApplicationContext());
        if (NavigationBarUtil.hasNavigationBar(this))
            size[1] -= IdentityConfig.navBarHeight;

        if (size != null) {
            startPreview(size);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Uses the field holder set in initViews. Without a camera yet (access still being asked
        // for), startPreview attaches the surface once the camera is open.
        if (camera == null) {
            surfaceWithoutCamera = true;
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here leaves camera null, so the next onResume opens a fresh one through
        // startPreview.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The capture button and the preview both use this activity as click listener; onClick tells
     * them apart by id.
     */
    private void initViews() {
        this.idCardIndicator = findViewById(R.id.mask_view);
        this.captureButton = findViewById(R.id.buttonCamCapture);
        this.captureButton.setOnClickListener(this);
        surfaceView = findViewById(R.id.preview_view);
        surfaceView.setFocusable(true);
        surfaceView.setOnClickListener(this);
        surfaceView.setBackgroundColor(40);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.setKeepScreenOn(true);
        // The surface buffer is fixed at 176 by 155 pixels, independent of the view's laid-out
        // size.
        surfaceHolder.setFixedSize(176, 155);
        surfaceHolder.addCallback(this);
    }

    private void takePicture() {
        // One capture at a time: the camera refuses a takePicture while one runs. The screen
        // closes after the capture, so the flag is not cleared.
        if (capturing) {
            return;
        }
        capturing = true;
        this.camera.takePicture(this.shutterCallback, this.rawPictureCallback,
                this.jpegPictureCallback);
    }

    /**
     * Passed to takePicture but does nothing; likewise the raw callback below, so the JPEG
     * callback does all the work.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };

    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

        }
    };

    /**
     * Runs once per capture with the JPEG bytes.
     */
    Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File imgFileDir = new File(IdentityConfig.saveDir);
            if (!imgFileDir.isDirectory())
            {
                // mkdirs creates any missing parent folders too.
                imgFileDir.mkdirs();
            }
            // Preview stops before the image is decoded.
            camera.stopPreview();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
                    data.length);
            // Rotated 90 degrees clockwise, then a 700 by 400 region is cut from x 0, y 450;
            // createBitmap throws IllegalArgumentException unless the rotated image is at least
            // 700 wide and 850 high. rotateBitmap recycles the decoded bitmap when it makes a new
            // one.
            Bitmap portrait = Bitmap.createBitmap(rotateBitmap(bitmap, 90), 0, 450, 700, 400);

            // The file name is fixed, so every capture writes to the same path.
            ImageStorage.saveBitmap(portrait, IdentityConfig.saveDir
                    + "IMG_IDCARD_PHOTO.jpg");
            Util.addPictureToAlbum(MyApplication.getContextObject(), portrait, "test");

            File file = new File(IdentityConfig.saveDir + "IMG_IDCARD_PHOTO.jpg");
            Uri imagePath = Uri.fromFile(file);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imagePath = FileProvider.getUriForFile(activity, "com.lanterex.live_test.fileprovider", file);
            }
            // Asks the media scanner to index the saved file.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imagePath);
            getApplicationContext().sendBroadcast(intent);

            // collectWorkers goes to WorkerCollectActivity; otherwise finishOnCapture just closes,
            // and the remaining case opens ResultActivity. Each branch finishes this activity.
            if(AppState.collectWorkers) {
                startActivity(new Intent(activity, WorkerCollectActivity.class));
                activity.finish();
            } else {
                if (AppState.finishOnCapture) {
                    activity.finish();
                } else {
                    startActivity(new Intent(activity, ResultActivity.class));
                    activity.finish();
                }
            }
        }

    };

    /**
     * Starts from DisplayMetrics, which can leave out system decorations, then asks for the full
     * size by reflection: getRawWidth and getRawHeight on API 14 to 16, getRealSize from API 17. A
     * failed reflective call is swallowed and keeps the metrics values. Returns width then height
     * for the current orientation.
     */
    public static int[] getScreenSize(Context context) {
        int screenWidth = 0, screenHeight = 0;
        int[] size = new int[2];
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics screenMetrics = new DisplayMetrics();
        display.getMetrics(screenMetrics);
        screenWidth = screenMetrics.widthPixels;
        screenHeight = screenMetrics.heightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                screenWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                screenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                screenWidth = realSize.x;
                screenHeight = realSize.y;
            } catch (Exception e) {
            }
        }
        size[0] = screenWidth;
        size[1] = screenHeight;
        return size;
    }

    /**
     * For the preview list and then the picture list, an exact match with the given size is set if
     * one exists; otherwise the candidate that is smallest under CameraSizeWrapper's ordering, and
     * not smaller in either dimension, is set. startPreview passes a size from the supported
     * preview list, so the preview pass finds an exact match and only the picture pass may need
     * the fallback.
     */
    private void chooseCameraSizes(Camera.Parameters parameters,
                                   int currentScreenWidth, int currentScreenHeight) {
        Map<String, List<Camera.Size>> types = new HashMap<>();
        types.put("typePreview", parameters.getSupportedPreviewSizes());
        types.put("typePicture", parameters.getSupportedPictureSizes());
        Iterator<Map.Entry<String, List<Camera.Size>>> it = types.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<Camera.Size>> entry = it.next();
            List<Camera.Size> cameraSizes = entry.getValue();
            // A missing or empty list leaves that size as the camera had it.
            if (cameraSizes == null || cameraSizes.isEmpty()) {
                continue;
            }
            List<CameraSizeWrapper> wrapCameraSizes =
                    new ArrayList<>(cameraSizes.size());
            for (Camera.Size cameraSize : cameraSizes) {
                CameraSizeWrapper wrapSize = new CameraSizeWrapper();
                wrapSize.setWidth(cameraSize.width);
                wrapSize.setHeight(cameraSize.height);
                // Sum of absolute differences; for a target of 1280x720, a 1280x960 candidate gets
                // 0 + 240 = 240.
                wrapSize.setSizeDiff(Math.abs(cameraSize.width - currentScreenWidth)
                        + Math.abs(cameraSize.height - currentScreenHeight));
                if (cameraSize.width == currentScreenWidth && cameraSize.height == currentScreenHeight) {
                    if ("typePreview".equals(entry.getKey())) {
                        parameters.setPreviewSize(cameraSize.width, cameraSize.height);
                    } else if ("typePicture".equals(entry.getKey())) {
                        parameters.setPictureSize(cameraSize.width, cameraSize.height);
                    }
                    Log.d("activity", "best size: width=" + cameraSize.width + ";height=" + cameraSize.height);
                    // On a match, later sizes are not wrapped; the current-size check below then
                    // sees the match and skips the fallback.
                    break;
                }
                wrapCameraSizes.add(wrapSize);
            }
            Log.d("activity", "wrapCameraSizes.size()=" + wrapCameraSizes.size());

            Camera.Size currentCameraSize = null;
            if ("typePreview".equals(entry.getKey())) {
                currentCameraSize = parameters.getPreviewSize();
            } else if ("typePicture".equals(entry.getKey())) {
                currentCameraSize = parameters.getPictureSize();
            }
            // Skipped when the size already set equals the target, whether it came from the loop
            // or was already the camera's.
            if (currentCameraSize != null
                    && (currentCameraSize.width != currentScreenWidth
                    || currentCameraSize.height != currentScreenHeight)) {
                CameraSizeWrapper bestCameraSizeMin = Collections.min(wrapCameraSizes);
                // Drops candidates narrower or shorter than the target; if all are smaller the
                // list empties and Collections.min throws NoSuchElementException.
                while (bestCameraSizeMin.getWidth() < currentScreenWidth || bestCameraSizeMin.getHeight() < currentScreenHeight) {
                    wrapCameraSizes.remove(bestCameraSizeMin);
                    bestCameraSizeMin = Collections.min(wrapCameraSizes);
                }
                Log.d("activity", "best min size: width=" + bestCameraSizeMin.getWidth() + ";height=" + bestCameraSizeMin.getHeight());
                if ("typePreview".equals(entry.getKey())) {
                    parameters.setPreviewSize(bestCameraSizeMin.getWidth(), bestCameraSizeMin.getHeight());
                } else if ("typePicture".equals(entry.getKey())) {
                    parameters.setPictureSize(bestCameraSizeMin.getWidth(), bestCameraSizeMin.getHeight());
                }
            }
            // Removes the handled entry from the local map only.
            it.remove();
        }
    }

    /**
     * 开启预览
     */
    private void startPreview(int[] size) {
        // Camera.open() with no argument opens the first back-facing camera; a camera kept from
        // before is reused.
        if (camera == null) {
            camera = Camera.open();
        }
        cameraParameters = camera.getParameters();
        screenWidth = size[0];
        screenHeight = size[1];
        Camera.Size previewSize = getBestPreviewSize(cameraParameters, screenWidth, screenHeight);
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        // Must follow the four field assignments above, since calculateLayoutParams reads them.
        RelativeLayout.LayoutParams previewViewLayoutParams = calculateLayoutParams(this);

        chooseCameraSizes(cameraParameters, previewWidth, previewHeight);

        // 100 is the highest JPEG quality.
        cameraParameters.setJpegQuality(100);
        // Initialize capture parameters
        cameraParameters.setPictureFormat(PixelFormat.JPEG);

        // Continuous focus on every model except the one named here, which uses single autofocus.
        if(!Build.MODEL.equals("KORIDY H30")) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // Must run before setParameters, because on old APIs it changes cameraParameters rather
        // than the camera.
        setCameraOrientation(camera);
        camera.setParameters(cameraParameters);

        // Set layout
        surfaceView.setLayoutParams(previewViewLayoutParams);
        idCardIndicator.setLayoutParams(previewViewLayoutParams);

        // Clears any focus cycle left running before preview starts.
        camera.cancelAutoFocus();
        // A surface made while camera access was still being asked for found no camera.
        if (surfaceWithoutCamera) {
            surfaceWithoutCamera = false;
            surfaceCreated(surfaceHolder);
        }
        camera.startPreview();
    }

    /**
     * 调整摄像头预览的角度
     */
    private void setCameraOrientation(Camera camera) {
        // From Froyo the preview display is turned 90 degrees; before that only the JPEG rotation
        // parameter is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            camera.setDisplayOrientation(90);
        } else {
            cameraParameters.setRotation(90);
        }
    }

    /**
     * Switches to single autofocus and runs one cycle. On success, most models go back to
     * continuous focus and capture; the model named here stays on auto without capturing and
     * clears focusing. A failed focus still captures. focusing stays set after a capture, as the
     * screen then closes.
     */
    private void startAutoFocus() {
        cameraParameters = camera.getParameters();
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(cameraParameters);
        camera.autoFocus(new Camera.AutoFocusCallback() {
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    camera.cancelAutoFocus();
                    if(!Build.MODEL.equals("KORIDY H30")) {
                        cameraParameters = camera.getParameters();
                        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        camera.setParameters(cameraParameters);
                        handler.sendEmptyMessage(1);
                    } else {
                        camera.cancelAutoFocus();
                        cameraParameters = camera.getParameters();
                        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        camera.setParameters(cameraParameters);
                        // No capture follows here, so a later tap may focus again.
                        focusing = false;
                    }
                } else {
                    camera.cancelAutoFocus();
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * 获得最优的摄像头预览尺寸
     */
    public static Camera.Size getBestPreviewSize(Camera.Parameters params, final int w, final int h) {
        List<Camera.Size> list = params.getSupportedPreviewSizes();
        // 优先使用 1280x720 的预览尺寸
        for (Camera.Size s : list) {
            if (s.width == 1280 && s.height == 720) {
                return s;
            }
        }
        // 寻找和屏幕分辨率类似的预览尺寸
        // Camera sizes are landscape, so a portrait screen is compared by its long side over its
        // short side.
        final float screenRatio = Math.max(w, h) / (float) Math.min(w, h);
        Collections.sort(list, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                int left = ((int) (1000 * Math.abs(o1.width / (float) o1.height - screenRatio)) << 16) - o1.width;
                int right = ((int) (1000 * Math.abs(o2.width / (float) o2.height - screenRatio)) << 16) - o2.width;
                return left - right;
            }
        });
        return list.get(0);
    }


    /**
     * 计算预览的layout params（完整预览，多余部分会留白）
     */
    public RelativeLayout.LayoutParams calculateLayoutParams(Activity act) {
        int height, width;

        // On screen the turned preview is previewHeight wide and previewWidth tall; the smaller
        // factor keeps all of it visible. Screen 1080x2160 with preview 1280x720 gives min(1.5,
        // 1.6875) = 1.5, a 1080 by 1920 view, centred with blank bands.
        float scale = Math.min(this.screenWidth * 1.0f / this.previewHeight, this.screenHeight * 1.0f / this.previewWidth);
        width = (int) (this.previewHeight * scale);
        height = (int) (scale * this.previewWidth);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        return lp;
    }

    /**
     * On OutOfMemoryError, origin is returned unrotated. Otherwise origin is
     * recycled when a new bitmap is made, so callers must not use it afterwards.
     */
    public static Bitmap rotateBitmap(Bitmap origin, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap newBM = null;
        try {
            // The last argument turns on filtering for smoother rotated edges.
            newBM = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }
        if (newBM == null) {
            return origin;
        }
        // createBitmap can hand back the source itself, which must then not be recycled.
        if (origin != newBM) {
            origin.recycle();
        }
        return newBM;
    }
}
