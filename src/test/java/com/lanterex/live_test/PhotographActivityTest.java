/*
 * Robolectric tests for the ID-card capture screen, the portrait cut on the result screen, and the
 * preview and picture size choice that the card screen shares with PhotoforworkActivity. Before
 * each test, useDevice grants camera access, moves external storage so that IdentityConfig's
 * folders sit inside it, deletes photos left by earlier tests and installs phone-like camera
 * sizes. After each test, tearDown writes Robolectric's own sizes back, because those sizes stay
 * on the camera's shared Parameters. The start helper swaps the activity's jpeg callback so that a
 * capture gets a real 1280x720 JPEG, which lets the saved card be checked by its size.
 */
package com.lanterex.live_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanterex.live_test.utils.ImageStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The ID-card photo (PhotographActivity), the portrait cut (ResultActivity) and the camera rules
 * both capture screens rest on. The static helpers set up the device for the other test classes.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotographActivityTest {

    /**
     * The card is written under IdentityConfig.saveDir and the two face images under
     * IdentityConfig.photoDir, the same paths that useDevice deletes.
     */
    static final String CARD = "IMG_IDCARD_PHOTO.jpg";
    static final String PORTRAIT = "IMG_IDCARD_FACE_PHOTO.jpg";
    static final String FACE = "IMG_FACE_PHOTO.jpg";

    @Before
    public void setUp() {
        // Runs before every test, so each one starts with camera access, no saved photos and the
        // 16:9 phone sizes, whatever the test before it changed.
        useDevice();
    }

    /**
     * A device whose external storage stays the folder IdentityConfig chose (Robolectric gives each
     * test a new one), without photos from earlier tests, and whose back camera has a real phone's
     * sizes.
     */
    static void useDevice() {
        // Without this grant the activity would ask for camera access instead of opening the
        // camera; cameraOpensOnceAccessIsGranted takes the grant back to test exactly that path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The scan URI checked later ends in live_test/save/, two levels below the storage root,
        // so the grandparent of saveDir becomes the root and saveDir stays inside the new storage.
        ShadowEnvironment.setExternalStorageDirectory(
                new File(IdentityConfig.saveDir).getParentFile().getParentFile().toPath());
        // As on a device, a missing file decodes to null (LEGACY graphics otherwise make up a
        // 100x100 bitmap).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Deleting a file that is not there just returns false, so these lines are harmless on a
        // fresh run; they make decodeFile see only photos written by the current test.
        new File(IdentityConfig.saveDir + CARD).delete();
        new File(IdentityConfig.photoDir + PORTRAIT).delete();
        new File(IdentityConfig.photoDir + FACE).delete();
        // The first list gives preview sizes and the second gives picture sizes; 1280x720 is among
        // the previews, the size the preview rule picks first.
        useCamera("1920x1080,1280x720,640x480", "4000x3000,1920x1080,1280x720,640x480");
    }

    /** Robolectric's own camera sizes again, for the tests of other classes. */
    @After
    public void tearDown() {
        restoreCamera();
    }

    static void restoreCamera() {
        useCamera("320x240,640x480", "320x240,640x480,800x600");
    }

    /** Robolectric keeps one Parameters object per camera id: the sizes set here stay. */
    static void useCamera(String previewSizes, String pictureSizes) {
        // Camera.Parameters parses getSupportedPreviewSizes and getSupportedPictureSizes from
        // these comma-separated WxH lists, so setting the strings is enough to change what the
        // activities can choose.
        Camera camera = Camera.open();
        camera.getParameters().set("preview-size-values", previewSizes);
        camera.getParameters().set("picture-size-values", pictureSizes);
        // The camera is released so that this helper leaves none open when an activity opens its
        // own.
        camera.release();
    }

    static Bitmap solid(int width, int height, int color) {
        // ARGB_8888 keeps exact colours, so pixels set to white or black read back unchanged
        // before any JPEG compression.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 is used because only the decoded size of the JPEG matters to the tests, not
        // its pixels.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static Camera cameraOf(Activity activity) {
        // Reads the activity's private field by reflection; it is null while no camera has been
        // opened, which cameraOpensOnceAccessIsGranted asserts.
        return ReflectionHelpers.getField(activity, "camera");
    }

    /** Every pixel at least 3 px inside the border is (near) white. */
    static void assertWhite(Bitmap bitmap) {
        // Only every 7th pixel is sampled, and only its red channel; for a 210x260 portrait that
        // is x 3 to 206 (30 columns) by y 3 to 255 (37 rows), 1110 pixels in all.
        for (int x = 3; x < bitmap.getWidth() - 3; x += 7) {
            for (int y = 3; y < bitmap.getHeight() - 3; y += 7) {
                assertTrue("pixel " + x + "," + y, Color.red(bitmap.getPixel(x, y)) > 200);
            }
        }
    }

    /**
     * A started PhotographActivity whose camera hands the jpeg callback a 1280x720 JPEG (the shadow
     * camera hands it none). Only the turn to 720x1280 lets the 700x400 card at y 450 be cut;
     * Robolectric's LEGACY graphics turn the pixels into black, so only the sizes can be checked.
     */
    private PhotographActivity start() {
        // setup() runs create, start, resume and visible, so the camera is already open and
        // previewing when the callback is swapped.
        PhotographActivity activity = Robolectric.buildActivity(PhotographActivity.class).setup().get();
        byte[] picture = jpeg(solid(1280, 720, Color.BLACK));
        Camera.PictureCallback app = activity.jpegPictureCallback;
        // The lambda drops the shadow's empty data and passes the prepared JPEG, with the same
        // camera, on to the activity's own callback.
        activity.jpegPictureCallback = (empty, camera) -> app.onPictureTaken(picture, camera);
        return activity;
    }

    private static void assertResultOpened(Activity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so calling it again
        // returns null unless a second activity was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapFocusesCapturesAndTheCardIsSavedAlbumedAnnounced() {
        PhotographActivity activity = start();
        Camera camera = cameraOf(activity);
        assertTrue(shadowOf(camera).isPreviewing());

        // A tap on the preview asks for autofocus; invokeAutoFocusCallback then plays the camera's
        // answer, and idleMainLooper runs the work the capture posts.
        activity.findViewById(R.id.preview_view).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        ShadowLooper.idleMainLooper();

        Bitmap card = BitmapFactory.decodeFile(IdentityConfig.saveDir + CARD);
        // A 1280x720 frame holds no 700x400 card below y 450, so the expected size only comes out
        // if the picture is turned to 720x1280 first.
        assertEquals(700, card.getWidth());
        assertEquals(400, card.getHeight());
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        // Only the last insert and the last broadcast are checked, so earlier ones in the same
        // application do not affect the result.
        ShadowContentResolver.InsertStatement album = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getUri());
        assertEquals("test", album.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The path after the FileProvider authority is the card's place relative to the storage
        // root set in useDevice.
        assertEquals("content://com.lanterex.live_test.fileprovider/external/live_test/save/" + CARD,
                scan.getData().toString());
        assertResultOpened(activity);
    }

    @Test
    public void cameraOpensOnceAccessIsGranted() {
        // The permission is denied before setup, so onCreate and onResume find no access and ask
        // for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<PhotographActivity> controller =
                Robolectric.buildActivity(PhotographActivity.class).setup();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertNull("no camera while the prompt is open", cameraOf(controller.get()));
        SurfaceHolder holder = ((SurfaceView) controller.get().findViewById(R.id.preview_view)).getHolder();
        controller.get().surfaceCreated(holder); // the screen shows behind the prompt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming plays the permission prompt closing over the already visible
        // screen.
        controller.pause().resume();
        Camera camera = cameraOf(controller.get());
        assertTrue(shadowOf(camera).isPreviewing());
        // The holder was handed over before any camera existed, so the activity must keep it and
        // attach it once the camera opens.
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
    }

    @Test
    public void captureButtonAndFailedFocusCaptureToo() {
        PhotographActivity byButton = start();
        byButton.findViewById(R.id.buttonCamCapture).performClick();
        // The second press comes before the looper runs, while the first capture is still pending.
        byButton.findViewById(R.id.buttonCamCapture).performClick();
        ShadowLooper.idleMainLooper();
        assertResultOpened(byButton);
        // assertResultOpened has already taken the first intent, so null here means ResultActivity
        // was started once.
        assertNull("a second press during the capture takes no second picture",
                shadowOf(byButton).getNextStartedActivity());

        PhotographActivity byFailedFocus = start();
        byFailedFocus.findViewById(R.id.preview_view).performClick();
        Camera camera = cameraOf(byFailedFocus);
        // A failed focus (false) is expected to capture all the same rather than retry.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        ShadowLooper.idleMainLooper();
        assertResultOpened(byFailedFocus);
    }

    @Test
    public void resultCutsThePortraitListsThePhotosAndGoesBack() throws Exception {
        // The portrait area of the 700x400 card is white, the rest black (set as pixels: the
        // LEGACY Canvas draws nothing).
        Bitmap card = solid(700, 400, Color.BLACK);
        int[] white = new int[210 * 260];
        Arrays.fill(white, Color.WHITE);
        // The stride of 210 and the 210x260 block at x 440, y 50 fill columns 440 to 649 and rows
        // 50 to 309, inside the 700x400 card.
        card.setPixels(white, 0, 210, 440, 50, 210, 260);
        ImageStorage.saveBitmap(card, IdentityConfig.saveDir + CARD);
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
        // The cut runs off the main thread; the test takes the progress view neting turning GONE
        // as the sign that it has finished.
        TestSupport.waitFor(() -> activity.neting.getVisibility() == View.GONE);

        Bitmap portrait = BitmapFactory.decodeFile(IdentityConfig.photoDir + PORTRAIT);
        assertEquals(210, portrait.getWidth());
        assertEquals(260, portrait.getHeight());
        // assertWhite leaves out a 3 px border, so a crop a few pixels off can still pass, while a
        // larger shift brings black card pixels into the sampled grid.
        assertWhite(portrait);
        assertEquals(2, activity.llVertical.getChildCount());
        assertEquals("身份证照片及人像", activity.tvTitle.getText().toString());
        activity.findViewById(R.id.back).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewSizeIs1280x720ElseTheClosestRatioWithTheLargestWidth() {
        // These Parameters belong to the shared camera, so the sizes set below stay until tearDown
        // restores them.
        Camera.Parameters parameters = Camera.open().getParameters();
        for (int i = 0; i < 2; i++) {
            // {supported sizes, screen width, screen height, chosen size}
            for (Object[] c : new Object[][]{
                    {"640x480,1920x1080,1280x720", 1080, 2160, "1280x720"},
                    {"640x480,800x600,960x540,1920x1080", 1920, 1080, "1920x1080"},
                    {"640x480,800x600,960x540,1920x1080", 1024, 768, "800x600"}}) {
                parameters.set("preview-size-values", (String) c[0]);
                int w = (Integer) c[1], h = (Integer) c[2];
                // Pass 0 checks the card screen's helper and pass 1 the face screen's helper
                // against the same three cases, so the two must agree.
                Camera.Size size = i == 0 ? PhotographActivity.getBestPreviewSize(parameters, w, h)
                        : PhotoforworkActivity.chooseBestPreviewSize(parameters, w, h);
                // The message names the pass and the size list, which shows which helper and which
                // case failed.
                assertEquals(i + ": " + c[0], c[3], size.width + "x" + size.height);
            }
        }
    }

    /**
     * On the 320x470 screen 800x600 is the preview (4:3 is nearer than 16:9, then the widest), and
     * the picture is the nearest size not smaller than it.
     */
    @Test
    public void bothScreensTakeTheNearestPictureSizeNotSmallerThanThePreview() {
        useCamera("640x480,800x600,1920x1080", "640x480,1024x768,1600x1200,4000x3000");
        // The face screen gets an idcard extra, as WorkerActivity's intent carries one.
        Intent face = new Intent(RuntimeEnvironment.getApplication(), PhotoforworkActivity.class)
                .putExtra("idcard", "110101199003077777");
        for (Activity activity : new Activity[]{
                Robolectric.buildActivity(PhotographActivity.class).setup().get(),
                Robolectric.buildActivity(PhotoforworkActivity.class, face).setup().get()}) {
            Camera.Parameters parameters = cameraOf(activity).getParameters();
            // Robolectric's default screen is 320x470; 470/320 ≈ 1.47 is about 0.14 from 4:3 and
            // 0.31 from 16:9, so 4:3 wins and 800x600 is the wider of the two 4:3 sizes.
            assertEquals(800, parameters.getPreviewSize().width);
            assertEquals(600, parameters.getPreviewSize().height);
            // 640x480 is smaller than the 800x600 preview and is left out; 1024x768 is nearer than
            // 1600x1200 or 4000x3000.
            assertEquals(1024, parameters.getPictureSize().width);
            assertEquals(768, parameters.getPictureSize().height);
        }
    }

    /** A 1080x2160 screen shows the turned 1280x720 preview scaled by 1.5, centred. */
    @Test
    public void bothScreensFitTheTurnedPreviewIntoTheScreen() {
        // At xhdpi (2x) this screen is 1080x2160 px; the chosen 1280x720 preview turned to
        // 720x1280 scales by min(1080/720, 2160/1280) = min(1.5, 1.69) = 1.5.
        RuntimeEnvironment.setQualifiers("w540dp-h1080dp-xhdpi");
        Intent face = new Intent(RuntimeEnvironment.getApplication(), PhotoforworkActivity.class);
        face.putExtra("idcard", "110101199003077777");
        Activity card = Robolectric.buildActivity(PhotographActivity.class).setup().get();
        Activity photo = Robolectric.buildActivity(PhotoforworkActivity.class, face).setup().get();
        // The card screen's preview and mask and the face screen's preview must all get the same
        // 1080x1920 size, so the mask lines up with the picture.
        for (View preview : new View[]{card.findViewById(R.id.preview_view), card.findViewById(R.id.mask_view),
                photo.findViewById(R.id.preview)}) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview.getLayoutParams();
            assertEquals(1080, params.width);
            assertEquals(1920, params.height);
            assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
        }
    }
}
