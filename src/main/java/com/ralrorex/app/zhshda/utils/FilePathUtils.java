/*
 * File helpers. getAppCachePath creates and returns a named folder under the app cache dir,
 * getUriForFile turns a file into a Uri another app can open, and fileToString reads a file into
 * Base64.
 */
package com.ralrorex.app.zhshda.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.ralrorex.app.zhshda.ProApp;

import java.io.File;

public class FilePathUtils {

    /**
     * 应用缓存下的目录，不存在时创建
     */
    public static String getAppCachePath(String name) {
        // Needs ProApp.onCreate to have run. The result of mkdirs is ignored, so the path is
        // returned even when the folder exists or could not be made.
        File dir = new File(ProApp.getInstance().getCacheDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 交给其他应用（相机、安装器）的文件Uri：7.0起经FileProvider
     */
    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the manifest's provider, for example
            // "com.ralrorex.app.zhshda.fileProvider" for this package.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * 文件内容转Base64
     */
    public static String fileToString(String path) {
        // Reads the whole file into memory before encoding.
        return EncodeUtils.base64Encode2String(FileIOUtils.readFile2BytesByStream(path));
    }
}
