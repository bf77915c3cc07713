// Stand-in for the AMap location SDK: the listener type that the app's code calls.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
