/*
 * Drives the kit's view animations and also holds small static helpers for display rotation, a
 * SHA-1 package check and Bitmap/Base64 conversion. The fade methods run a ViewPropertyAnimator
 * with the platform medium duration and attach a listener that fixes the final alpha and
 * visibility even on cancel. The four spin methods share four animator fields: each one first
 * cancels and clears all four. The two looping methods store their new infinite animators there.
 * The two sequence methods hand their end to SpinChainListener or SpinChainEndListener, which call
 * pulseAlphaAndEnable and two fade-outs to close the sequence.
 */
package cn.solbevik.hacknesskit;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 用于启动各种UI动画的辅助类，并附带若干工具方法
 */

class AnimationHelper {

    // UI动画的主要颜色
    int highlightColor = 0xFFFF0090;
    /**
     * End value of the tint fades in spinAndFadeSequence, which run from highlightColor down to
     * it; highlightColor is package-visible because TintResetListener reads it to restore the tint
     * afterwards.
     */
    private int baseColor = 0xFF38F9A8;

    private Context context;

    // 辅助UI动画的动画实例
    private ObjectAnimator primaryLoop;
    /**
     * primaryLoop and secondaryLoop hold startSpinningPair's loops, primarySpin and secondarySpin
     * hold startLoopingSpin's; they repeat forever, so only the cancels at the top of each spin
     * method stop them.
     */
    private ObjectAnimator secondaryLoop;
    private ObjectAnimator primarySpin;
    private ObjectAnimator secondarySpin;

    /**
     * context is used only to read the medium animation duration for the fades and pulses.
     */
    AnimationHelper(Context context) {
        this.context = context;
    }

    /**
     * Fades to transparent with accelerating speed; HideAfterFadeListener then sets alpha 0 and
     * INVISIBLE even if the fade is cancelled.
     */
    final void fadeOut(final View view) {
        view.animate().alpha(0.f)
                .setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new HideAfterFadeListener(this, view)).start();
    }

    /**
     * Alpha is set to 0 and the view made VISIBLE before animating, so the fade starts from
     * transparent even if the view was already showing; FadeInListener pins alpha 1 at the end.
     */
    final void fadeIn(final View view) {
        view.setAlpha(0.f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1.f)
                .setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setListener(new FadeInListener(this, view))
                .setInterpolator(new AccelerateInterpolator()).start();
    }

    /**
     * ViewPropertyAnimator keeps one listener per view across animations, so each fade call here
     * replaces whatever listener an earlier fade on that view had set.
     */
    final void fadeInAndReset(final View view) {
        view.setAlpha(0.f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1.f)
                .setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setListener(new FadeInEndListener(this, view))
                .setInterpolator(new AccelerateInterpolator()).start();
    }

    /**
     * Used by the spin-chain closing step and ShakeHeadButtonHideRunnable;
     * HideAfterFadeOutListener leaves the view at alpha 0 and INVISIBLE.
     */
    final void fadeOutAndHide(final View view) {
        view.animate().alpha(0.f)
                .setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new HideAfterFadeOutListener(this, view)).start();
    }

    /**
     * Used on the third view by the spin-chain closing step; HideAfterFadeOutEndListener leaves it
     * at alpha 0 and INVISIBLE.
     */
    final void fadeOutAndHideReset(final View view) {
        view.animate().alpha(0.f)
                .setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setInterpolator(new AccelerateInterpolator()) // 设置一个插值器
                .setListener(new HideAfterFadeOutEndListener(this, view)).start();
    }

    /**
     * Starts from alpha 0 and VISIBLE like fadeIn, and ShowAlphaListener pins alpha 1 on end or
     * cancel.
     */
    final void fadeInAndShow(final View view) {
        view.setAlpha(0.f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1.f)
                .setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setListener(new ShowAlphaListener(this, view))
                .setInterpolator(new AccelerateInterpolator()).start();
    }

    /**
     * Turns first and second to 426 degrees while fading their tint from highlightColor to
     * baseColor, then lets SpinChainEndListener run the closing step; first and second must be
     * ImageViews.
     */
    final void spinAndFadeSequence(final View first, final View second, final View third, final View fourth, final Button button) {
        // 预先清除正在执行中的动画
        if (primaryLoop != null) {
            // Cancelling here stops loops left by startSpinningPair or startLoopingSpin, and
            // nulling the fields keeps a later call from cancelling the same animator again.
            primaryLoop.cancel();
            primaryLoop = null;
        }
        if (secondaryLoop != null) {
            secondaryLoop.cancel();
            secondaryLoop = null;
        }
        if (secondarySpin != null) {
            secondarySpin.cancel();
            secondarySpin = null;
        }
        if (primarySpin != null) {
            primarySpin.cancel();
            primarySpin = null;
        }

        // Duration scales with the angle left to 426: at rotation 0, left = 426 - 0 + 1 = 427 and
        // duration = (int)(427 * 2.7777777) = 1186 ms; at rotation 90, left = 337 and duration is
        // 936 ms.
        float r = first.getRotation();
        float t = 426.0F;
        float usedR = r % 360.0F;
        float left = t - usedR + 1.0F;
        float scale = 2.7777777F;
        long duration = (int) (left * scale);
        // Rotation runs from the current angle to an absolute 426 degrees, not by a fixed amount,
        // so the turned angle depends on where the view stopped.
        ObjectAnimator objA = ObjectAnimator.ofFloat(first, "rotation", r, t);
        objA.setDuration(duration);
        objA.setInterpolator(new LinearInterpolator());
        // On API 18 and later this animator is cancelled automatically when another ObjectAnimator
        // on the same target and property starts; older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            objA.setAutoCancel(true);
        }
        // The drawable's tint is animated from highlightColor to baseColor, and ArgbEvaluator
        // blends each colour channel instead of interpolating the packed int.
        ObjectAnimator colorObjA = ObjectAnimator.ofInt(((ImageView) first).getDrawable(), "tint", highlightColor, baseColor);
        colorObjA.setDuration(duration);
        colorObjA.setEvaluator(new ArgbEvaluator());
        colorObjA.setInterpolator(new LinearInterpolator());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            colorObjA.setAutoCancel(true);
        }

        // The set's duration and interpolator are applied to both children, so rotation and tint
        // run for the same duration ms side by side.
        AnimatorSet aSet = new AnimatorSet();
        aSet.setDuration(duration);
        aSet.setInterpolator(new LinearInterpolator());
        // 需要将两个动画一起播放的 ObjectAnimator 对象传入playTogether()方法中
        aSet.playTogether(colorObjA, objA);
        aSet.start();

        // second reuses the duration computed from first's angle, so both sets end together even
        // when second starts from a different angle.
        float r2 = second.getRotation();
        ObjectAnimator objB = ObjectAnimator.ofFloat(second, "rotation", r2, t);
        objB.setDuration(duration);
        objB.setInterpolator(new LinearInterpolator());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            objB.setAutoCancel(true);
        }
        ObjectAnimator colorObjB = ObjectAnimator.ofInt(((ImageView) second).getDrawable(), "tint", highlightColor, baseColor);
        colorObjB.setDuration(duration);
        colorObjB.setEvaluator(new ArgbEvaluator());
        colorObjB.setInterpolator(new LinearInterpolator());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            colorObjB.setAutoCancel(true);
        }

        AnimatorSet bSet = new AnimatorSet();
        bSet.setDuration(duration);
        bSet.setInterpolator(new LinearInterpolator());
        bSet.playTogether(colorObjB, objB);
        bSet.start();
        // With a positive duration the set does not end inside start(), so adding the listener
        // afterwards still delivers its end or cancel to SpinChainEndListener.
        bSet.addListener(new SpinChainEndListener(this, first, second, button, third, fourth));
    }

    // 两个View同时循环旋转
    final void startSpinningPair(final View view1, final View view2) {
        // 清理动画资源
        if (primaryLoop != null) {
            primaryLoop.cancel();
            primaryLoop = null;
        }
        if (secondaryLoop != null) {
            secondaryLoop.cancel();
            secondaryLoop = null;
        }
        if (secondarySpin != null) {
            secondarySpin.cancel();
            secondarySpin = null;
        }
        if (primarySpin != null) {
            primarySpin.cancel();
            primarySpin = null;
        }

        // Reset to 0 degrees and full opacity because the loops below animate from 0, and an
        // earlier pulseAlphaAndEnable may have left the views at alpha 0.
        view1.setRotation(0f);
        view2.setRotation(0f);
        view1.setAlpha(1.0f);
        view2.setAlpha(1.0f);

        // One full turn every 2000 ms at a constant rate, repeated until cancelled.
        ObjectAnimator animatorB = ObjectAnimator.ofFloat(view2, "rotation", 0, 360f);
        animatorB.setDuration(2000L);
        animatorB.setRepeatCount(ValueAnimator.INFINITE); // 设置动画重复次数
        // 设置动画的插值器，LinearInterpolator是线性插值器，动画以常量速率改变
        animatorB.setInterpolator(new LinearInterpolator());
        animatorB.start();

        ObjectAnimator objectAnimatorA = ObjectAnimator.ofFloat(view1, "rotation", 0.0F, 360.0F);
        objectAnimatorA.setDuration(2000L);
        objectAnimatorA.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimatorA.setInterpolator(new LinearInterpolator());
        objectAnimatorA.start();

        // Stored so the next call to any spin method can cancel them.
        secondaryLoop = animatorB;
        primaryLoop = objectAnimatorA;
    }

    // 两个View旋转到固定角度后停止下来
    final void startSpinSequence(final View first, final View second, final View third, final View fourth, final Button button) {
        if (primaryLoop != null) {
            primaryLoop.cancel();
            primaryLoop = null;
        }
        if (secondaryLoop != null) {
            secondaryLoop.cancel();
            secondaryLoop = null;
        }
        if (secondarySpin != null) {
            secondarySpin.cancel();
            secondarySpin = null;
        }
        if (primarySpin != null) {
            primarySpin.cancel();
            primarySpin = null;
        }

        // A fixed 1300 ms to reach 426 degrees whatever the start angle, so a view at 0 turns 426
        // degrees while one at 300 turns 126 degrees in the same time.
        ObjectAnimator animator_primary = ObjectAnimator.ofFloat(first, "rotation", first.getRotation(), 426.0F);
        animator_primary.setDuration(1300L);
        animator_primary.setInterpolator(new LinearInterpolator());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            animator_primary.setAutoCancel(true);
        }
        animator_primary.start();

        // Only this second animator gets the chain listener; both last 1300 ms and start back to
        // back, so its end also marks the end of the first.
        ObjectAnimator animator_secondary = ObjectAnimator.ofFloat(second, "rotation", second.getRotation(), 426.0F);
        animator_secondary.setDuration(1300L);
        animator_secondary.setInterpolator(new LinearInterpolator());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            animator_secondary.setAutoCancel(true);
        }
        animator_secondary.start();

        // 添加监听器
        animator_secondary.addListener(new SpinChainListener(this, first, second, button, third, fourth));
    }

    // 两个View同时快速循环旋转
    final void startLoopingSpin(final View view1, final View view2) {
        if (primaryLoop != null) {
            primaryLoop.cancel();
            primaryLoop = null;
        }
        if (secondaryLoop != null) {
            secondaryLoop.cancel();
            secondaryLoop = null;
        }
        if (secondarySpin != null) {
            secondarySpin.cancel();
            secondarySpin = null;
        }
        if (primarySpin != null) {
            primarySpin.cancel();
            primarySpin = null;
        }

        // Opacity is restored but rotation is not reset, so a view resting at another angle jumps
        // to 0 when its loop starts.
        view1.setAlpha(1.0f);
        view2.setAlpha(1.0f);

        // 1000 ms per turn, twice the speed of startSpinningPair; view2's animator is stored as
        // primarySpin and view1's as secondarySpin.
        ObjectAnimator objectAnimatorA = ObjectAnimator.ofFloat(view2, "rotation", 0.0F, 360.0F);
        objectAnimatorA.setDuration(1000L);
        objectAnimatorA.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimatorA.setInterpolator(new LinearInterpolator());
        objectAnimatorA.start();

        ObjectAnimator objectAnimatorB = ObjectAnimator.ofFloat(view1, "rotation", 0.0F, 360.0F);
        objectAnimatorB.setDuration(1000L);
        objectAnimatorB.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimatorB.setInterpolator(new LinearInterpolator());
        objectAnimatorB.start();

        primarySpin = objectAnimatorA;
        secondarySpin = objectAnimatorB;
    }

    /**
     * Fades both views from alpha 1 to 0, after which TintResetListener restores their tint to
     * highlightColor and enables the button; a separate task also enables the button 700 ms after
     * the call, whether or not the set has finished.
     */
    final void pulseAlphaAndEnable(final View primary, final View secondary, final Button button) {
        ObjectAnimator animatorA = ObjectAnimator.ofFloat(primary, "alpha", 1.0F, 0.0F);
        animatorA.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animatorA.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator objectAnimatorB = ObjectAnimator.ofFloat(secondary, "alpha", 1.0F, 0.0F);
        objectAnimatorB.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        objectAnimatorB.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet animator = new AnimatorSet();
        // Both fades start together after a 150 ms delay, each lasting the platform medium
        // animation time.
        animator.play(objectAnimatorB).after(150L).with(animatorA);
        animator.addListener(new TintResetListener(this, primary, secondary, button));
        animator.start();

        button.postDelayed(new EnableButtonRunnable(this, button), 700L);
    }

    // 获取屏幕当前方向
    static int getDisplayRotation(Context context) {
        // Returns one of the Surface rotation constants of the default display, 0 to 3 for 0, 90,
        // 180 and 270 degrees.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    // 校验由包名派生的验证串
    static boolean isPackageVerified(Context context, String packageGenByManager) {
        // Hashes the application package name, wrapped in a fixed prefix and suffix, with SHA-1
        // and compares the hex text with the given string; packageGenByManager must be non-null.
        String appPackage = context.getApplicationContext().getPackageName();
        String localPackage = "SALT_PREFIX_PLACEHOLDER" + appPackage + "SALT_SUFFIX_PLACEHOLDER";
        // getBytes uses the platform default charset and contentEquals compares character by
        // character with case, so the given string must match the generated hex exactly.
        return packageGenByManager.contentEquals(toHexString(sha1Digest(localPackage.getBytes())));
    }

    // 将字节数组转化为 Hex 字符串
    private static String toHexString(byte[] bytes) {
        // Sixteen digit characters indexed by a nibble value from 0 to 15.
        char[] hexDigits = new char[]{0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66};
        int length = bytes.length;
        // Two characters per byte, so a 20-byte SHA-1 digest gives 40 characters.
        char[] hexChars = new char[(length << 1)];
        int out = 0;
        for (int index = 0; index < length; index++) {
            // out advances by two per byte, high nibble at out and low nibble at out + 1; masking
            // before the shift keeps negative bytes in range, e.g. -1 & 0xf0 = 240, and 240 >>> 4
            // = 15.
            int next = out + 1;
            hexChars[out] = hexDigits[(bytes[index] & 0xf0) >>> 4];
            out = next + 1;
            hexChars[next] = hexDigits[bytes[index] & 0xf];
        }
        return new String(hexChars);
    }

    private static byte[] sha1Digest(byte[] bytes) {
        try {
            // "SHA" is the standard alias for SHA-1 with a 20-byte digest; if no provider offers
            // it, the trace is logged and null is returned.
            return MessageDigest.getInstance("SHA").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 将Base64的图像字符串转化为Bitmap
    static Bitmap decodeBase64Bitmap(String base64Str) {
        // Returns null in three cases: null input, malformed Base64 (IllegalArgumentException,
        // caught below), or bytes that decodeByteArray cannot read as an image.
        if (base64Str == null) {
            return null;
        }
        try {
            byte[] decode = Base64.decode(base64Str, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decode, 0, decode.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static String encodeBitmapBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // JPEG at quality 90 is lossy and drops transparency, so decoding the result does not give
        // back the same pixels; Base64.DEFAULT inserts line breaks, which decodeBase64Bitmap
        // accepts.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos); // 先将Bitmap压缩为JPEG, 90的质量
        byte[] imgBytes = bos.toByteArray();
        return Base64.encodeToString(imgBytes, Base64.DEFAULT);
    }
}
