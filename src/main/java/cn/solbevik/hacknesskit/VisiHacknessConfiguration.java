/*
 * Carries the options of one liveness check through an intent: a caller fills it through the
 * setters, and VisiHacknessActivity receives it as an extra. writeToParcel and the Parcel
 * constructor must stay in step field by field, because a Parcel is read back by position, not by
 * name.
 */
package cn.solbevik.hacknesskit;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the caller sets for one liveness check; handed to VisiHacknessActivity as a Parcelable
 * extra.
 */
public class VisiHacknessConfiguration implements Parcelable {

    /**
     * Android looks this public static field up by name when it unparcels, so it must keep the
     * name CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new ConfigurationCreator();

    /**
     * 4609: blink or head-shake challenge; 4384: passive check.
     */
    private int mode = 4609;
    /**
     * Defaults to the front camera. The no-argument constructor leaves every default in place, so
     * the key and both sound names start as null.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private String key;
    private boolean fixedOrientation;
    private int previewMode;
    /**
     * -1: no rotation.
     */
    private int rotation = -1;
    private boolean sizeSwapped;
    /**
     * Raw resource names that replace the built-in sounds; null keeps them.
     */
    private String shakeSound;
    private String blinkSound;
    private boolean finishOnSuccess;
    private boolean finishOnFailure;

    public VisiHacknessConfiguration() {
    }

    /**
     * Reads the eleven values in the exact order writeToParcel writes them. Booleans come back
     * from 0 or 1 ints, and any non-zero value counts as true. Reading one field out of order
     * shifts every value after it.
     */
    VisiHacknessConfiguration(Parcel in) {
        mode = in.readInt();
        cameraId = in.readInt();
        key = in.readString();
        fixedOrientation = in.readInt() != 0;
        previewMode = in.readInt();
        rotation = in.readInt();
        sizeSwapped = in.readInt() != 0;
        shakeSound = in.readString();
        blinkSound = in.readString();
        finishOnSuccess = in.readInt() != 0;
        finishOnFailure = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mode);
        out.writeInt(cameraId);
        out.writeString(key);
        out.writeInt(fixedOrientation ? 1 : 0);
        out.writeInt(previewMode);
        out.writeInt(rotation);
        out.writeInt(sizeSwapped ? 1 : 0);
        out.writeString(shakeSound);
        out.writeString(blinkSound);
        out.writeInt(finishOnSuccess ? 1 : 0);
        out.writeInt(finishOnFailure ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isFixedOrientation() {
        return fixedOrientation;
    }

    public void setFixedOrientation(boolean fixedOrientation) {
        this.fixedOrientation = fixedOrientation;
    }

    public int getPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(int previewMode) {
        this.previewMode = previewMode;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isSizeSwapped() {
        return sizeSwapped;
    }

    public void setSizeSwapped(boolean sizeSwapped) {
        this.sizeSwapped = sizeSwapped;
    }

    public String getShakeSound() {
        return shakeSound;
    }

    public void setShakeSound(String shakeSound) {
        this.shakeSound = shakeSound;
    }

    public String getBlinkSound() {
        return blinkSound;
    }

    public void setBlinkSound(String blinkSound) {
        this.blinkSound = blinkSound;
    }

    public boolean isFinishOnSuccess() {
        return finishOnSuccess;
    }

    public void setFinishOnSuccess(boolean finishOnSuccess) {
        this.finishOnSuccess = finishOnSuccess;
    }

    public boolean isFinishOnFailure() {
        return finishOnFailure;
    }

    public void setFinishOnFailure(boolean finishOnFailure) {
        this.finishOnFailure = finishOnFailure;
    }
}
