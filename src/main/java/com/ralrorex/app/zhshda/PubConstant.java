/*
 * Holds one static, app-wide slot for the camera output file.
 */
package com.ralrorex.app.zhshda;

import java.io.File;

public class PubConstant {
    //拍照的输出文件
    public static File mTempFile;
}
