/*
 * Image helpers: resolve a picker result to a file path, and encode a bitmap as Base64 JPEG.
 */
package com.ralrorex.app.zhshda.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.UriUtils;

import java.io.File;

public class ImgUtils {

    /**
     * 选择器返回的Uri对应的文件路径（file: 直接取路径，content: 经内容解析器取得）
     */
    public static String getImagePath(Intent data, Context context) {
        // With no data Uri, or a Uri that UriUtils cannot map to a file, the result is null.
        File file = data.getData() == null ? null : UriUtils.uri2File(data.getData());
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * 图片转JPEG格式的Base64
     */
    public static String bitmapToString(Bitmap bitmap) {
        // Quality 100 keeps JPEG's lowest compression, so the string can be large.
        return EncodeUtils.base64Encode2String(ImageUtils.bitmap2Bytes(bitmap, Bitmap.CompressFormat.JPEG, 100));
    }
}
