/*
 * Exercises device features on one test screen and logs each outcome through LogUtil. onCreate
 * registers a receiver for the navigation-distance broadcast, then wires five buttons: an
 * attachment picker (camera, gallery or any file), a QR scanner, one AMap location request, a
 * navigation launch with fixed coordinates, and a version readout. Picker and scanner results
 * return through onActivityResult under request codes 50 to 53. getPicTask turns a picked file
 * into a JSON string with Base64 content on a background thread. The camera branch passes its
 * target file from launch to result through the static PubConstant.mTempFile.
 */
package com.ralrorex.app.zhshda.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrorex.app.zhshda.ProApp;
import com.ralrorex.app.zhshda.PubConstant;
import com.ralrorex.app.zhshda.R;
import com.ralrorex.app.zhshda.utils.FilePathUtils;
import com.ralrorex.app.zhshda.utils.ImgUtils;
import com.ralrorex.app.zhshda.utils.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used by the anonymous listeners, where a bare this
     * would mean the listener itself.
     */
    private Context mContext;

    /**
     * Client and listener of the current location request; the first callback resets both to null,
     * and a new tap replaces them.
     */
    private AMapLocationClient mLocationClient = null;
    private AMapLocationListener mLocationListener = null;
    /**
     * Registered in initReceiver and unregistered in onDestroy, so each creation must be matched
     * by exactly one destruction.
     */
    public BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_test);

        // The receiver is registered before the buttons are wired, so distance broadcasts are
        // logged from the moment the screen is created.
        initReceiver();
        Test();
    }

    private void initReceiver() {
        // Packs a distance broadcast into JSON; for example distance 1200 and workId w1 give
        // {"distance":1200,"workId":"w1"}. A missing distance extra becomes 0, and a missing
        // workId drops that key, because JSONObject.put with a null value removes the mapping.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                if ("com.ralrorex.app.zhshdaaction.web.distance".equals(intent.getAction())) {
                    int distance = intent.getIntExtra("distance",0);
                    String workId = intent.getStringExtra("workId");
                    JSONObject result = new JSONObject();
                    try {
                        result.put("distance", distance);
                        result.put("workId", workId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    LogUtil.d("TAG", result.toString());
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.ralrorex.app.zhshdaaction.web.distance");
        registerReceiver(mReceiver, intentFilter);
    }

    public void Test() {
        findViewById(R.id.btn_pic_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Bottom-aligned dialog that cannot be dismissed by back or outside taps; picking
                // an item starts its picker, and the positive button only closes the dialog.
                new AlertDialog.Builder(mContext)
                        .setTitle("请选择")
                        .setItems(new String[]{"拍照", "从相册选择", "取附件"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 opens the camera, 1 the image picker, and any other
                                // index the all-types file picker; request codes 50, 51 and 52
                                // select the matching branch in onActivityResult.
                                switch (which) {
                                    case 0:
                                        //打开相机
                                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                        // The photo is named after the current second in
                                        // yyyyMMdd_HHmmss form inside the app's Camera cache
                                        // folder, so two shots in the same second share one name.
                                        File myFile = new File(FilePathUtils.getAppCachePath("Camera"), timeStamp+".jpg");
                                        // The result intent is never read for the photo path, so
                                        // the path is kept in the static PubConstant.mTempFile,
                                        // and onActivityResult reads it back from there.
                                        PubConstant.mTempFile = myFile;
                                        // With EXTRA_OUTPUT set to this Uri, the camera app writes
                                        // the full-size photo into myFile rather than returning it
                                        // in the result data.
                                        Uri filePathUri = FilePathUtils.getUriForFile(mContext, myFile);

                                        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, filePathUri);
                                        startActivityForResult(intentCamera, 50);
                                        break;
                                    case 1:
                                        //从相册选取
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        intent.setType("image/*");
                                        // Any exception thrown while starting the chooser, such as
                                        // when no app can open images, is reported as a long
                                        // toast.
                                        try {
                                            startActivityForResult(Intent.createChooser(intent, "请选择图片"), 51);
                                        } catch (Exception e) {
                                            ToastUtils.showLong(R.string.error_no_pic);
                                        }
                                        break;
                                    default:
                                        //打开文件管理器
                                        Intent intentFile = new Intent(Intent.ACTION_GET_CONTENT);
                                        intentFile.setType("*/*");
                                        intentFile.addCategory(Intent.CATEGORY_OPENABLE);
                                        // Only ActivityNotFoundException is caught here; it is
                                        // shown with its own toast string.
                                        try {
                                            startActivityForResult(Intent.createChooser(intentFile, "请选择文件"), 52);
                                        } catch (ActivityNotFoundException e) {
                                            ToastUtils.showLong(R.string.error_no_file);
                                        }
                                        break;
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
                        .show()
                        .getWindow()
                        .setGravity(Gravity.BOTTOM);
            }
        });

        findViewById(R.id.btn_qrcode_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, QrCodeActivity.class);
                // The scanned text comes back in onActivityResult under code 53, in the result
                // extra.
                startActivityForResult(intent, 53);
            }
        });

        findViewById(R.id.btn_location_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new client; the final local lets the listener stop exactly
                // the client it was attached to, even if a later tap has replaced mLocationClient.
                final AMapLocationClient locationClient = new AMapLocationClient(mContext);
                mLocationClient = locationClient;
                mLocationListener = new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation amapLocation) {
                        if (amapLocation != null) {
                            // An error code of 0 means success; anything else logs only the error
                            // text.
                            if (amapLocation.getErrorCode() == 0) {
                                // Logged as "lat,lng;province;city;district;street;number;aoi";
                                // the address parts are present because the options request
                                // reverse geocoding.
                                String location = amapLocation.getLatitude() + "," + amapLocation.getLongitude()
                                        + ";" + amapLocation.getProvince() + ";" + amapLocation.getCity() + ";"
                                        + amapLocation.getDistrict() + ";" + amapLocation.getStreet() + ";"
                                        + amapLocation.getStreetNum() + ";" + amapLocation.getAoiName();
                                LogUtil.d("TestActivity_location", location);
                            } else {
                                LogUtil.d("TestActivity_location", amapLocation.getErrorInfo());
                            }

                            // Any non-null callback, success or error, ends the request. The
                            // options ask for repeated fixes every 1000 ms, but only the first
                            // result is ever used.
                            locationClient.stopLocation();
                            locationClient.setLocationListener(null);
                            mLocationClient = null;
                            mLocationListener = null;
                        }
                    }
                };

                //设置定位回调监听
                mLocationClient.setLocationListener(mLocationListener);
                // Options are applied before startLocation, so the first request already uses
                // them.
                mLocationClient.setLocationOption(getLocationOption());
                mLocationClient.startLocation();
            }
        });

        findViewById(R.id.btn_navi_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches navigation with a fixed work id and fixed start and end coordinates,
                // passed as double extras; the distance broadcast handled in initReceiver carries
                // the same workId key.
                Intent intent = new Intent(mContext, AmapNaviActivity.class);
                String workId = "0020320203";
                double startLat = 39.960870;
                double startLng = 116.457980;
                double endLat = 39.904556;
                double endLng = 116.427231;
                intent.putExtra("workId", workId);
                intent.putExtra("startLat", startLat);
                intent.putExtra("startLng", startLng);
                intent.putExtra("endLat", endLat);
                intent.putExtra("endLng", endLng);

                startActivity(intent);
            }
        });

        findViewById(R.id.btn_version_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reads the versionName of the app's own package through the application
                    // instance; a NameNotFoundException is only printed.
                    String versionName = ProApp.getInstance().getPackageManager()
                            .getPackageInfo(ProApp.getInstance().getPackageName(), 0).versionName;
                    LogUtil.d("TestActivity_version", versionName+"");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 定位参数设置
     */
    private AMapLocationClientOption getLocationOption() {
        // A fresh option is built for every request. Continuous mode with a 1000 ms interval
        // matters only until the listener stops the client after its first callback; the 20000 ms
        // value is the network timeout.
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式
        option.setOnceLocation(false);//设置是否单次定位
        option.setOnceLocationLatest(true);//设置是否等待wifi刷新
        option.setInterval(1000);//设置定位间隔
        option.setNeedAddress(true);//设置是否返回逆地理地址信息
        option.setMockEnable(true);//设置是否允许模拟位置
        option.setHttpTimeOut(20000);//设置联网超时
        option.setLocationCacheEnable(false);//设置是否使用缓存定位
        return option;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results skip straight to super, and nothing is logged.
        if (resultCode == RESULT_OK) {
            // Code 50 reads nothing from data; the photo is taken from PubConstant.mTempFile and
            // processed only if the camera actually wrote the file.
            if (requestCode == 50) {
                //拍照
                File tempFile = PubConstant.mTempFile;
                if (tempFile != null && tempFile.exists()) {
                    new getPicTask().execute(tempFile.getAbsolutePath());
                }
            } else if (requestCode == 51) {
                //相册
                String filePath = ImgUtils.getImagePath(data, mContext);
                // Gallery picks and file picks are both resolved to a path by
                // ImgUtils.getImagePath; getPicTask then checks the path to decide whether it is
                // an image.
                new getPicTask().execute(filePath);
            } else if (requestCode == 52) {
                //文件管理器
                String imagePath = ImgUtils.getImagePath(data, mContext);
                new getPicTask().execute(imagePath);
            } else if (requestCode == 53) {
                //二维码扫描
                String result = data.getStringExtra("result");
                // data carries the scanned text under result; an empty text is not logged.
                if (!TextUtils.isEmpty(result)) {
                    LogUtil.d("TestActivity_qrcode", result);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in initReceiver.
        unregisterReceiver(mReceiver);
    }

    /**
     * A static nested class, so the task holds no reference to the activity. It turns one path
     * into a JSON string and logs that string on the main thread.
     */
    private static class getPicTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            String filePath = strings[0];

            // An empty or null path yields the empty string, and that empty string is what gets
            // logged.
            if (!TextUtils.isEmpty(filePath)) {
                if (ImageUtils.isImage(filePath)) {
                    //图片处理，压缩处理
                    Bitmap bitmap = ImageUtils.getBitmap(filePath);
                    // Scales the bitmap down by sample size to fit 1028 by 768; the last argument
                    // lets the library recycle the full-size source, so only the scaled bitmap
                    // remains.
                    bitmap = ImageUtils.compressBySampleSize(bitmap, 1028, 768, true);

                    // The compressed JPEG keeps the source file name in the Compress cache folder,
                    // so a later pick with the same name overwrites it.
                    File cacheFile = new File(FilePathUtils.getAppCachePath("Compress"), FileUtils.getFileName(filePath));

                    ImageUtils.save(bitmap, cacheFile, Bitmap.CompressFormat.JPEG);
                    // From here on, filePath names the compressed copy, and that is the path the
                    // JSON reports.
                    filePath = cacheFile.getAbsolutePath();

                    // Rotation is read from the saved copy at filePath, not from the picked
                    // original.
                    int rotateDegree = ImageUtils.getRotateDegree(filePath);

                    // Encoding must happen before recycle(), because a recycled bitmap can no
                    // longer be compressed.
                    String base64Data = ImgUtils.bitmapToString(bitmap);
                    bitmap.recycle();

                    // Image result shape: {"filePath":..., "rotateDegree":..., "base64Data":...}.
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
                    // Non-image files are not altered: the whole file is Base64-encoded and
                    // reported with its original path and no rotateDegree.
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
            super.onPostExecute(s);

            LogUtil.d("TestActivity", s+"");
        }
    }
}
