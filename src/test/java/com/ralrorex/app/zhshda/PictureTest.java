/*
 * Robolectric tests of the web page's picture, file and QR code calls and of QrCodeActivity. Each
 * test opens WebViewActivity through AppDriver, calls a bridge method with a JSON argument string,
 * and takes the intent the screen started from its shadow. It then plays the other app: it writes
 * a photo to the camera's output Uri or hands back a picked Uri through receiveResult. Finally it
 * waits for the JavaScript callback URL and checks the JSON passed to it. The static helpers build
 * the bitmaps, act as the camera and check the results; PictureTest.scan is also reused by
 * TestActivityTest.
 */
package com.ralrorex.app.zhshda;

import static com.ralrorex.app.zhshda.AppDriver.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.Gravity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrorex.app.zhshda.activity.QrCodeActivity;
import com.ralrorex.app.zhshda.activity.WebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.forgetFileRoots();
    }

    /**
     * One flat colour with no pattern, so it holds no QR code; getQrcodeReadsTheCodeInThePhoto
     * uses it for the case where no code is found, and qrCode uses it as the canvas it paints
     * over.
     */
    static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        return bitmap;
    }

    static Bitmap qrCode(String text) throws Exception {
        // ZXing gives a 300 by 300 matrix, quiet zone included, so the loops below set every pixel
        // of the canvas to black or white and none of the orange fill is left.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = photo(300, 300);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /** Writes a JPEG where a camera app writes it: to the EXTRA_OUTPUT Uri of its intent. */
    static void takePhoto(Intent camera, Bitmap bitmap) throws Exception {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
            // The photo is saved as a JPEG at quality 95; the app under test reads back whatever
            // is at this Uri once the camera result arrives.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /**
     * Writes the bitmap as a PNG into the cache directory; the album test then expects a JPEG in
     * the callback, so the app has to re-encode the picked image rather than pass it through.
     */
    static File file(String name, Bitmap bitmap) throws Exception {
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Checks three things: base64Data decodes to bytes that start with the JPEG start marker FF
     * D8; those bytes decode to exactly the given width and height; and filePath names an existing
     * file inside a directory called Compress.
     */
    static void assertJpegOfSize(JSONObject result, int width, int height) throws Exception {
        byte[] jpeg = Base64.decode(result.getString("base64Data"), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        File copy = new File(result.getString("filePath"));
        assertEquals("Compress", copy.getParentFile().getName());
        assertTrue(copy.isFile());
    }

    @Test
    public void getPictureOffersCameraAndAlbumAtTheBottom() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        // The bridge call is made on its own thread and joined before the main looper is idled.
        // Whatever the call posted to the main thread only runs after that idling, so the dialog
        // can be looked up only then.
        Thread bridge = new Thread(() -> AppDriver.kndfunc(web).getPicture("{}"));
        bridge.start();
        bridge.join();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"拍照", "从相册选择"}, shadowOf(dialog).getItems());
        assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        shadowOf(dialog).clickOnItem(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(web).getNextStartedActivityForResult().intent.getAction());

        // The second call is made straight from the test thread, and the main looper still has to
        // be idled before the dialog exists.
        AppDriver.kndfunc(web).getPicture("{}");
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void goCameraGivesTheCompressedPhoto() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        AppDriver.kndfunc(web).goCamera("{}");
        Intent camera = shadowOf(web).getNextStartedActivityForResult().intent;
        // Nothing has been written to the output Uri yet, so even with RESULT_OK the app reports
        // failure through fCallback with an empty string.
        shadowOf(web).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("javascript:fCallback('')", AppDriver.awaitUrl(web, "javascript:fCallback"));

        // Naming sCallback in the argument renames the success callback. With "{}" the callback is
        // sCallback, as the album and file tests show; here it is photoTaken.
        AppDriver.kndfunc(web).goCamera("{\"sCallback\":\"photoTaken\"}");
        camera = shadowOf(web).getNextStartedActivityForResult().intent;
        takePhoto(camera, photo(200, 100));
        shadowOf(web).receiveResult(camera, Activity.RESULT_OK, null);
        JSONObject result = AppDriver.awaitCallback(web, "photoTaken");
        // rotateDegree is 0 here because the JPEG written by takePhoto carries no rotation; the
        // 200 by 100 photo comes back at 200 by 100.
        assertEquals(0, result.getInt("rotateDegree"));
        assertJpegOfSize(result, 200, 100);
    }

    @Test
    public void goAlbumGivesThePickedImage() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        AppDriver.kndfunc(web).goAlbum("{}");
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File image = file("album.png", photo(120, 80));
        // The authority must match a FileProvider the app declares in its manifest, or
        // getUriForFile throws IllegalArgumentException; the app therefore receives a content Uri,
        // not a file path.
        Uri uri = FileProvider.getUriForFile(app(), app().getPackageName() + ".fileProvider", image);
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        assertJpegOfSize(AppDriver.awaitCallback(web, "sCallback"), 120, 80);
    }

    @Test
    public void getFileGivesTheFileBytes() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        AppDriver.kndfunc(web).getFile("{}");
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        File notes = new File(app().getFilesDir(), "notes.txt");
        // Non-ASCII UTF-8 text checks that the bytes come back unchanged. filePath must be the
        // picked file itself, not a copy under Compress as for pictures.
        byte[] bytes = "运单 W7: 已送达".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write(bytes);
        }
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        JSONObject result = AppDriver.awaitCallback(web, "sCallback");
        assertEquals(notes.getAbsolutePath(), result.getString("filePath"));
        assertArrayEquals(bytes, Base64.decode(result.getString("base64Data"), Base64.DEFAULT));
    }

    /** Opens QrCodeActivity from the screen's request, takes the photo and hands its result back. */
    static void scan(Activity screen, Bitmap picture) throws Exception {
        // Robolectric does not return results between activities by itself. This helper builds
        // QrCodeActivity from the request intent so its extras carry over, and that activity
        // starts the camera during setup. Once the photo is written, QrCodeActivity must finish,
        // and its result code and intent are relayed to the screen by hand.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(QrCodeActivity.class.getName(), request.getComponent().getClassName());
        QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, request).setup().get();
        Intent camera = shadowOf(qr).getNextStartedActivityForResult().intent;
        takePhoto(camera, picture);
        shadowOf(qr).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(qr.isFinishing());
        shadowOf(screen).receiveResult(request, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
    }

    @Test
    public void getQrcodeReadsTheCodeInThePhoto() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        AppDriver.kndfunc(web).getQrcode("{}");
        // The decoded text comes back under "result"; the second round scans a plain photo, for
        // which the app answers through fCallback with an empty string.
        scan(web, qrCode("W7|pickup-2026"));
        assertEquals("W7|pickup-2026", AppDriver.awaitCallback(web, "sCallback").getString("result"));

        AppDriver.kndfunc(web).getQrcode("{}");
        scan(web, photo(300, 300));
        assertEquals("javascript:fCallback('')", AppDriver.awaitUrl(web, "javascript:fCallback"));
    }

    @Test
    public void aCancelledCameraCancelsTheScan() {
        // Built without an intent, QrCodeActivity still starts the camera. A cancelled camera must
        // finish it with RESULT_CANCELED and no "result" extra; the check accepts either a null
        // result intent or one without that extra.
        QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        shadowOf(qr).receiveResult(shadowOf(qr).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(qr.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(qr).getResultCode());
        assertFalse(shadowOf(qr).getResultIntent() != null && shadowOf(qr).getResultIntent().hasExtra("result"));
    }
}
