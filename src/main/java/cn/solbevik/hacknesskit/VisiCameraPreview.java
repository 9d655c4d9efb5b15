/*
 * Displays a camera's preview on a SurfaceView and sizes itself to the preview's shape. setCamera
 * fixes the 640x480 preview size and the turn, then starts the preview at once, or leaves that to
 * surfaceCreated if the surface does not exist yet. surfaceDestroyed stops the preview but keeps
 * the camera, so a new surface restarts it. onMeasure reads the turn that setCamera stored, which
 * is why setCamera requests a new layout.
 */
package cn.solbevik.hacknesskit;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's 640x480 preview, turned with the screen unless the orientation is fixed.
 */
public class VisiCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Read only by setCamera: when true the display orientation stays 0 and the preview is
     * measured unturned.
     */
    boolean fixedOrientation = false;
    /**
     * 0: the whole preview fits inside the view; otherwise it fills the view.
     */
    int previewMode = 0;
    private Camera camera;
    private boolean surfaceReady = false;
    private int displayOrientation = 0;

    public VisiCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * null detaches the camera.
     */
    void setCamera(Camera camera) {
        this.camera = camera;
        if (camera == null) {
            return;
        }
        // The detection code reads every frame as a 640x480 NV21 image.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        if (!fixedOrientation) {
            // Values 0, 1, 2 and 3 from getDisplayRotation give 90, 0, 270 and 180; the 450 keeps
            // the subtraction from going negative for those values.
            displayOrientation = (450 - AnimationHelper.getDisplayRotation(getContext()) * 90) % 360;
            camera.setDisplayOrientation(displayOrientation);
        }
        // Before surfaceCreated there is no surface to draw on; surfaceCreated does this step
        // later with the stored camera.
        if (surfaceReady) {
            attachCamera(camera);
            camera.startPreview();
        }
        requestLayout();
    }

    /**
     * Hands a reopened camera the surface, once it exists.
     */
    void attachCamera(Camera camera) {
        // Stored even without a surface so that surfaceCreated can use it later. A failed
        // setPreviewDisplay is only logged, and the method returns normally.
        this.camera = camera;
        if (!surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            attachCamera(camera);
            camera.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With a turned 480x640 preview in a 1080x1920 view, mode 0 takes min(2.25, 3.0) and
        // measures 1080x1440. Any other mode takes 3.0 and measures 1440x1920, running past one
        // side of the view.
        boolean turned = displayOrientation % 180 != 0;
        float previewWidth = turned ? 480 : 640;
        float previewHeight = turned ? 640 : 480;
        float scale = previewMode == 0
                ? Math.min(width / previewWidth, height / previewHeight)
                : Math.max(width / previewWidth, height / previewHeight);
        setMeasuredDimension((int) (previewWidth * scale), (int) (previewHeight * scale));
    }
}
