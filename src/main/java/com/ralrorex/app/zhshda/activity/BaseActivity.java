/*
 * Base for the app's screens. onCreate sets the subclass layout, then calls initView, initData and
 * initListener in that order.
 */
package com.ralrorex.app.zhshda.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // Views are found before initData runs, so data setup such as AmapNaviActivity.showLeft
        // can write to them.
        initView();
        initData();
        initListener();
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public abstract void initListener();
}
