package com.ralrorex.app.zhshda.utils;

import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.ralrorex.app.zhshda.ProApp;

import java.io.File;

public class FilePathUtils {

    /**
     * 应用缓存下的目录，不存在时创建
     */
    public static String getAppCachePath(String name) {
        File dir = new File(ProApp.getInstance().getCacheDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 文件内容转Base64
     */
    public static String fileToString(String path) {
        return EncodeUtils.base64Encode2String(FileIOUtils.readFile2BytesByStream(path));
    }
}
