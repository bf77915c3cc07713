/*
 * Robolectric helpers for the tests. They start WebViewActivity on a fixed page URL and unwrap its
 * smtt WebView to the android.webkit view so its shadow can be read. They fetch the "kndfunc"
 * JavaScript object and poll until the page is handed a javascript: URL. They also read toast
 * text, press keys and click dialog buttons. Results are read from the shadow's last loaded URL,
 * so a later load replaces an earlier one before it is seen.
 */
package com.ralrorex.app.zhshda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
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

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Opens the app's screens as the app does and reads what the page and the user get. */
final class AppDriver {

    static final String PAGE = "https://app.example/ideas_driver_app/";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** FileProvider keeps the folders of the first app it served; each test has its own data folder. */
    static void forgetFileRoots() throws Exception {
        // Reads FileProvider's private static sCache by reflection and clears it, so the next
        // getUriForFile rebuilds its roots from this test's folders. KndFuncTest calls it in
        // @Before.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static void grantAll() throws Exception {
        // Grants every permission the app's manifest requests.
        shadowOf(app()).grantPermissions(app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Clicks a dialog's button and runs what the click posts. */
    static void click(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pressBack(Activity activity) {
        // Sends both the down and the up event, as a real key press would, so handlers that act on
        // either one see it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static WebViewActivity openWebView() throws Exception {
        Intent intent = new Intent(app(), WebViewActivity.class).putExtra("htmlPath", PAGE);
        // setup() runs create, start and resume. The call then waits until PAGE has actually been
        // loaded.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        awaitUrl(activity, PAGE);
        return activity;
    }

    static android.webkit.WebView webView(Activity activity) {
        // Robolectric shadows only android.webkit.WebView, so the smtt wrapper is unwrapped
        // through getView.
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
    }

    static KndFunc kndfunc(Activity activity) {
        // Null when the activity registered no such interface, as OutWebViewActivity does not.
        return (KndFunc) shadowOf(webView(activity)).getJavascriptInterface("kndfunc");
    }

    /** Runs the main looper, and lets background work run, until check gives a value, for up to 10 s. */
    static <T> T await(Callable<T> check) throws Exception {
        // Each round idles the looper for 20 ms and sleeps 20 ms. 500 rounds give the 10 s limit,
        // and the sleep lets OkHttp threads make progress.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing came");
    }

    static String awaitUrl(Activity activity, String prefix) throws Exception {
        return await(() -> {
            // Only the most recent URL is checked, so a callback replaced by a later load before
            // polling is missed.
            String url = shadowOf(webView(activity)).getLastLoadedUrl();
            return url != null && url.startsWith(prefix) ? url : null;
        });
    }

    /** The JSON that a javascript:name('...') or javascript:name("...") call hands the page. */
    static JSONObject awaitCallback(Activity activity, String name) throws Exception {
        String url = awaitUrl(activity, "javascript:" + name + "(");
        // Strips the name and the brackets. For example, "javascript:sCallback('{\"a\":1}')"
        // leaves "'{\"a\":1}'", which JSONTokener reads as a quoted string and unescapes before it
        // is parsed as an object.
        String arg = url.substring(url.indexOf('(') + 1, url.length() - 1);
        return new JSONObject((String) new JSONTokener(arg).nextValue());
    }

    static String toastText() {
        // Runs posted work first, so a toast queued from the JavaScript interface has been shown.
        ShadowLooper.idleMainLooper();
        return findText(ShadowToast.getLatestToast().getView());
    }

    /**
     * Depth-first search that returns the text of the first TextView found, or null if there is
     * none.
     */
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
