// Stand-in for the AMap location SDK: a fix from Android's LocationManager with the address that
// Geocoder gives for it, or an error code (not 0) with its text.
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {

    private int errorCode;
    private String errorInfo = "success";
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String streetNum = "";
    private String aoiName = "";

    AMapLocation(Location location) {
        super(location);
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    void setAddress(Address address) {
        province = valueOf(address.getAdminArea());
        city = valueOf(address.getLocality());
        district = valueOf(address.getSubLocality());
        street = valueOf(address.getThoroughfare());
        streetNum = valueOf(address.getSubThoroughfare());
        // Geocoder's feature name is not necessarily an area-of-interest name like the one the
        // SDK's getAoiName gives, so this value can differ from what the SDK returns.
        aoiName = valueOf(address.getFeatureName());
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public String getAoiName() {
        return aoiName;
    }
}
