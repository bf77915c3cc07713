/*
 * Walks the app's start the way a user would see it, under Robolectric. It opens the launcher's
 * activity and saves a screenshot, grants every permission the prompt screen asks for, and
 * advances the clock two seconds. Then it opens the screen the welcome activity started and waits
 * for its web view to load a URL beginning with "http". Screen names and screenshot paths are
 * printed, and the PNGs go under target/.
 */
package com.ralrorex.app.zhshda;

import static com.ralrorex.app.zhshda.AppDriver.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Starts the app as its launcher does, with Robolectric as its host (README: the start command). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The intent comes from the manifest's launcher entry; if the package had none it would be
        // null and open would fail on getComponent.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity welcome = open(launch);
        screenshot(welcome, "target/screen-1-welcome.png");

        // the permission prompt: the user grants what is asked
        Intent prompt = shadowOf(app()).getNextStartedActivity();
        // The prompt is started from the application context, not from the welcome activity. It is
        // only created, and the request read next is the last one it made.
        Activity permission = Robolectric.buildActivity(Class.forName(prompt.getComponent().getClassName())
                .asSubclass(Activity.class), prompt).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every requested permission
        // reads as granted; for three permissions the results are {0, 0, 0}.
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);

        // Two seconds is the delay WelcomeActivityTest pins down: nothing is started at 1900 ms,
        // and the next screen is started by 2000 ms.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Activity next = open(shadowOf(welcome).getNextStartedActivity());
        String url = AppDriver.awaitUrl(next, "http");
        System.out.println("Screen shown: " + next.getClass().getSimpleName() + ", its web view loaded " + url);
        screenshot(next, "target/screen-2-" + next.getClass().getSimpleName() + ".png");
    }

    private static Activity open(Intent intent) throws Exception {
        // setup runs the whole create, start, resume and visible sequence, so the decor view has
        // been laid out and has a size before screenshot draws it.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        System.out.println("Screen shown: " + activity.getClass().getSimpleName());
        return activity;
    }

    private static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a width or height of 0, which is why
        // only activities opened with setup are passed here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
