/*
 * Builds a one-line device summary for diagnostics by joining a hardware and OS description from
 * Build with the active network type from ConnectivityManager. Each helper catches its own
 * exceptions, so a failure gives empty fields instead of an error.
 */
package com.daldaza.common.functions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.daldaza.common.ActivityBase;

public class GetDeviceInfo {

    /**
     * The result has the form "deviceModel:<model>,networkType:<type>"; the outer catch leaves it
     * empty if anything still throws.
     */
    public static String getDeviceInfos() {
        String infos = "";
        try {
            String deviceModel = getDeviceModel();
            String networkType = getNetworkType();
            infos = "deviceModel:" + deviceModel + "," + "networkType:" + networkType;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infos;
    }

    private static String getDeviceModel() {
        String brand = "";
        String model = "";
        int sdk = 0;
        String release = "";
        String abi = "";
        String abi2 = "";
        String mf = "";
        String prod = "";
        try {
            brand = Build.BRAND;
            model = Build.MODEL;
            sdk = Build.VERSION.SDK_INT;
            release = Build.VERSION.RELEASE;
            abi = Build.CPU_ABI;
            abi2 = Build.CPU_ABI2;
            mf = Build.MANUFACTURER;
            prod = Build.PRODUCT;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fields are joined as brand_model|sdk|release|abi_abi2|manufacturer_product, so SDK
        // 30 with release "11" puts "|30|11|" in the middle.
        return brand + "_" + model + "|" + sdk + "|" + release + "|" + abi + "_" + abi2 + "|" + mf + "_" + prod;
    }

    private static String getNetworkType() {
        String networkType = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) ActivityBase.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                networkType = "";
            }
            int type = info.getType();
            // A mobile connection gives "mobile_" followed by the subtype name, and Wi-Fi gives
            // "wifi". Any other type, or a thrown exception, leaves the empty string.
            if (type == ConnectivityManager.TYPE_MOBILE) {
                networkType = "mobile_" + info.getSubtypeName();
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                networkType = "wifi";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkType;
    }

}
