/*
 * Takes a photo with the camera app into a fixed cache file, then decodes a QR code from it with
 * ZXing. A camera result of OK always yields RESULT_OK. The decoded text is in the "result" extra
 * only when decoding succeeded. A cancelled camera yields RESULT_CANCELED. The screen has no
 * layout and finishes right after the camera returns.
 */
package com.ralrorex.app.zhshda.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.blankj.utilcode.util.ImageUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralrorex.app.zhshda.utils.FilePathUtils;

import java.io.File;
import java.util.Collections;

/**
 * 二维码扫描：用相机拍照，识别照片中的二维码，结果放在 "result" 中返回
 */
public class QrCodeActivity extends AppCompatActivity {

    private File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFile = new File(FilePathUtils.getAppCachePath("QrCode"), "qrcode.jpg");
        // Deleting first keeps an earlier photo from being decoded if the camera writes nothing.
        mFile.delete();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FilePathUtils.getUriForFile(this, mFile));
        // The request code is not checked in onActivityResult, since this is the only request
        // made.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On cancel no data Intent is set, so the caller gets RESULT_CANCELED with null data.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            // The photo is loaded scaled to fit within 1024x1024, which keeps the pixel array
            // small.
            String text = decode(ImageUtils.getBitmap(mFile, 1024, 1024));
            if (text != null) {
                // With no code found, the result is still RESULT_OK but has no "result" extra, so
                // callers must check for it.
                result.putExtra("result", text);
            }
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /**
     * Copies the ARGB pixels into a luminance source, binarises it and runs the QR reader with
     * TRY_HARDER. It returns null for a null bitmap or for any exception, including no code found.
     */
    private static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel. For example, 1024x768 gives 786432 entries.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(binaryBitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
