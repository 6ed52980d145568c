package com.evrovan.speech.preprocess;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.evrovan.speech.utils.LogUtil;

public class NetworkInfoHelper {
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private Context context;

    public NetworkInfoHelper(TelephonyManager tm, ConnectivityManager cm, Context context) {
        this.telephonyManager = tm;
        this.connectivityManager = cm;
        this.context = context;
    }

    /**
     * Returns 0 for an unknown type, 3 for the listed 3G types and 2 otherwise, including LTE and
     * a missing TelephonyManager. This scale differs from parseNetworkType, where 3G is 2.
     */
    public int getNetworkGeneration() {
        int ret = 2;

        if (telephonyManager != null) {
            int networkType = telephonyManager.getNetworkType();
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    ret = 0;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA: // this is the same as HSDPA+HSUPA
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    ret = 3;
                    break;
                default:
                    // By default, assume 2G network...
                    break;
            }
        }

        return ret;
    }

    /**
     * Get the telephony network type, or 2 if no TelephonyManager is available.
     * TelephonyManager.NETWORK_TYPE_UNKNOWN 0 TelephonyManager.NETWORK_TYPE_GPRS 1
     * TelephonyManager.NETWORK_TYPE_EDGE 2 TelephonyManager.NETWORK_TYPE_UMTS 3 TelephonyManager.NETWORK_TYPE_CDMA 4
     * TelephonyManager.NETWORK_TYPE_EVDO_0 5 TelephonyManager.NETWORK_TYPE_EVDO_A 6 TelephonyManager.NETWORK_TYPE_1xRTT
     * 7 TelephonyManager.NETWORK_TYPE_HSDPA 8 TelephonyManager.NETWORK_TYPE_HSUPA 9
     * TelephonyManager.NETWORK_TYPE_HSPA 10 TelephonyManager.NETWORK_TYPE_IDEN 11
     * TelephonyManager.NETWORK_TYPE_EVDO_B 12 TelephonyManager.NETWORK_TYPE_LTE 13 TelephonyManager.NETWORK_TYPE_EHRPD
     * 14 TelephonyManager.NETWORK_TYPE_HSPAP 15
     */
    public int getNetworkType() {
        return telephonyManager == null ? 2 : telephonyManager.getNetworkType();
    }

    /**
     * Returns -1 when there is no manager or no active network; otherwise a ConnectivityManager
     * TYPE_ constant.
     */
    public int getActiveNetworkType() {
        return connectivityManager == null
                ? -1
                : connectivityManager.getActiveNetworkInfo() != null
                        ? connectivityManager.getActiveNetworkInfo().getType() : -1;
    }

    /**
     * get the network state in string
     * 
     * @return "wifi", "mobile-" + getNetworkType() or "unknown"
     */
    public String getNetworkName() {
        int networkType = getActiveNetworkType();
        // Output is the form parseNetworkType reads, for example "mobile-13".
        return networkType == ConnectivityManager.TYPE_WIFI ? "wifi"
                : (networkType == ConnectivityManager.TYPE_MOBILE ? "mobile-" + getNetworkType() : "unknown");
    }

    /**
     * parse the network name into type
     * 
     * @param netName
     * @return -1 unknown, 0 wifi, 1 2G, 2 3G, 3 4G
     */
    public int parseNetworkType(String netName) {
        if (netName == null || netName.length() == 0 || netName.equals("unknown")) {
            return -1; // unknown
        } else if (netName.equals("wifi")) {
            return 0; // wifi
        } else if (netName.length() > 7 && netName.substring(0, 7).equals("mobile-")) {
            int index = Integer.parseInt(netName.substring(7, netName.length()), 10);

            switch (index) {
                case TelephonyManager.NETWORK_TYPE_UMTS: // 联通3G，新_移动2G
                case TelephonyManager.NETWORK_TYPE_HSDPA: // 联通3G
                case TelephonyManager.NETWORK_TYPE_HSUPA: // 联通3G
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // 电信
                case TelephonyManager.NETWORK_TYPE_EHRPD: // 电信
                case TelephonyManager.NETWORK_TYPE_HSPAP: // 联通
                case TelephonyManager.NETWORK_TYPE_EVDO_A: // 电信 3G,新_移动2G
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // 电信
                    return 2; // 3G
                case TelephonyManager.NETWORK_TYPE_LTE: // 新_移动
                    return 3; // 4G
                default:
                    return 1; // 2G
            }
        }

        return -1; // unknown
    }

    /**
     * Return true if the network is accessible
     * 
     * @return true if network is accessible false otherwise
     */
    public static boolean isNetworkConnected(ConnectivityManager cm) {
        // A null manager or any exception reads as not connected; a connecting network counts as
        // connected.
        if (cm != null) {
            try {
                NetworkInfo info = cm.getActiveNetworkInfo();
                boolean isConnected = info != null && info.isConnectedOrConnecting();
                LogUtil.log("isConnected:" + isConnected);
                return isConnected;
            } catch (Exception e) {
            }
        }

        return false;
    }
}
