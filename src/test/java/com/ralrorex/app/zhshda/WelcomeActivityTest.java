/*
 * Tests WelcomeActivity's four paths. With every permission granted, it opens WebViewActivity
 * after two seconds and finishes. With no network, a dialog sends the user to the wireless
 * settings. With permissions denied, a dialog leads to the app's details in the system settings.
 * Its background image follows the language. Tests that must get past the permission prompt call
 * AppDriver.grantAll first; the denial test leaves permissions ungranted so the prompt screen
 * appears.
 */
package com.ralrorex.app.zhshda;

import static com.ralrorex.app.zhshda.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.ralrorex.app.zhshda.activity.WebViewActivity;
import com.ralrorex.app.zhshda.activity.WelcomeActivity;
import com.ralrorex.app.zhshda.h5.KndFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void startOpensTheAppPageAfterTwoSeconds() throws Exception {
        AppDriver.grantAll();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // At 1900 ms nothing may be started, while 100 ms more must start the next screen. This
        // bounds the delay to more than 1900 ms and at most 2000 ms.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(welcome).peekNextStartedActivity());

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertTrue(welcome.isFinishing());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // The started intent must make the web view load AppDriver.PAGE and expose a KndFunc as
        // its page bridge.
        assertEquals(AppDriver.PAGE, AppDriver.awaitUrl(web, AppDriver.PAGE));
        assertTrue(AppDriver.kndfunc(web) instanceof KndFunc);
    }

    @Test
    public void noNetworkAsksToSetItUp() throws Exception {
        AppDriver.grantAll();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how this test stands for "no connection".
        shadowOf(cm).setActiveNetworkInfo(null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(welcome.getString(R.string.WelcomeActivity_net), shadowOf(dialog).getMessage().toString());
        // The positive button must open the wireless settings and also finish the welcome screen.
        AppDriver.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void permissionDeniedForGoodLeadsToTheAppSettings() {
        // the system's settings app, which shows the app's details
        ResolveInfo settings = new ResolveInfo();
        // Registers a settings activity for the app-details intent of this package, so queries to
        // the package manager for that intent find a match.
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + app().getPackageName())), settings);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent prompt = shadowOf(app()).getNextStartedActivity();
        android.app.Activity permissionScreen = Robolectric.buildActivity(
                (Class<? extends android.app.Activity>) classOf(prompt), prompt).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissionScreen).getLastRequestedPermission();
        // Each entry is filled with PERMISSION_DENIED, which is -1; a bare new int array would be
        // all zeros and read as granted.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        permissionScreen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(welcome.getString(R.string.WelcomeActivity_denied), shadowOf(dialog).getMessage().toString());
        // Earlier started activities are cleared, so the one read next is the one the dialog's
        // button starts.
        shadowOf(app()).clearNextStartedActivities();
        AppDriver.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void backgroundFollowsTheSystemLanguage() throws Exception {
        AppDriver.grantAll();
        // Each pair is a language qualifier and the mipmap expected for it: "en" gives welcome_en,
        // "th" gives welcome_tw, and "de", with no mapping of its own, gives the plain welcome.
        String[][] cases = {{"en", "welcome_en"}, {"th", "welcome_tw"}, {"de", "welcome"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            // setQualifiers only affects activities built after it, so each case builds a new
            // WelcomeActivity. The language is passed as the assertion message to show which case
            // failed.
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            ImageView bg = welcome.findViewById(R.id.iv_bg);
            assertEquals(c[0], app().getResources().getIdentifier(c[1], "mipmap", app().getPackageName()),
                    shadowOf(bg.getBackground()).getCreatedFromResId());
        }
    }
}
