/*
 * Shows a full-screen splash whose background image depends on the device language, then requests
 * a fixed set of runtime permissions through PermissionUtils. Once every permission is granted, it
 * checks network connectivity and, after a 2-second delay, opens WebViewActivity with a fixed page
 * address and finishes itself. A missing network or permanently denied permissions end instead in
 * a non-cancelable dialog, and both of its buttons finish the activity. mContext is set in
 * getLayoutId, so the dialogs and intents that read it depend on that method having run first.
 */
package com.ralrorex.app.zhshda.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.ralrorex.app.zhshda.R;
import com.tencent.smtt.sdk.WebView;

import java.util.List;

public class WelcomeActivity extends BaseActivity {

    private Context mContext;
    private WebView mWebView;

    @Override
    public int getLayoutId() {
        // Stores the activity itself; the denied-permission dialog and goMain read this field
        // later.
        mContext = this;

        //设置全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return R.layout.activity_welcome;
    }

    @Override
    public void initView() {
        mWebView = findViewById(R.id.webview);

        setBgImage();
    }

    private void setBgImage() {
        ImageView iv_bg = findViewById(R.id.iv_bg);

        // Locale.getLanguage gives a lowercase language code without the region, so en_US and
        // en_GB both come back as "en".
        String systemLanguage = getSystemLanguage();
        if(systemLanguage.equals("th")){//泰语
            iv_bg.setBackgroundResource(R.mipmap.welcome_tw);
        }else if(systemLanguage.equals("en")){//英语
            iv_bg.setBackgroundResource(R.mipmap.welcome_en);
        }else if(systemLanguage.equals("zh")){//中文
            iv_bg.setBackgroundResource(R.mipmap.welcome);
        }else {//其他默认中文
            iv_bg.setBackgroundResource(R.mipmap.welcome);
        }
    }

    /**
     * From API 24 (N) the first entry of the configuration's locale list is used; older releases
     * only have the single locale field.
     */
    private String getSystemLanguage() {
        //当前系统使用语言
        String language = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0) :
                getResources().getConfiguration().locale).getLanguage();
        System.out.println("----lang----"+language);
        return language;
    }

    @Override
    public void initData() {
        takePermission();
    }


    //获取权限
    private void takePermission() {
        // Requests all seven permission groups in one call; the rationale listener and the
        // callback below decide what happens next.
        PermissionUtils.permission(
                //存储
                PermissionConstants.STORAGE,
                //日历
                PermissionConstants.CALENDAR,
                //相机
                PermissionConstants.CAMERA,
                //麦克风
                PermissionConstants.MICROPHONE,
                //电话
                PermissionConstants.PHONE,
                //短信
                PermissionConstants.SMS,
                //位置
                PermissionConstants.LOCATION)
                .rationale(new PermissionUtils.OnRationaleListener() {
                    @Override
                    public void rationale(UtilsTransActivity activity, final PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
                        // The rationale dialog cannot be dismissed by tapping outside, so the user
                        // must choose: OK asks again, Cancel does not.
                        new AlertDialog.Builder(activity)
                                .setTitle(android.R.string.dialog_alert_title)
                                .setMessage(R.string.WelcomeActivity_rationale)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        shouldRequest.again(true);
                                        dialog.dismiss();

                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        shouldRequest.again(false);
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                })
                .callback(new PermissionUtils.FullCallback() {
                    // Only after all permissions pass does the flow go on to the network check.
                    @Override
                    public void onGranted(List<String> permissionsGranted) {
                        //权限全部通过回调
                        toNext();
                    }

                    @Override
                    public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                        //权限被拒绝回调
                        if (!permissionsDeniedForever.isEmpty()) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle(android.R.string.dialog_alert_title)
                                    .setMessage(R.string.WelcomeActivity_denied)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PermissionUtils.launchAppDetailsSettings();
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .setCancelable(false)
                                    .create().show();
                            return;
                        }
                        // Only temporarily denied: the whole request runs again. This repeats
                        // until everything is granted or a permission becomes permanently denied.
                        takePermission();
                    }
                })
                .request();
    }

    private void toNext() {
        // Without a network, the delayed jump is never scheduled and the flow ends in the settings
        // dialog.
        if (!NetworkUtils.isConnected()) {
            alertSetNet();
            return;
        }

        // Posting to the main looper runs goMain on the UI thread after the splash has shown for
        // 2000 ms.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //已离开欢迎页则不再进入主页
                if (!isFinishing()) {
                    goMain();
                }
            }
        }, 2000L);   //延时2秒
    }

    private void alertSetNet() {
        // Both buttons finish the splash, so returning from the wireless settings does not retry
        // the check.
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.WelcomeActivity_net)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //跳转系统网络设置界面
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }


    private void goMain() {
        // The page address travels under the "htmlPath" extra. finish() removes the splash, so
        // Back from the web page does not return here.
        Intent intent = new Intent(mContext, WebViewActivity.class);
        String url = "https://app.example/ideas_driver_app/";//正式
        intent.putExtra("htmlPath", url);
        mContext.startActivity(intent);
        finish();
    }

    private void goTest() {
        Intent intent = new Intent(mContext, TestActivity.class);
        mContext.startActivity(intent);
        finish();
    }


    @Override
    public void initListener() {

    }

}
