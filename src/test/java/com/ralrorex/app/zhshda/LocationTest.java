/*
 * Tests location through Robolectric's LocationManager shadow and a Geocoder shadow with a
 * settable address list. They cover the one-shot getAmapLocation bridge call, with and without
 * permission, and the checks and extras of toAmapNaviPage. They also cover AmapNaviActivity's
 * distance reporting, which is expected to reach the page as naviFinish with workId and rounded
 * metres.
 */
package com.ralrorex.app.zhshda;

import static com.ralrorex.app.zhshda.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.ralrorex.app.zhshda.activity.AmapNaviActivity;
import com.ralrorex.app.zhshda.activity.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.AddressBook.class)
public class LocationTest {

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix, given a second after the one before as the option's interval asks. */
    static void drive(double lat, double lng) {
        // Idling first advances the clock a full second, so the fix falls after the 1000 ms
        // interval since the last one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Speed 12.5 and bearing 90 are checked in the location callback.
        fix.setSpeed(12.5f);
        fix.setBearing(90f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** The addresses that every Geocoder gives, as a geocoding service would. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Static, so a test sets it before the fix it is meant for. An empty list means no
         * address.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    static void setAddress() {
        // The assertion below expects adminArea, locality, subLocality, thoroughfare,
        // subThoroughfare and featureName as province, city, district, street, streetNum and
        // aoiName.
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("朝阳区");
        address.setThoroughfare("建国路");
        address.setSubThoroughfare("88号");
        address.setFeatureName("国贸");
        AddressBook.addresses = Collections.singletonList(address);
    }

    @Test
    public void getAmapLocationGivesTheFixAndItsAddress() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        AppDriver.kndfunc(web).getAmapLocation("{}");
        // Without ACCESS_FINE_LOCATION the request is expected to fail with an empty fCallback.
        assertEquals("javascript:fCallback('')", AppDriver.awaitUrl(web, "javascript:fCallback"));

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setAddress();
        AppDriver.kndfunc(web).getAmapLocation("{}");
        drive(39.9087, 116.3975);
        JSONObject result = AppDriver.awaitCallback(web, "sCallback");
        assertEquals(39.9087, result.getDouble("latitude"), 1e-9);
        assertEquals(116.3975, result.getDouble("longitude"), 1e-9);
        assertEquals("北京市;北京市;朝阳区;建国路;88号;国贸", result.getString("province") + ";" + result.getString("city")
                + ";" + result.getString("district") + ";" + result.getString("street") + ";"
                + result.getString("streetNum") + ";" + result.getString("aoiName"));
        assertEquals(12.5, result.getDouble("speed"), 1e-6);
        assertEquals(90, result.getDouble("bearing"), 1e-6);
        // After one fix no listener may stay registered, so one request yields one update.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void eachPendingLocationRequestGetsItsFixIntact() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two requests share the callback name "where" and are both pending before any fix.
        AppDriver.kndfunc(web).getAmapLocation("{\"sCallback\":\"where\"}");
        AppDriver.kndfunc(web).getAmapLocation("{\"sCallback\":\"where\"}");
        AppDriver.kndfunc(web).getTimeZone("{\"sCallback\":\"zone\"}");
        // Waiting for the zone callback, called after them, before the first fix is sent.
        AppDriver.awaitCallback(web, "zone");
        Address address = new Address(Locale.UK);
        address.setThoroughfare("St Mary's Road");
        // The apostrophe must survive inside the quoted javascript: argument.
        AddressBook.addresses = Collections.singletonList(address);
        drive(39.9087, 116.3975);
        drive(39.9088, 116.3975);
        JSONObject result = AppDriver.awaitCallback(web, "where");
        // The latest "where" callback must still carry the first fix, 39.9087, and the listeners
        // must be gone, so the second fix at 39.9088 reaches no pending request.
        assertEquals(39.9087, result.getDouble("latitude"), 1e-9);
        assertEquals("St Mary's Road", result.getString("street"));
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void toAmapNaviPageNeedsAWorkId() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        AppDriver.kndfunc(web).toAmapNaviPage("{\"workId\":\"\",\"endLat\":39.91,\"endLng\":116.4}");
        assertEquals(web.getString(R.string.AmapNaviActivity_error), AppDriver.toastText());
        assertNull(shadowOf(web).getNextStartedActivity());
        ShadowToast.reset();
        // Started without extras, the activity shows the same error toast and finishes at once.
        assertTrue(Robolectric.buildActivity(AmapNaviActivity.class).setup().get().isFinishing());
        assertEquals(web.getString(R.string.AmapNaviActivity_error), AppDriver.toastText());

        // Every coordinate is expected to be copied unchanged into the AmapNaviActivity Intent
        // extras.
        AppDriver.kndfunc(web).toAmapNaviPage("{\"workId\":\"W1\",\"startLat\":39.9,\"startLng\":116.4,\"endLat\":39.91,\"endLng\":116.41}");
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(AmapNaviActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("W1", intent.getStringExtra("workId"));
        assertEquals(39.9, intent.getDoubleExtra("startLat", 0), 0);
        assertEquals(116.4, intent.getDoubleExtra("startLng", 0), 0);
        assertEquals(39.91, intent.getDoubleExtra("endLat", 0), 0);
        assertEquals(116.41, intent.getDoubleExtra("endLng", 0), 0);
    }

    /** The page opens the navigation from 39.9,116.4 to 39.91,116.4, with location granted. */
    static AmapNaviActivity startTrip(WebViewActivity web, String workId) {
        // The end point is 0.01° north of the start, about 1110 m.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppDriver.kndfunc(web).toAmapNaviPage("{\"workId\":\"" + workId + "\",\"startLat\":39.9,\"startLng\":116.4,\"endLat\":39.91,\"endLng\":116.4}");
        return Robolectric.buildActivity(AmapNaviActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aTripToTheEndPointTellsThePageTheMetresDriven() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        AmapNaviActivity navi = startTrip(web, "W7");

        drive(39.903, 116.4);
        drive(39.906, 116.4);
        assertTrue(!navi.isFinishing());
        // 0.0099° north of the start leaves about 11 m, within the 30 m arrival distance.
        drive(39.9099, 116.4);
        assertTrue(navi.isFinishing());

        JSONObject result = AppDriver.awaitCallback(web, "naviFinish");
        assertEquals("W7", result.getString("workId"));
        // The legs 0.003 + 0.003 + 0.0039 = 0.0099° come to about 1100 m, allowed ±5 around 1101.
        assertEquals(1101, result.getInt("distance"), 5);
    }

    @Test
    public void leavingTheNavigationTellsThePageOnce() throws Exception {
        WebViewActivity web = AppDriver.openWebView();
        AmapNaviActivity navi = startTrip(web, "W8");
        drive(39.902, 116.4);
        // Two back presses must finish the screen and send the distance only once.
        AppDriver.pressBack(navi);
        AppDriver.pressBack(navi);
        assertTrue(navi.isFinishing());

        // 0.002° of latitude is about 222 m.
        assertEquals(222, AppDriver.awaitCallback(web, "naviFinish").getInt("distance"), 2);
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // A single broadcast proves the second back press sent nothing.
        assertEquals(1, sent.size());
    }
}
