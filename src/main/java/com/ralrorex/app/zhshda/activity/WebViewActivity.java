/*
 * Hosts an HTML page in the Tencent X5 WebView and bridges it to native code. Setup is spread
 * across BaseActivity hooks: getLayoutId, initView reads the views and the htmlPath extra,
 * initData configures settings, exposes a KndFunc object to script as kndfunc, installs the
 * URL-routing client and loads the page, and initListener registers the distance receiver. Native
 * results reach the page by loading javascript: URLs. Picked or captured files and scan results
 * call the page functions named by mScallBack or mFcallBack, the distance broadcast calls
 * naviFinish, and the back key calls pageBack.
 */
package com.ralrorex.app.zhshda.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.ralrorex.app.zhshda.PubConstant;
import com.ralrorex.app.zhshda.R;
import com.ralrorex.app.zhshda.h5.KndFunc;
import com.ralrorex.app.zhshda.utils.FilePathUtils;
import com.ralrorex.app.zhshda.utils.ImgUtils;
import com.ralrorex.app.zhshda.utils.LogUtil;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {

    /**
     * Assigned in getLayoutId rather than initView; the other methods, the receiver and getPicTask
     * all take it from here.
     */
    private Context mContext;

    /**
     * The object that page script reaches as kndfunc; it is built with mHandler and mWebView, so
     * it shares both with this activity.
     */
    private KndFunc mKndFunc;
    /**
     * Created together with the activity, so it is bound to the main thread's looper; it is handed
     * to KndFunc.
     */
    private Handler mHandler = new Handler();

    private RelativeLayout mMainLayout;
    private WebView mWebView;
    private LinearLayout mLl_process;
    /**
     * The URL loaded at start; its host decides which link targets stay in this WebView.
     */
    private String mHtmlPath;
    private String TAG = "WebViewActivity";

    public BroadcastReceiver mReceiver;

    /**
     * Names of global page functions. The success one receives a quoted JSON string and the
     * failure one an empty string.
     */
    public String mScallBack = "sCallback";
    public String mFcallBack = "fCallback";

    @Override
    public int getLayoutId() {
        mContext = this;
        return R.layout.activity_webview;
    }

    @Override
    public void initView() {
        mHtmlPath = getIntent().getStringExtra("htmlPath");

        mMainLayout = findViewById(R.id.layout_main);
        mWebView = findViewById(R.id.webview);
        mLl_process = findViewById(R.id.ll_process);
    }

    @Override
    public void initData() {
        initWebView();
        initJSExeLocaMethod();
        initWebviewClient();

        // The load runs 50 ms later on a fresh Handler, after the settings, the kndfunc interface
        // and the client above are already installed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(mHtmlPath);
            }
        }, 50);
        mWebView.requestFocus();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initWebView() {
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setVerticalScrollbarOverlay(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setHorizontalScrollbarOverlay(false);

        WebSettings webSettings = mWebView.getSettings();
        //设置JavaScript
        webSettings.setJavaScriptEnabled(true);
        //设置Javascript是否可以自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置是否支持插件
        webSettings.setPluginsEnabled(true);
        // 是否自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        // 设置默认编码
        webSettings.setDefaultTextEncodingName("utf-8");

        // 设置自适应屏幕，两者合用
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // 设置缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);

        // Network images stay blocked until onPageFinished clears this flag, so images start
        // loading only after the page has finished.
        webSettings.setBlockNetworkImage(true);

        // 本地文件页面不能访问其他来源和其他本地文件
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // 允许访问本地文件
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);

        //缓存方式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //开启DOM Storage
        webSettings.setDomStorageEnabled(true);
        //开启数据库存储
        webSettings.setDatabaseEnabled(true);

        // 设置缓存及大小
        webSettings.setAppCacheEnabled(true);
        // 4 * 1024 * 1024 = 4,194,304 bytes of application cache.
        webSettings.setAppCacheMaxSize(4 * 1024 * 1024);
    }

    @SuppressLint("JavascriptInterface")
    private void initJSExeLocaMethod() {
        mKndFunc = new KndFunc(mContext, mHandler, mWebView);
        // Script calls KndFunc's exposed methods through window.kndfunc. Same-host links stay in
        // this WebView and keep that access, while other hosts are routed to OutWebViewActivity.
        mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
    }

    private void initWebviewClient() {
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Every URL passes through here and true is always returned, so the WebView never
                // navigates on its own; an empty URL is simply dropped.
                LogUtil.d(TAG, url);
                // tel: opens the dialer with the number filled in, and mailto: offers a chooser of
                // apps that handle ACTION_SENDTO.
                if (url.startsWith("tel:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    mContext.startActivity(intent);
                    return true;
                }

                if (url.startsWith("mailto:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    mContext.startActivity(Intent.createChooser(intent, "请选择"));
                    return true;
                }

                if(!TextUtils.isEmpty(url)) {
                    // Hosts are compared as strings, and TextUtils.equals treats two null hosts as
                    // equal, so a host-less URL stays here only when mHtmlPath has no host either.
                    if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mHtmlPath).getHost())) {
                        webView.loadUrl(url);
                    } else {
                        //外部网页，不提供 kndfunc
                        Intent intent = new Intent(mContext, OutWebViewActivity.class);
                        intent.putExtra("htmlPath", url);
                        mContext.startActivity(intent);
                    }
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);

                // Lifts the image block set in initWebView and hides the loading layout.
                mWebView.getSettings().setBlockNetworkImage(false);
                mLl_process.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Every OK result first shows a progress dialog, and each branch dismisses it, either
            // directly or in getPicTask.onPostExecute. A canceled result shows no dialog and calls
            // neither page function.
            ProgressDialog progressDialog = ProgressDialog.show(mContext, null, null);
            if (requestCode == 51) {
                //从相册图片选取
                String imagePath = ImgUtils.getImagePath(data, mContext);
                //返回图片数据
                new getPicTask(mContext, mWebView, mScallBack, mFcallBack, progressDialog).execute(imagePath);
            } else if (requestCode == 50) {
                //拍照
                File tempFile = PubConstant.mTempFile;
                // If the capture file in PubConstant.mTempFile is missing, the failure function is
                // called with an empty string and the dialog is closed.
                if (tempFile != null && tempFile.exists()) {
                    String absolutePath = tempFile.getAbsolutePath();
                    new getPicTask(mContext, mWebView, mScallBack, mFcallBack, progressDialog).execute(absolutePath);
                } else {
                    mWebView.loadUrl("javascript:" + mFcallBack + "('')");
                    progressDialog.dismiss();
                }
            } else if (requestCode == 52) {
                //文件管理器
                String imagePath = ImgUtils.getImagePath(data, mContext);
                //返回文件数据
                new getPicTask(mContext, mWebView, mScallBack, mFcallBack, progressDialog).execute(imagePath);
            } else if (requestCode == 53) {
                String result = data.getStringExtra("result");
                // The scan text is wrapped as {"result":...} and then quoted, so scanning abc
                // calls sCallback("{\"result\":\"abc\"}") and the page receives the JSON as text.
                if (result != null && !TextUtils.isEmpty(result)) {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("result", result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 以转义后的字符串字面量传入，防止脚本注入
                    mWebView.loadUrl("javascript:" + mScallBack + "(" + JSONObject.quote(js.toString()) + ")");
                } else {
                    //失败回调
                    mWebView.loadUrl("javascript:" + mFcallBack + "('')");
                }

                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void initListener() {
        // Reports a finished navigation to the page: distance and workId are packed into JSON and
        // passed as a quoted string to naviFinish, with a missing distance sent as 0.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                if ("com.ralrorex.app.zhshdaaction.web.distance".equals(intent.getAction())) {
                    int distance = intent.getIntExtra("distance", 0);
                    String workId = intent.getStringExtra("workId");
                    JSONObject result = new JSONObject();
                    try {
                        result.put("distance", distance);
                        result.put("workId", workId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mWebView.loadUrl("javascript:naviFinish(" + JSONObject.quote(result.toString()) + ")");
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.ralrorex.app.zhshdaaction.web.distance");
        // Unregistered in onDestroy.
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and handed to the page's pageBack function, so page
        // script decides what happens next.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:pageBack()");
                }
            });
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mReceiver);

        mWebView.getSettings().setJavaScriptEnabled(false);
        if (mWebView != null) {
            // Clears cache, history and form data, deletes the two named WebView databases,
            // detaches the view from mMainLayout before destroying it, and drops the field.
            mWebView.removeAllViews();
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.clearFormData();
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
            mWebView.freeMemory();
            mMainLayout.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Does the same file-to-JSON work as TestActivity's task, but also holds the WebView, the
     * callback names and the dialog passed in, so the callback names are fixed when the task is
     * built.
     */
    private static class getPicTask extends AsyncTask<String, Void, String> {
        private Context mContext;
        private WebView mWebView;
        private String mScallBack;
        private String mFcallBack;
        private ProgressDialog mDialog;

        public getPicTask(Context context, WebView webView, String sCallback, String fCallback, ProgressDialog progressDialog) {
            mContext = context;
            mWebView = webView;
            mScallBack = sCallback;
            mFcallBack = fCallback;
            mDialog = progressDialog;
        }

        @Override
        protected String doInBackground(String... strings) {
            // An empty or null path leaves result empty, which onPostExecute turns into a failure
            // callback.
            String result = "";
            String filePath = strings[0];

            if (!TextUtils.isEmpty(filePath)) {
                if (ImageUtils.isImage(filePath)) {
                    //图片处理，压缩处理
                    Bitmap bitmap = ImageUtils.getBitmap(filePath);
                    // Scales the bitmap to fit 1028 by 768; the true argument lets the library
                    // recycle the full-size source.
                    bitmap = ImageUtils.compressBySampleSize(bitmap, 1028, 768, true);

                    // The compressed JPEG reuses the source file name in the Compress cache
                    // folder, so a later pick with the same name overwrites it.
                    File cacheFile = new File(FilePathUtils.getAppCachePath("Compress"), FileUtils.getFileName(filePath));

                    ImageUtils.save(bitmap, cacheFile, Bitmap.CompressFormat.JPEG);
                    filePath = cacheFile.getAbsolutePath();

                    int rotateDegree = ImageUtils.getRotateDegree(filePath);

                    // Encoded before recycle(), because a recycled bitmap can no longer be
                    // compressed.
                    String base64Data = ImgUtils.bitmapToString(bitmap);
                    bitmap.recycle();

                    JSONObject js = new JSONObject();
                    try {
                        js.put("filePath", filePath);
                        js.put("rotateDegree", rotateDegree);
                        js.put("base64Data", base64Data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    result = js.toString();
                } else {
                    //文件处理
                    String base64Data = FilePathUtils.fileToString(filePath);
                    // Non-image files are Base64-encoded whole and keep their original path, with
                    // no rotateDegree.
                    JSONObject js = new JSONObject();
                    try {
                        js.put("filePath", filePath);
                        js.put("base64Data", base64Data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    result = js.toString();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result calls the failure function with ''. Otherwise JSONObject.quote turns
            // the JSON into one escaped string literal for the success function.
            super.onPostExecute(s);

            //返回数据给WebView
            if (TextUtils.isEmpty(s)) {
                mWebView.loadUrl("javascript:" + mFcallBack + "('')");
            } else {
                mWebView.loadUrl("javascript:" + mScallBack + "(" + JSONObject.quote(s) + ")");
            }

            // Closes the dialog that onActivityResult opened before starting this task.
            mDialog.dismiss();

            // An AsyncTask instance runs only once, so after its single delivery the references it
            // held are cleared.
            mWebView = null;
            mContext = null;
            mScallBack = null;
            mFcallBack = null;
        }
    }
}
