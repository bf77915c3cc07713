package com.ralrorex.app.zhshda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrorex.app.zhshda.activity.WebViewActivity;
import com.ralrorex.app.zhshda.h5.KndFunc;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Opens the app's screens as the app does and reads what the page and the user get. */
final class AppDriver {

    static final String PAGE = "https://app.example/ideas_driver_app/";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantAll() throws Exception {
        shadowOf(app()).grantPermissions(app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Clicks a dialog's button and runs what the click posts. */
    static void click(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static WebViewActivity openWebView() {
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("htmlPath", PAGE);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        awaitUrl(activity, PAGE);
        return activity;
    }

    static android.webkit.WebView webView(Activity activity) {
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
    }

    static KndFunc kndfunc(Activity activity) {
        return (KndFunc) shadowOf(webView(activity)).getJavascriptInterface("kndfunc");
    }

    /** Runs the main looper until the web view loads a URL that starts with prefix, for up to 10 s. */
    static String awaitUrl(Activity activity, String prefix) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            String url = shadowOf(webView(activity)).getLastLoadedUrl();
            if (url != null && url.startsWith(prefix)) {
                return url;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + prefix + " but " + shadowOf(webView(activity)).getLastLoadedUrl());
    }

    /** The JSON that a javascript:name('...') or javascript:name("...") call hands the page. */
    static JSONObject awaitCallback(Activity activity, String name) throws Exception {
        String url = awaitUrl(activity, "javascript:" + name + "(");
        String arg = url.substring(url.indexOf('(') + 1, url.length() - 1);
        String text = arg.startsWith("'") ? arg.substring(1, arg.length() - 1) : (String) new JSONTokener(arg).nextValue();
        return new JSONObject(text);
    }

    static String toastText() {
        ShadowLooper.idleMainLooper();
        return findText(ShadowToast.getLatestToast().getView());
    }

    private static String findText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = findText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
