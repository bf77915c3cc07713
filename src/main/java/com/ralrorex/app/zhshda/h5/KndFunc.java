/*
 * Exposes methods that JavaScript in a WebView page can call (those marked @JavascriptInterface),
 * each taking its arguments as a JSON string. Results go back to the page as a
 * "javascript:name(arg)" URL that callBackHtml loads in the WebView after posting to mHandler. The
 * callback names come from the request's sCallback and fCallback fields. The version, location,
 * update and time-zone methods keep them in this object. The camera, album, file and QR methods
 * write them onto WebViewActivity and start activities for result with request codes 50 to 53, so
 * those methods need mContext to be a WebViewActivity. Location and update copy the names into
 * final locals so a later request cannot redirect an earlier result.
 */
package com.ralrorex.app.zhshda.h5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.JavascriptInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrorex.app.zhshda.ProApp;
import com.ralrorex.app.zhshda.PubConstant;
import com.ralrorex.app.zhshda.R;
import com.ralrorex.app.zhshda.activity.AmapNaviActivity;
import com.ralrorex.app.zhshda.activity.OutWebViewActivity;
import com.ralrorex.app.zhshda.activity.QrCodeActivity;
import com.ralrorex.app.zhshda.activity.WebViewActivity;
import com.ralrorex.app.zhshda.utils.FilePathUtils;
import com.ralrorex.app.zhshda.utils.LogUtil;
import com.ralrorex.app.zhshda.utils.UpdateUtils;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class KndFunc {
    private static final String TAG = "KndFunc";

    private Context mContext;
    private WebView mWebView;
    private Handler mHandler;
    /**
     * Default JavaScript function names. Each successful parse resets them to these defaults when
     * the request omits the field; a failed parse leaves the previous names in place.
     */
    private String mScallBack = "sCallback";
    private String mFcallBack = "fCallback";

    /**
     * Time of the last loginOut call. Starting at 0 means the first call always shows the toast.
     */
    private long tick = 0;

    public KndFunc(Context context, Handler handler, WebView webView) {
        this.mContext = context;
        this.mWebView = webView;
        this.mHandler = handler;
    }

    // 用来回调支持H5的方法
    public void callBackHtml(final String jsString) {
        // loadUrl runs on mHandler's thread rather than on the thread that made the JavaScript
        // call. If the WebView is null, the script is dropped.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (null != mWebView) {
                    mWebView.loadUrl(jsString);
                }
            }
        });
    }


    @JavascriptInterface
    public void loginOut() {
        LogUtil.d(TAG, "kndfunc.loginOut()");
        // Press twice to exit. For example, calls at 10000 ms and 13000 ms finish the activity,
        // while calls at 10000 ms and 16000 ms show the toast again. tick is updated on every
        // call.
        long tock = System.currentTimeMillis();
        if (tock - tick > 5 * 1000) {
            ToastUtils.showLong(R.string.exit);
        } else {
            ((Activity) mContext).finish();
        }
        tick = tock;
    }

    @JavascriptInterface
    public void goUrl(String jsonData) {
        LogUtil.d(TAG, "kndfunc.goUrl(" + jsonData + ")");

        try {
            // Malformed JSON only prints a stack trace, with no toast and no page opened; a
            // missing or empty url shows the error toast.
            JSONObject obj = new JSONObject(jsonData);
            String url = obj.optString("url");
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(mContext, OutWebViewActivity.class);
                intent.putExtra("htmlPath", url);
                mContext.startActivity(intent);
            } else {
                ToastUtils.showLong(R.string.error_no_web);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getAppVersion(String jsonData) {
        LogUtil.d(TAG, "kndfunc.getAppVersion(" + jsonData + ")");

        try {
            JSONObject json = new JSONObject(jsonData);
            // The result object is embedded in single quotes, e.g. {"appVersion":"1.2"} gives
            // javascript:sCallback('{"appVersion":"1.2"}'). Appending "" turns a null versionName
            // into "null", so the failure branch is reached only for an empty name. Any exception,
            // including a failed package lookup, sends no callback.
            mScallBack = json.optString("sCallback", "sCallback");
            mFcallBack = json.optString("fCallback", "fCallback");

            //获取版本号
            String appVersion = ProApp.getInstance().getPackageManager().
                    getPackageInfo(ProApp.getInstance().getPackageName(), 0).versionName + "";

            JSONObject result = new JSONObject();
            result.put("appVersion", appVersion);

            if (!TextUtils.isEmpty(appVersion)) {
                String jsStr = "javascript:" + mScallBack + "('" + result.toString() + "')";
                callBackHtml(jsStr);
            } else {
                String jsStr = "javascript:" + mFcallBack + "('')";
                callBackHtml(jsStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getPicture(final String jsonData) {
        LogUtil.d(TAG, "kndfunc.getPicture()");
        // Item 0 starts the camera and any other item opens the album. The positive button only
        // dismisses the dialog. The gravity is set after show(), so the dialog sits at the bottom
        // of the screen.
        final String[] strings = {"拍照", "从相册选择"};
        //对话框在主线程创建
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(mContext)
                        .setTitle("请选择")
                        .setItems(strings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    //拍照
                                    goCamera(jsonData);
                                } else {
                                    //从相册选择
                                    goAlbum(jsonData);
                                }
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show().getWindow().setGravity(Gravity.BOTTOM);
            }
        });
    }

    @JavascriptInterface
    public void goCamera(String jsonData) {
        LogUtil.d(TAG, "kndfunc.goCamera(" + jsonData + ")");

        // Throws ClassCastException unless the context is a WebViewActivity. Callback names go
        // onto that activity, not into this object, and a parse failure leaves the activity's
        // earlier names in place.
        WebViewActivity webViewActivity = (WebViewActivity) mContext;

        try {
            JSONObject json = new JSONObject(jsonData);
            webViewActivity.mScallBack = json.optString("sCallback", "sCallback");
            webViewActivity.mFcallBack = json.optString("fCallback", "fCallback");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Name follows the yyyyMMdd_HHmmss pattern in local time, so two captures in the same
        // second produce the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File file = new File(FilePathUtils.getAppCachePath("Camera"), timeStamp + ".jpg");
        // Kept in a static field outside this object, so each capture replaces the previous temp
        // file reference.
        PubConstant.mTempFile = file;

        // The content Uri is passed as EXTRA_OUTPUT, so the camera writes the full image to this
        // file; request code 50.
        Uri tempUri = FilePathUtils.getUriForFile(mContext, file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //指定图片输出地址
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
        webViewActivity.startActivityForResult(intent, 50);
    }

    @JavascriptInterface
    public void goAlbum(String jsonData) {
        LogUtil.d(TAG, "kndfunc.goAlbum(" + jsonData + ")");

        WebViewActivity webViewActivity = (WebViewActivity) mContext;
        try {
            JSONObject json = new JSONObject(jsonData);
            webViewActivity.mScallBack = json.optString("sCallback", "sCallback");
            webViewActivity.mFcallBack = json.optString("fCallback", "fCallback");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // CATEGORY_OPENABLE limits the picker to items that can be opened as a stream; request
        // code 51. Any exception from the start shows the no-picture toast.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);    //开启文件类型匹配过滤

        intent.setType("image/*");

        try {
            webViewActivity.startActivityForResult(Intent.createChooser(intent, "请选择图片"), 51);
        } catch (Exception ex) {
            ToastUtils.showLong(R.string.error_no_pic);
        }
    }

    @JavascriptInterface
    public void getFile(String jsonData) {
        LogUtil.d(TAG, "kndfunc.goFile(" + jsonData + ")");

        WebViewActivity webViewActivity = (WebViewActivity) mContext;

        try {
            JSONObject json = new JSONObject(jsonData);
            webViewActivity.mScallBack = json.optString("sCallback", "sCallback");
            webViewActivity.mFcallBack = json.optString("fCallback", "fCallback");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any MIME type is accepted; request code 52. Only ActivityNotFoundException is caught
        // here.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // 设置文件类型
        intent.setType("*/*");

        //开启文件类型匹配过滤
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            webViewActivity.startActivityForResult(Intent.createChooser(intent, "请选择文件"), 52);
        } catch (ActivityNotFoundException ex) {
            ToastUtils.showLong(R.string.error_no_file);
        }
    }

    @JavascriptInterface
    public void getQrcode(String jsonData) {
        LogUtil.d(TAG, "kndfunc.goQrcode(" + jsonData + ")");
        WebViewActivity webViewActivity = (WebViewActivity) mContext;

        try {
            JSONObject json = new JSONObject(jsonData);
            webViewActivity.mScallBack = json.optString("sCallback", "sCallback");
            webViewActivity.mFcallBack = json.optString("fCallback", "fCallback");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The scanner is started for result with request code 53.
        Intent intent = new Intent(mContext, QrCodeActivity.class);
        webViewActivity.startActivityForResult(intent, 53);
    }

    /**
     * These hold the client and listener of the most recent location request only.
     */
    private AMapLocationClient mLocationClient = null;
    private AMapLocationListener mLocationListener = null;

    @JavascriptInterface
    public void getAmapLocation(String jsonData) {
        LogUtil.d(TAG, "kndfunc.getAmapLocation(" + jsonData + ")");
        try {
            JSONObject json = new JSONObject(jsonData);
            mScallBack = json.optString("sCallback", "sCallback");
            mFcallBack = json.optString("fCallback", "fCallback");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //每次请求用自己的回调和定位客户端
        final String sCallback = mScallBack;
        final String fCallback = mFcallBack;
        // A new client per request, captured by the listener so it can stop exactly that client.
        final AMapLocationClient locationClient = new AMapLocationClient(mContext);
        mLocationClient = locationClient;
        mLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                if (null != location) {
                    // Error code 0 means a successful fix; any other code sends fCallback('').
                    if (location.getErrorCode() == 0) {
                        //高德定位成功回调信息
                        double latitude = location.getLatitude();//获取纬度
                        double longitude = location.getLongitude();//获取经度
                        String province = location.getProvince();//省信息
                        String city = location.getCity();//城市信息
                        String district = location.getDistrict();//城区信息
                        String street = location.getStreet();//街道信息
                        String streetNum = location.getStreetNum();//街道门牌号信息
                        String aoiName = location.getAoiName();//兴趣点
                        float speed = location.getSpeed();//当前速度
                        float bearing = location.getBearing();//当前方向

                        JSONObject result = new JSONObject();
                        try {
                            result.put("latitude", latitude);
                            result.put("longitude", longitude);
                            result.put("province", province);
                            result.put("city", city);
                            result.put("district", district);
                            result.put("street", street);
                            result.put("streetNum", streetNum);
                            result.put("aoiName", aoiName);
                            result.put("speed", speed);
                            result.put("bearing", bearing);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // JSONObject.quote wraps the JSON text in double quotes and escapes the
                        // inner ones, so the page receives it as a string argument.
                        String jsStr = "javascript:" + sCallback + "(" + JSONObject.quote(result.toString()) + ")";
                        callBackHtml(jsStr);
                    } else {
                        String jsStr = "javascript:" + fCallback + "('')";
                        callBackHtml(jsStr);
                    }

                    // The option runs in continuous mode with a 1000 ms interval, so stopping
                    // after the first non-null location limits each request to one callback.
                    locationClient.stopLocation();
                    locationClient.setLocationListener(null);
                    mLocationClient = null;
                    mLocationListener = null;
                }
            }
        };

        //给定位客户端对象设置定位参数
        locationClient.setLocationListener(mLocationListener);
        locationClient.setLocationOption(getLocationOption());
        locationClient.startLocation();
    }

    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getLocationOption() {
        // High-accuracy continuous mode with addresses, mock locations allowed, a 20000 ms network
        // timeout and no cached fixes.
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度模式
        option.setOnceLocation(false);//设置是否单次定位
        option.setOnceLocationLatest(true);//设置是否等待wifi刷新
        option.setInterval(1000);//设置定位间隔
        option.setNeedAddress(true);//设置是否返回逆地理地址信息
        option.setMockEnable(true);//设置是否允许模拟位置
        option.setHttpTimeOut(20000);//设置网络请求超时时间
        option.setLocationCacheEnable(false);//设置是否使用缓存定位
        return option;
    }

    @JavascriptInterface
    public void toAmapNaviPage(String jsonData) {
        LogUtil.d(TAG, "kndfunc.toAmapNaviPage(" + jsonData + ")");
        WebViewActivity webViewActivity = (WebViewActivity) mContext;

        // Missing coordinates default to 0. Only workId is checked: an empty one shows the error
        // toast and navigation is not started.
        double startLat = 0;//创建对象传过来的 起点的 纬度
        double startLng = 0;//创建对象传过来的 起点的 经度
        double endLat = 0;//创建对象传过来的 终点的 纬度
        double endLng = 0;//创建对象传过来的 终点的 经度
        String workId = "";

        try {
            JSONObject json = new JSONObject(jsonData);
            workId = json.optString("workId", "");
            startLat = json.optDouble("startLat", 0);
            startLng = json.optDouble("startLng", 0);
            endLat = json.optDouble("endLat", 0);
            endLng = json.optDouble("endLng", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(workId)) {
            ToastUtils.showLong(mContext.getResources().getString(R.string.AmapNaviActivity_error));
            return;
        }

        Intent intent = new Intent(mContext, AmapNaviActivity.class);
        intent.putExtra("startLat", startLat);
        intent.putExtra("startLng", startLng);
        intent.putExtra("endLat", endLat);
        intent.putExtra("endLng", endLng);
        intent.putExtra("workId", workId);
        webViewActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void updateVersion(String jsonData) {
        // Both values are passed through unchanged to UpdateUtils, with defaults of "" and 0 when
        // absent or when parsing fails.
        String updateUrl = "";
        int type = 0;

        try {
            JSONObject json = new JSONObject(jsonData);
            updateUrl = json.optString("updateUrl", "");
            type = json.optInt("type", 0);

            mScallBack = json.optString("sCallback", "sCallback");
            mFcallBack = json.optString("fCallback", "fCallback");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured so later requests that overwrite the fields cannot redirect this download's
        // result. Success passes '{}', and failure passes msg inside single quotes.
        final String sCallback = mScallBack;
        final String fCallback = mFcallBack;
        UpdateUtils.downloadApkFromOkHttp(mContext, updateUrl, type, new UpdateUtils.UpdateListener() {
            @Override
            public void onSuccess() {
                //成功
                String jsStr = "javascript:" + sCallback + "('{}')";
                callBackHtml(jsStr);
            }

            @Override
            public void onFailure(String msg) {
                //失败
                String jsStr = "javascript:" + fCallback + "('" + msg + "')";
                callBackHtml(jsStr);
            }
        });
    }

    @JavascriptInterface
    public void getTimeZone(String jsonData) {
        LogUtil.d(TAG, "kndfunc.getTimeZone(" + jsonData + ")");

        try {
            // Short standard-time name, ignoring daylight saving. When it holds a ±HH:MM part,
            // e.g. GMT+05:30, the match +05:30 becomes +05, then 5; minutes are dropped. GMT-03:00
            // becomes -3. A name with no such part keeps 8.
            String zoneName = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);

            Pattern pattern = Pattern.compile("[+|-][0-9]{2}:[0-9]{2}");
            Matcher matcher = pattern.matcher(zoneName);

            String zone = "8";
            if (matcher.find()) {
                zone = matcher.group().split(":")[0];
                String flag = zone.substring(0, 1);
                int num = Integer.parseInt(zone.substring(1));
                zone = flag.equals("+") ? num + "" : flag + num;
            }

            // Parsed after the offset is computed. A parse failure jumps to the catch block, which
            // calls fCallback using the names left from an earlier request.
            JSONObject json = new JSONObject(jsonData);
            mScallBack = json.optString("sCallback", "sCallback");
            mFcallBack = json.optString("fCallback", "fCallback");

            //返回时区
            JSONObject result = new JSONObject();
            result.put("timeZone", zone);
            // timeZone is sent as a string inside the object, e.g. {"timeZone":"-3"}.
            String jsStr = "javascript:" + mScallBack + "('" + result.toString() + "')";
            callBackHtml(jsStr);
        } catch (Exception e) {
            String jsStr = "javascript:" + mFcallBack + "('')";
            callBackHtml(jsStr);
        }
    }
}
