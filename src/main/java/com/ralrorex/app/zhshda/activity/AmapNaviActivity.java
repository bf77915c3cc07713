/*
 * Tracks a trip for one work item. It starts at the page-supplied start point and adds up the
 * straight-line metres between successive location fixes. After each fix it shows the metres left
 * to the end point. When the remaining distance is 30 m or less, or the user presses back, it
 * broadcasts the rounded total with the workId once and closes. The location client is created in
 * initData and released in onDestroy.
 */
package com.ralrorex.app.zhshda.activity;

import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrorex.app.zhshda.R;

/**
 * 导航：从起点开始累计行驶的米数，到达终点或离开页面时广播行驶距离
 */
public class AmapNaviActivity extends BaseActivity {

    //到达终点的距离（米）
    private static final float ARRIVE_DISTANCE = 30;

    private TextView mTv_distance;
    private AMapLocationClient mLocationClient;
    private String mWorkId;
    /**
     * Holds the previous point. It starts as the start extras and each accepted fix replaces it,
     * so every leg is measured from the point before it.
     */
    private double mLastLat;
    private double mLastLng;
    private double mEndLat;
    private double mEndLng;
    /**
     * Running total in metres. It is a float and is rounded only when broadcast.
     */
    private float mDistance = 0;
    /**
     * Guards the broadcast, so a second back press or an arrival after leaving sends nothing more.
     */
    private boolean mSent = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_amap_navi;
    }

    @Override
    public void initView() {
        mTv_distance = findViewById(R.id.tv_distance);
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        mWorkId = intent.getStringExtra("workId");
        // Returning here leaves mLocationClient null, which is why onDestroy checks it.
        if (TextUtils.isEmpty(mWorkId)) {
            ToastUtils.showLong(R.string.AmapNaviActivity_error);
            finish();
            return;
        }
        // Missing extras default to 0,0. The first fix then measures its leg from that point.
        mLastLat = intent.getDoubleExtra("startLat", 0);
        mLastLng = intent.getDoubleExtra("startLng", 0);
        mEndLat = intent.getDoubleExtra("endLat", 0);
        mEndLng = intent.getDoubleExtra("endLng", 0);
        // Shows the distance left as soon as the screen opens, before any fix arrives.
        showLeft(mLastLat, mLastLng);

        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(false);
        option.setInterval(1000);
        option.setNeedAddress(false);
        // Fixes are requested every 1000 ms, without address lookup, and mock locations are
        // accepted.
        option.setMockEnable(true);

        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationOption(option);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // A failed fix only shows its error text. It adds no distance and leaves the
                // previous point unchanged.
                if (location.getErrorCode() != 0) {
                    ToastUtils.showLong(location.getErrorInfo());
                    return;
                }
                // For example, from 39.9,116.4, fixes at 39.903, 39.906 and 39.9099 add about 333
                // + 333 + 433 ≈ 1100 m.
                mDistance += distance(mLastLat, mLastLng, location.getLatitude(), location.getLongitude());
                mLastLat = location.getLatitude();
                mLastLng = location.getLongitude();
                // Continuing that example, at 39.906 about 445 m are left, so the trip goes on. At
                // 39.9099 about 11 m are left, which is ≤ 30, so the trip ends.
                if (showLeft(mLastLat, mLastLng) <= ARRIVE_DISTANCE) {
                    finishNavi();
                }
            }
        });
        mLocationClient.startLocation();
    }

    /**
     * Updates the label and returns the straight-line metres to the end point, so callers can test
     * for arrival.
     */
    private float showLeft(double lat, double lng) {
        float left = distance(lat, lng, mEndLat, mEndLng);
        // The label shows whole metres. For example, 444.6 is shown as 445.
        mTv_distance.setText(getString(R.string.AmapNaviActivity_left, Math.round(left)));
        return left;
    }

    /**
     * Wraps Location.distanceBetween, which writes the ellipsoid distance in metres into
     * results[0].
     */
    private static float distance(double startLat, double startLng, double endLat, double endLng) {
        float[] results = new float[1];
        Location.distanceBetween(startLat, startLng, endLat, endLng, results);
        return results[0];
    }

    //广播行驶距离（只发一次）并结束页面
    private void finishNavi() {
        // The broadcast goes out only the first time, but every call still finishes the screen.
        if (!mSent) {
            mSent = true;
            Intent intent = new Intent("com.ralrorex.app.zhshdaaction.web.distance");
            intent.putExtra("distance", Math.round(mDistance));
            intent.putExtra("workId", mWorkId);
            sendBroadcast(intent);
        }
        finish();
    }

    @Override
    public void initListener() {

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back press both reports the distance and
        // closes the screen.
        finishNavi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationClient != null) {
            // Stopping updates and dropping the listener keeps late fixes from reaching a finished
            // activity.
            mLocationClient.stopLocation();
            mLocationClient.setLocationListener(null);
        }
    }
}
