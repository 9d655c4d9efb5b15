/*
 * Starts LoginActivity through the launch intent the package manager resolves, as a launcher
 * would, and checks that the intent names LoginActivity, that the login button shows its expected
 * text and that MyApplication exposes a context. It then draws the laid-out window into a bitmap,
 * saves that bitmap as target/login.png and destroys the activity.
 */
package com.lanterex.live_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does and draws the login screen to target/login.png (a picture
 * only with -Drobolectric.graphicsMode=NATIVE, which Robolectric has for x86_64 Linux, macOS and
 * Windows, not for Arm Linux).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsTheLoginScreen() throws Exception {
        // The package manager answers from the manifest's launcher entry, so the assertion two
        // lines below checks the manifest and not only the class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanterex.live_test");
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out and has a size for the bitmap.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        Activity activity = controller.get();
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("登录", ((TextView) activity.findViewById(R.id.get_verification_code_message)).getText().toString());
        assertTrue(MyApplication.getContextObject() != null);

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/login.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.destroy();
    }
}
