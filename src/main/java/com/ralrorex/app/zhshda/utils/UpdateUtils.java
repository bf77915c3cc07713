/*
 * Downloads an APK with OkHttp into a fixed cache file and then starts the system installer for
 * it. Network and file work run on OkHttp's background thread. Every outcome except an invalid URL
 * is posted to the main looper, where the listener is called and the installer is started.
 */
package com.ralrorex.app.zhshda.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.FileIOUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateUtils {

    public interface UpdateListener {
        void onSuccess();

        void onFailure(String msg);
    }

    /**
     * 下载安装包并交给系统安装
     *
     * @param type 页面给出的更新类型，应用中没有用到
     */
    public static void downloadApkFromOkHttp(final Context context, String url, int type, final UpdateListener listener) {
        // Built on the main looper, so listener calls and startActivity run on the UI thread
        // whatever thread called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            listener.onFailure("下载地址无效");
            return;
        }

        // enqueue returns immediately, and the callbacks below run later on an OkHttp thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(null, "下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    // A non-2xx reply reports its status code. For example, a 404 becomes "下载失败
                    // 404".
                    post(null, "下载失败 " + response.code());
                    return;
                }
                // Each download overwrites the same update.apk.
                File file = new File(FilePathUtils.getAppCachePath("Download"), "update.apk");
                if (!FileIOUtils.writeFileFromIS(file, response.body().byteStream())) {
                    post(null, "保存文件失败");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FilePathUtils.getUriForFile(context, file), "application/vnd.android.package-archive");
                // The read grant lets the installer open the FileProvider Uri. NEW_TASK lets a
                // non-Activity context start it.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                post(intent, null);
            }

            // A null install Intent means failure with msg. Otherwise the installer is started
            // before onSuccess is called.
            private void post(final Intent install, final String msg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (install == null) {
                            listener.onFailure(msg);
                        } else {
                            context.startActivity(install);
                            listener.onSuccess();
                        }
                    }
                });
            }
        });
    }
}
