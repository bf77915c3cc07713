/*
 * Drives the "kndfunc" bridge and the main web screen through Robolectric. Each test opens
 * WebViewActivity on AppDriver.PAGE, calls the bridge or the WebViewClient, and checks the
 * javascript: callbacks, toasts and started Intents that result. The update test serves an APK
 * from a local HTTP server and reads the installed file back through FileProvider.
 */
package com.ralrorex.app.zhshda;

import static com.ralrorex.app.zhshda.AppDriver.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import com.ralrorex.app.zhshda.activity.OutWebViewActivity;
import com.ralrorex.app.zhshda.activity.WebViewActivity;
import com.ralrorex.app.zhshda.h5.KndFunc;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class KndFuncTest {

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh data folder, so FileProvider's cached roots from an earlier test
        // must be dropped before any Uri is made.
        AppDriver.forgetFileRoots();
    }

    @Test
    public void backKeyAndLinksGoWhereThePageMeans() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        AppDriver.pressBack(web);
        // The back key is expected to be handed to the page as pageBack(), not to close the
        // screen.
        assertEquals("javascript:pageBack()", AppDriver.awaitUrl(web, "javascript:pageBack"));

        android.webkit.WebView view = AppDriver.webView(web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        Intent call = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        // A mailto link is expected to be wrapped in a chooser holding an ACTION_SENDTO Intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:driver@app.example"));
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:driver@app.example", mail.getDataString());

        // A URL under the app's own page prefix loads in place and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://app.example/ideas_driver_app/order"));
        assertEquals("https://app.example/ideas_driver_app/order", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(web).getNextStartedActivity());

        // Any other host leaves the view on its current URL and opens OutWebViewActivity with the
        // URL as htmlPath.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://outside.example/offer"));
        assertEquals("https://app.example/ideas_driver_app/order", shadowOf(view).getLastLoadedUrl());
        Intent outside = shadowOf(web).getNextStartedActivity();
        assertEquals(OutWebViewActivity.class.getName(), outside.getComponent().getClassName());
        assertEquals("https://outside.example/offer", outside.getStringExtra("htmlPath"));
        // The main view must refuse both kinds of file-URL cross access.
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
    }

    @Test
    public void getAppVersionGivesTheVersionName() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        // With "{}" no callback name is given, so the result is expected under the default name
        // sCallback.
        AppDriver.kndfunc(web).getAppVersion("{}");
        assertEquals("1.0.0", AppDriver.awaitCallback(web, "sCallback").getString("appVersion"));
    }

    @Test
    public void getTimeZoneGivesTheOffsetInHours() throws Exception {
        TimeZone before = TimeZone.getDefault();
        // The JVM default zone is global, so it is restored in finally. GMT-03:00 is expected to
        // come back as the string "-3".
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        try {
            WebViewActivity web = AppDriver.openWebView();
            AppDriver.kndfunc(web).getTimeZone("{\"sCallback\":\"zone\"}");
            assertEquals("-3", AppDriver.awaitCallback(web, "zone").getString("timeZone"));

            // Unparseable arguments are expected to reach fCallback with an empty string.
            AppDriver.kndfunc(web).getTimeZone("{broken");
            assertEquals("javascript:fCallback('')", AppDriver.awaitUrl(web, "javascript:fCallback"));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void loginOutTwiceWithinFiveSecondsEndsTheScreen() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        AppDriver.kndfunc(web).loginOut();
        // The first call only shows the exit toast. A second call within five seconds finishes the
        // screen.
        assertEquals(web.getString(R.string.exit), AppDriver.toastText());
        assertFalse(web.isFinishing());
        AppDriver.kndfunc(web).loginOut();
        assertTrue(web.isFinishing());
    }

    @Test
    public void goUrlOpensTheOutsidePage() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        // An empty url shows the error_no_web toast and starts nothing.
        AppDriver.kndfunc(web).goUrl("{\"url\":\"\"}");
        assertEquals(web.getString(R.string.error_no_web), AppDriver.toastText());
        assertNull(shadowOf(web).getNextStartedActivity());

        AppDriver.kndfunc(web).goUrl("{\"url\":\"https://outside.example/page\"}");
        Intent intent = shadowOf(web).getNextStartedActivity();
        // The started Intent is built into a real OutWebViewActivity to check that it loads the
        // URL and exposes no kndfunc.
        OutWebViewActivity out = Robolectric.buildActivity(OutWebViewActivity.class, intent).setup().get();
        assertEquals("https://outside.example/page", AppDriver.awaitUrl(out, "https://outside.example/page"));
        assertNull(AppDriver.kndfunc(out));

        android.webkit.WebView view = AppDriver.webView(out);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://outside.example/next");
        assertEquals("https://outside.example/next", shadowOf(view).getLastLoadedUrl());
        // With history, back calls goBack once. Without history, back finishes the screen.
        shadowOf(view).setCanGoBack(true);
        AppDriver.pressBack(out);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        shadowOf(view).setCanGoBack(false);
        AppDriver.pressBack(out);
        assertTrue(out.isFinishing());
    }

    @Test
    public void updateVersionDownloadsAndInstalls() throws Exception {
        byte[] apk = "PK-the-new-version".getBytes("UTF-8");
        // Port 0 lets the OS pick a free port, which is read back for the URL. The handler sends
        // the fixed bytes with their exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            WebViewActivity web = AppDriver.openWebView();
            KndFunc kndfunc = AppDriver.kndfunc(web);

            kndfunc.updateVersion("{\"updateUrl\":\"" + base + "/app.apk\",\"type\":1,\"sCallback\":\"installed\"}");
            // Issued right after updateVersion and before any waiting, while the download is
            // handled by OkHttp's thread.
            kndfunc.getTimeZone("{\"sCallback\":\"zone\"}");
            // Success is expected to reach the named callback with an empty JSON object.
            assertEquals("javascript:installed('{}')", AppDriver.awaitUrl(web, "javascript:installed"));
            Intent install = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Reading the install Uri through the content resolver proves the FileProvider Uri
            // points at the downloaded bytes.
            assertArrayEquals(apk, read(app().getContentResolver().openInputStream(install.getData())));

            // An empty URL takes the IllegalArgumentException branch of UpdateUtils, and its
            // message reaches fCallback.
            kndfunc.updateVersion("{\"updateUrl\":\"\"}");
            assertEquals("javascript:fCallback('下载地址无效')", AppDriver.awaitUrl(web, "javascript:fCallback"));
            // No context matches /missing.apk, so the server answers 404 and the code appears in
            // the failure text.
            kndfunc.updateVersion("{\"updateUrl\":\"" + base + "/missing.apk\"}");
            AppDriver.awaitUrl(web, "javascript:fCallback('下载失败 404')");
        } finally {
            server.stop(0);
        }
    }

    /**
     * Copies a stream to a byte array until read returns -1, then closes the stream.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
