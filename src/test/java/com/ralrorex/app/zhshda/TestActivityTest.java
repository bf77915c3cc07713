/*
 * Tests the buttons of TestActivity, each of which runs one app feature and writes its result to
 * the log under its own tag. A fresh TestActivity is built before each test, and awaitLog waits
 * for the newest message of a tag. The picture and QR code cases reuse PictureTest's helpers. The
 * location case relies on the location stubs together with LocationTest's shadow registered
 * through @Config.
 */
package com.ralrorex.app.zhshda;

import static com.ralrorex.app.zhshda.AppDriver.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.ralrorex.app.zhshda.activity.AmapNaviActivity;
import com.ralrorex.app.zhshda.activity.TestActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.AddressBook.class)
public class TestActivityTest {

    private TestActivity test;

    @Before
    public void setUp() throws Exception {
        AppDriver.forgetFileRoots();
        test = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    static String awaitLog(String tag) throws Exception {
        // The supplier gives null while the tag has no entries and otherwise the newest message,
        // so a later log under the same tag replaces earlier ones. Tags match exactly:
        // "TestActivity" and "TestActivity_qrcode" are separate.
        return AppDriver.await(() -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
            return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
        });
    }

    @Test
    public void versionButtonLogsTheVersionName() throws Exception {
        test.findViewById(R.id.btn_version_test).performClick();
        assertEquals("1.0.0", awaitLog("TestActivity_version"));
    }

    @Test
    public void pictureButtonLogsTheChosenFile() throws Exception {
        test.findViewById(R.id.btn_pic_test).performClick();
        // This dialog has a third item, read as "take attachment", which the web page's getPicture
        // dialog lacks. Clicking it opens a file chooser, and the result is logged as JSON under
        // the plain "TestActivity" tag.
        assertArrayEquals(new CharSequence[]{"拍照", "从相册选择", "取附件"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent chooser = shadowOf(test).getNextStartedActivityForResult().intent;

        File notes = new File(app().getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("W7".getBytes("UTF-8"));
        }
        shadowOf(test).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        JSONObject logged = new JSONObject(awaitLog("TestActivity"));
        assertEquals("W7", new String(Base64.decode(logged.getString("base64Data"), Base64.DEFAULT), "UTF-8"));
    }

    @Test
    public void qrCodeButtonLogsTheTextRead() throws Exception {
        test.findViewById(R.id.btn_qrcode_test).performClick();
        PictureTest.scan(test, PictureTest.qrCode("W7|pickup-2026"));
        assertEquals("W7|pickup-2026", awaitLog("TestActivity_qrcode"));
    }

    @Test
    public void locationButtonLogsTheFixAndAddress() throws Exception {
        // Without this grant the location client stub would deliver error 12 instead of a fix.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationTest.setAddress();
        test.findViewById(R.id.btn_location_test).performClick();
        // The button is clicked twice and two fixes are driven. The newest log must still hold the
        // first fix, 39.9087, so the second fix at 39.9088 must not log anything later. No update
        // listener may remain afterwards. The logged string is latitude,longitude followed by
        // province, city, district, street, number and area name, separated by semicolons.
        test.findViewById(R.id.btn_location_test).performClick();
        LocationTest.drive(39.9087, 116.3975);
        LocationTest.drive(39.9088, 116.3975);
        assertEquals("39.9087,116.3975;北京市;北京市;朝阳区;建国路;88号;国贸", awaitLog("TestActivity_location"));
        assertTrue(shadowOf(LocationTest.locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void naviButtonOpensTheNavigationWithItsPoints() {
        test.findViewById(R.id.btn_navi_test).performClick();
        // The navigation screen is started with fixed values: this work id and an end point at
        // 39.904556, 116.427231, compared exactly with delta 0.
        Intent navi = shadowOf(test).getNextStartedActivity();
        assertEquals(AmapNaviActivity.class.getName(), navi.getComponent().getClassName());
        assertEquals("0020320203", navi.getStringExtra("workId"));
        assertEquals(39.904556, navi.getDoubleExtra("endLat", 0), 0);
        assertEquals(116.427231, navi.getDoubleExtra("endLng", 0), 0);
    }
}
