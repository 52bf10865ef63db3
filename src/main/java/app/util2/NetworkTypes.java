/*
 * Classifies the device's current connection into the integer codes declared below and turns a
 * code into a display label. getNetworkType checks the active network through ConnectivityManager
 * and returns early for no network or for Wi-Fi. For mobile data it combines the generation from
 * is3GNetwork and isLte with the carrier access point, read first from the preferred-APN content
 * provider and then from the network's extra info. getNetworkTypeName runs that classification and
 * indexes a string-array resource by the result. isWifi reuses the classification, while
 * isNetworkConnected scans every network rather than only the active one.
 */
package app.util2;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;

/**
 * 网络类型描述类
 */
public class NetworkTypes {
    /**
     * Codes 17 to 22 cover the 3gwap and 3gnet access points, which also absorb uniwap and uninet
     * in getNetworkType; each family has LTE, 3G and 2G variants.
     */
    public static final int NET_3GWAP_LTE = 17; // 3gwap
    public static final int NET_3GNET_LTE = 18; // 3gnet
    public static final int NET_3GWAP_3G = 19; // 3gwap
    public static final int NET_3GNET_3G = 20; // 3gnet
    public static final int NET_3GWAP = 21; // 3gwap
    public static final int NET_3GNET = 22; // 3gnet
    /**
     * Returned for a null context, for a missing ConnectivityManager, for any active type other
     * than Wi-Fi or mobile, and for mobile connections whose access point matches no known name.
     */
    public static final int NET_UNKNOWN = 23;

    public static final String APN_L = "l";
    /**
     * These lowercase names are compared against access point data: the ct values by prefix
     * against the preferred APN's user column, the others by exact match against the lowercased
     * extra info.
     */
    public static final String APN_CTWAP = "ctwap";
    public static final String APN_CTNET = "ctnet";
    public static final String APN_CMWAP = "cmwap";
    public static final String APN_CMNET = "cmnet";
    public static final String APN_3GNET = "3gnet";
    public static final String APN_3GWAP = "3gwap";
    public static final String APN_UNIWAP = "uniwap";
    public static final String APN_UNINET = "uninet";

    /**
     * getNetworkType yields 0 when there is no active network or it reports itself unavailable; it
     * never produces codes 1 to 3.
     */
    public static final int NET_UNAVAILABLE = 0;
    public static final int NET_RESERVED_1 = 1;
    public static final int NET_RESERVED_2 = 2;
    public static final int NET_RESERVED_3 = 3;

    public static final int NET_WIFI = 4;

    /**
     * For each access point the codes follow the order LTE, 3G, 2G; for example, ctwap uses 5, 7
     * and 9, and cmnet uses 12, 14 and 16.
     */
    public static final int NET_CTWAP_LTE = 5; // for 4G
    public static final int NET_CTNET_LTE = 6; // for 4G
    public static final int NET_CTWAP_3G = 7; // 3g CTWAP
    public static final int NET_CTNET_3G = 8; // 3g CTNET
    public static final int NET_CTWAP = 9; // GPRS CTWAP
    public static final int NET_CTNET = 10; // GPRS CTNET
    public static final int NET_CMWAP_LTE = 11; // for 4G
    public static final int NET_CMNET_LTE = 12; // for 4G
    public static final int NET_CMWAP_3G = 13; // 3g CMWAP
    public static final int NET_CMNET_3G = 14; // 3g CMNET
    public static final int NET_CMWAP = 15; // GPRS CMWAP
    public static final int NET_CMNET = 16; // GPRS CMNET

    // 首选APN接入点URI
    public static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * 根据首选APN等信息区分网络环境类型，空接口也为未知。
     */
    public static int getNetworkType(Context context) {
        if (null == context)
            return NetworkTypes.NET_UNKNOWN;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager)
            return NetworkTypes.NET_UNKNOWN;

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // An active network that reports itself unavailable counts the same as having no network.
        if (null == info || !info.isAvailable()) // 未连接网络
            return NetworkTypes.NET_UNAVAILABLE;

        int currentType = info.getType();

        if (currentType == ConnectivityManager.TYPE_WIFI)
            return NetworkTypes.NET_WIFI; // return a simple wifi

        if (currentType == ConnectivityManager.TYPE_MOBILE) {// 3gnet等
            // Computed once up front; because it is also true for LTE, isLte is consulted only
            // after is3G passes.
            boolean is3G = is3GNetwork(context);
            // 优先匹配首选APN
            Cursor preferredAPNCursor = null;
            try {
                preferredAPNCursor = context.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
                if (null != preferredAPNCursor) {
                    // The result of moveToFirst is ignored; on an empty cursor the following
                    // getString throws, the catch swallows it, and classification falls through to
                    // the extra-info check.
                    preferredAPNCursor.moveToFirst();
                    String user = preferredAPNCursor.getString(preferredAPNCursor.getColumnIndex("user"));
                    // Only the ct prefixes return here; any other user value falls through to the
                    // extra-info match below.
                    if (!TextUtils.isEmpty(user)) {
                        // This is a prefix match, so a user value such as "ctwap2" still counts as
                        // ctwap.
                        if (user.startsWith(APN_CTWAP)) {
                            if (is3G) {
                                return isLte(context) ? NetworkTypes.NET_CTWAP_LTE : NetworkTypes.NET_CTWAP_3G;
                            } else {
                                return NetworkTypes.NET_CTWAP;
                            }
                        } else if (user.startsWith(APN_CTNET)) {
                            if (is3G) {
                                return isLte(context) ? NetworkTypes.NET_CTNET_LTE : NetworkTypes.NET_CTNET_3G;
                            } else {
                                return NetworkTypes.NET_CTNET;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                //如果配置出错或者未配置首选APN
            } finally {
                // The cursor is closed on every exit path, including the early returns above.
                if (null != preferredAPNCursor) {
                    preferredAPNCursor.close();
                }
            }

            String apn = info.getExtraInfo();
            if (null != apn) {
                // Lowercasing makes the comparison case-insensitive, and it is otherwise exact;
                // for example, "CMNET" on an LTE connection gives NET_CMNET_LTE, which is 12.
                apn = apn.toLowerCase();
                if (apn.equals(APN_CMWAP)) {
                    return is3G ? (isLte(context) ? NetworkTypes.NET_CMWAP_LTE
                            : NetworkTypes.NET_CMWAP_3G)
                            : NetworkTypes.NET_CMWAP;
                } else if (apn.equals(APN_CMNET)) {
                    return is3G ? (isLte(context) ? NetworkTypes.NET_CMNET_LTE
                            : NetworkTypes.NET_CMNET_3G)
                            : NetworkTypes.NET_CMNET;
                } else if (apn.equals(APN_3GNET) || apn.equals(APN_UNINET)) {
                    return is3G ? (isLte(context) ? NetworkTypes.NET_3GNET_LTE
                            : NetworkTypes.NET_3GNET_3G)
                            : NetworkTypes.NET_3GNET;
                } else if (apn.equals(APN_3GWAP) || apn.equals(APN_UNIWAP)) {
                    return is3G ? (isLte(context) ? NetworkTypes.NET_3GWAP_LTE
                            : NetworkTypes.NET_3GWAP_3G)
                            : NetworkTypes.NET_3GWAP;
                }
            }
        }
        return NetworkTypes.NET_UNKNOWN;
    }

    /**
     * 获取网络类型的显示名称
     */
    public static String getNetworkTypeName(Context context) {
        // Returns null for a null context, instead of the unknown label that getNetworkType(null)
        // would lead to.
        if (null == context) {
            return null;
        }
        String networkTypeName;
        // Labels come from the app-wide resources, not from context. The array must hold at least
        // 20 entries, since the highest index used is 19, and the cases below fix which index each
        // code reads.
        String[] arrayNetType = APP.getResources().getStringArray(
                R.array.diagnose_net_type);
        int netType = getNetworkType(context);
        switch (netType) {
            case NetworkTypes.NET_CTNET_LTE:
                networkTypeName = arrayNetType[9];
                break;
            case NetworkTypes.NET_CTNET_3G:
                networkTypeName = arrayNetType[8];
                break;
            case NetworkTypes.NET_CTWAP_LTE:
                networkTypeName = arrayNetType[12];
                break;
            case NetworkTypes.NET_CTWAP_3G:
                networkTypeName = arrayNetType[11];
                break;
            case NetworkTypes.NET_CMNET_LTE:
                networkTypeName = arrayNetType[3];
                break;
            case NetworkTypes.NET_CMNET_3G:
                networkTypeName = arrayNetType[2];
                break;
            case NetworkTypes.NET_CMWAP_LTE:
                networkTypeName = arrayNetType[6];
                break;
            case NetworkTypes.NET_CMWAP_3G:
                networkTypeName = arrayNetType[5];
                break;
            // Unavailable shares index 19 with unknown, so both show the same label.
            case NetworkTypes.NET_UNAVAILABLE:
                networkTypeName = arrayNetType[19];
                break;
            case NetworkTypes.NET_CMNET:
                networkTypeName = arrayNetType[1];
                break;
            case NetworkTypes.NET_CMWAP:
                networkTypeName = arrayNetType[4];
                break;
            case NetworkTypes.NET_CTNET:
                networkTypeName = arrayNetType[7];
                break;
            case NetworkTypes.NET_CTWAP:
                networkTypeName = arrayNetType[10];
                break;
            case NetworkTypes.NET_WIFI:
                networkTypeName = arrayNetType[0];
                break;
            case NetworkTypes.NET_3GWAP_LTE:
                networkTypeName = arrayNetType[18];
                break;
            case NetworkTypes.NET_3GNET_LTE:
                networkTypeName = arrayNetType[15];
                break;
            case NetworkTypes.NET_3GWAP_3G:
                networkTypeName = arrayNetType[17];
                break;
            case NetworkTypes.NET_3GNET_3G:
                networkTypeName = arrayNetType[14];
                break;
            case NetworkTypes.NET_3GWAP:
                networkTypeName = arrayNetType[16];
                break;
            case NetworkTypes.NET_3GNET:
                networkTypeName = arrayNetType[13];
                break;
            case NetworkTypes.NET_UNKNOWN:
            default:
                networkTypeName = arrayNetType[19];
                break;
        }
        return networkTypeName;
    }

    /**
     * 是否lte网络
     */
    public static boolean isLte(Context context) {
        // True only for NETWORK_TYPE_LTE; a null context or a missing TelephonyManager gives
        // false.
        if (context == null) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null
                && tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
            return true;
        }
        return false;
    }

    /**
     * 根据网络制式判断是否3G及以上网络
     */
    public static boolean is3GNetwork(Context c) {
        if (c == null) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        // The listed types count as 3G or better; any other value, including an unknown type, is
        // treated as 2G.
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_UMTS: // UMTS 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // EVDO 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_A: // EVDO 3G
            case TelephonyManager.NETWORK_TYPE_HSDPA: // HSDPA 3G
            case TelephonyManager.NETWORK_TYPE_HSUPA: // HSUPA 3G
            case TelephonyManager.NETWORK_TYPE_HSPA: // HSPA 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // EVDO 3G
            case TelephonyManager.NETWORK_TYPE_LTE: // LTE
            case 14: // EHRPD
            case 15: // HSPAP
            case 17: // TD-SCDMA
                return true;
            default: // GSM 2g
                return false;
        }
    }

    /**
     * wifi网络
     */
    public static boolean isWifi(Context context) {
        // getNetworkType decides Wi-Fi before any APN query, so this check needs only the
        // ConnectivityManager lookup.
        return (getNetworkType(context) == NetworkTypes.NET_WIFI);
    }

    /**
     * Uses the application context rather than a caller's and returns true if any network, active
     * or not, is CONNECTED. It can therefore disagree with getNetworkType, which looks only at the
     * active network.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) APP
                .getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
        if (infos != null && infos.length > 0) {
            for (int i = 0; i < infos.length; i++) {
                if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

}
