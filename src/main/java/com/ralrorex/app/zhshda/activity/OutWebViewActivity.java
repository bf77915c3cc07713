/*
 * Shows an outside web page in the com.tencent.smtt WebView, with JavaScript and DOM storage on.
 * It registers no JavaScript interface. Every link opens in the same view. A progress layout stays
 * visible until the first page finishes. The back key steps back through the view's history before
 * it leaves the screen.
 */
package com.ralrorex.app.zhshda.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrorex.app.zhshda.R;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 外部网页，不提供 kndfunc
 */
public class OutWebViewActivity extends BaseActivity {

    private WebView mWebView;
    private LinearLayout mLl_process;

    @Override
    public int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    public void initView() {
        mWebView = findViewById(R.id.webview);
        mLl_process = findViewById(R.id.ll_process);
    }

    @Override
    public void initData() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // The progress layout is only hidden, never shown again, so later page loads show
                // no progress.
                mLl_process.setVisibility(View.GONE);
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra("htmlPath"));
    }

    @Override
    public void initListener() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With history left, back is consumed here. Otherwise the default handling finishes the
        // activity.
        if (KeyEvent.KEYCODE_BACK == keyCode && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy, once the activity is already torn down.
        mWebView.destroy();
    }
}
